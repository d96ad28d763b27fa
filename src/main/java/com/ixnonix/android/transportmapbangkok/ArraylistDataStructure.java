/*
 * One city record whose fields DBConnector writes into the DB000 columns CID, Number, CN and
 * SyncIndex.
 */
package com.ixnonix.android.transportmapbangkok;

////////////////////////////////////////////////////////
///////Data Structure for the ArrayList Class
///////////////////////////////////////////////////////
public class ArraylistDataStructure {
	public String cityid;
	public String nummaps;
	public String cityname;
	public int syncIndex;
	
	
}
