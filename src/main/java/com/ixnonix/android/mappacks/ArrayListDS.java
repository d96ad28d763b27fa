package com.ixnonix.android.mappacks;

////////////////////////////////////////////////////////
///////Data Structure for the map packs list
///////////////////////////////////////////////////////
public class ArrayListDS {
	/**
	 * One DB000 row of the map packs list: ID, CN, Number, CID and SyncIndex, and whether the
	 * city's maps are already in DB001.
	 */
	public int id;
	public String CityName;
	public String Number;
	public String CityId;
	public long syncIndex;
	/**
	 * Fields are public and set directly; the class keeps no rule between them.
	 */
	public boolean isDwonloaded;

}
