package com.ixnonix.android.services.structures;

/**
 * Stores locales according to locale id
 *
 */

public class LocaleDS
{
	/**
	 * One locale entry of a map pack, linked back to its pack through SyncMapPackId.
	 */
	public int ID;						//maps to record ID
	public String Title;
	public String Summary;
	public String Url;
	public int SyncMapPackId;			//id of map-pack it belongs to
	public int LocaleID;
	public int LocaleIdentity;

}
