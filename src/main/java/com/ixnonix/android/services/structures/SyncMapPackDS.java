package com.ixnonix.android.services.structures;

import java.util.ArrayList;

/**
 * Stores MapPack attributes according to Request ID
 *
 */

public class SyncMapPackDS
{
	/**
	 * Plain holder for one map pack record; Locale is only filled when the pack is locale
	 * specific.
	 */
	public int ID;						//maps to record ID
	public String Title;
	public String Summary;
	public String Url;
	public String Thumbnail;
	public int DownloadableMapsID;
	public int CountryCode;
	public int CityID;
	public double Latitude;
	public double Longitude;
	public int FileOptions;
	public int CatID;					// Maps to Category like list top10, list sights, religious sights
	public int Identity;
	/**
	 * The publish id decides whether this map may be shown to the user.
	 */
	public int PublishID;				// Impacts which map can be displayed
	public int ProcessingID;
	public int LocaleID;				// if supplied then the map pack is locale specific
	public int LocaleIdentity;			// The locale identity if applicable
	public int SyncMapPackId;

	public int TypeID;					// map pack type, like to map-pack or course
	/**
	 * This may stay null when the pack is not tied to a locale.
	 */
	public ArrayList<LocaleDS> Locale;	// locales in case it is locale specific
}
