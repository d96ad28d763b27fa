/*
 * Wraps one SQLiteDatabase handle on a fixed file path and runs the app's queries against three
 * tables: DB000 holds one row per city (CID, Number, CN, SyncIndex), DB001 holds map-pack rows
 * (ID, CID, DownloadableMapsID, CN, SN, LN, FP), and pdf_details holds per-page PDF records.
 * Callers call open() before any other method and close() afterwards, since every method uses the
 * shared mDatabase field; retrive_MapPacksList opens and closes the handle itself. Methods
 * returning a Cursor leave closing it to the caller, while the boolean and lookup helpers close
 * their cursors before returning.
 */
package com.ixnonix.android.transportmapbangkok;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.ixnonix.android.mappacks.ArrayListDS;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Properties;

/////////////////////////////////////////////////////////
///////Database Querry class Declaration
//////////////////////////////////////////////////////////
public class DBConnector {
	public static final int DATABASE_VERSION = 1;
	public static final String DATABASE_NAME = "MapPacks.db";	
	private SQLiteDatabase mDatabase;
	/**
	 * Table names for the city list and the map-pack list.
	 */
	private static final String DB000 = "DB000";
	private static final String DB001 = "DB001";

    private static final String SyncIndex ="SyncIndex";

	/**
	 * No connection exists until open() is called.
	 */
	public DBConnector(Context ctx) {
	}

	public DBConnector open()
	{	

		try
		{
			// OPEN_READWRITE does not create the file, so the database must already exist at this
			// path; any failure is only printed and open() still returns this, so callers get no
			// error signal.
			mDatabase = SQLiteDatabase.openDatabase("/data/data/com.ixnonix.android.transportmapbangkok/MapPacks.db", null, SQLiteDatabase.OPEN_READWRITE);
			mDatabase.execSQL("CREATE TABLE IF NOT EXISTS android_metadata(LOCALE TEXT)");
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return this;
	}

	public void close() {
		mDatabase.close();
	}
	
	
	public void clearDatabase()
	{
		// Removes every row of DB000 but keeps the table itself.
		String query = "DELETE FROM "+DB000;
		mDatabase.execSQL(query);
	}
	
	public void clearDatabaseDB001()
	{
		String query = "DELETE FROM "+DB001;
		mDatabase.execSQL(query);
	}

	public void delete_defaultcity(String city)
	{
		// Deletes all DB001 map-pack rows whose CN equals the given city name; the name is bound
		// as a parameter.
		String query = "delete from DB001 where CN==?";
		mDatabase.execSQL(query, new Object[] { city });

	}
	
	/**
	 * Delete a pdf from the database
	 * @param folderName
	 */
	public void deleteFromPdfDetails(String folderName)
	{
		String querry = "DELETE FROM pdf_details where pdf_name ==?";
		mDatabase.execSQL(querry, new Object[] { folderName });
	}
	/**
	 * Returns 0 when no row matches.
	 */
	public int getCityID(String cityName) {

		// Reads CID from the first matching row only, if several cities share the name.
		int city_id = 0;
		String query = "select CID from DB000 where CN == ?";
		Cursor c = mDatabase.rawQuery(query, new String[] { String.valueOf(cityName) });
		if(c!=null && c.getCount()>0)
		{		
			c.moveToFirst();
			city_id = c.getInt(c.getColumnIndex("CID"));
		}
		c.close();

		return city_id;
	}


	public Cursor fetchvalue( String query)
	{
		// Returns null if the query throws, so callers must check for null; on success the caller
		// owns the cursor and must close it.
		Cursor cursor = null;
		try{
			cursor = mDatabase.rawQuery(query, null);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return cursor;
	}

	/**
	 * 
	 * Create Table
	 * @param query
	 */
	public void createTable(String query){

		mDatabase.execSQL(query);

	}

	/**
	 * 
	 * insert records in pdf_details table.
	 */
	public void insertPdfDetails(String pdfname,String CurrentPage,String height,String width,String totalPages){

		String query = "INSERT INTO pdf_details VALUES(?,?,?,?,?)";
		mDatabase.execSQL(query, new Object[] { pdfname, CurrentPage, height, width, totalPages });
	}
	/**
	 * 
	 * fetch records from pdf_details table.
	 */
	public Cursor fetchpdfvalues(String pdfname,int CurrentPage )
	{
		// The page number is concatenated as a quoted string, so CurrentPage 3 becomes page ==
		// '3', while pdf_name is bound; the caller must close the returned cursor.
		String query = "select * from pdf_details where pdf_name == ? AND page == '"+CurrentPage+"'";
		System.out.println("query="+query);
		return mDatabase.rawQuery(query, new String[] { String.valueOf(pdfname) });
	}


	public long fetchSyncIndex(int cityid)
	{
		long syncIndex = 0;
		// Returns 0 when no city has this CID.
		String query = "select SyncIndex from DB000 where CID == " + cityid ;		

		Cursor c = mDatabase.rawQuery(query, null);
		if(c!=null && c.getCount()>0)
		{
			c.moveToFirst();
			syncIndex = c.getLong( c.getColumnIndex("SyncIndex"));
		}
		c.close();

		return syncIndex;
	}

	/**
	 * Checks if pdf is present in database or not
	 * @param pdfname
	 * @return
	 */
	public boolean isPdfInDb(String pdfname)
	{
		boolean isPresent = false;
		String querry = "select * from pdf_details where pdf_name == ?";
		Cursor c = mDatabase.rawQuery(querry, new String[] { String.valueOf(pdfname) });
		if(c!=null)
		{
			if(c.getCount()>0)
			{
				isPresent = true;
				c.close();
			}
			else
			{
				c.close();
			}
		}
		return isPresent;
	}

	/*
	 * insert the city details
	 */

	public void insert_city_details(ArrayList<ArraylistDataStructure> mylist)
	{
		// Inserts one DB000 row per list element with no existence check; UpdateCityDetails
		// handles cities that may already be present.
		for(int i=0;i<mylist.size();i++)
		{
			ContentValues iniValue = new ContentValues();
			iniValue.put("CID", mylist.get(i).cityid);       //Key value is City id
			iniValue.put("Number", mylist.get(i).nummaps);
			iniValue.put("CN", mylist.get(i).cityname);
			iniValue.put("SyncIndex",mylist.get(i).syncIndex);
			mDatabase.insert("DB000", null, iniValue);		
		}	
	}

	public void UpdateCityDetails(ArrayList<ArraylistDataStructure> mylist)
	{
		for(int i=0;i<mylist.size();i++)
		{
			ContentValues iniValue = new ContentValues();
			// Existing cities get Number and CN updated but keep their stored SyncIndex; only new
			// cities take syncIndex from the list. SQLite column names are case-insensitive, so
			// NUMBER matches Number.
			if(isCityInDb(mylist.get(i).cityid))
			{
				String query = "update DB000 set NUMBER = ?,CN = ? where CID == ?";
				mDatabase.execSQL(query, new Object[] { mylist.get(i).nummaps, mylist.get(i).cityname, mylist.get(i).cityid });
			}
			else
			{
				iniValue.put("CID", mylist.get(i).cityid);       //Key value is City id
				iniValue.put("Number", mylist.get(i).nummaps);
				iniValue.put("CN", mylist.get(i).cityname);
				iniValue.put("SyncIndex",mylist.get(i).syncIndex);
				mDatabase.insert("DB000", null, iniValue);
			}
		}
	}

	public boolean isCityInDb(String cityid){
		boolean isPresent = false;
		String query = "select * from DB000 where CID == ?";
		Cursor c = mDatabase.rawQuery(query, new String[] { String.valueOf(cityid) });
		if(c!=null)
		{
			if(c.getCount()>0)
			{
				isPresent = true;
				c.close();
			}
			else
			{
				c.close();
			}
		}
		return isPresent;
	}
	/*
	 * Updates the time stamp for the city
	 */
	public void Insert_SyncIndex(long LastSyncIndex,int CityID)
	{
		// Both values are numbers concatenated into the SQL; every DB000 row with this CID is
		// updated.
		String query = "update DB000 set SyncIndex =" + LastSyncIndex + " where CID == " + CityID;
		System.out.println("query="+query);
		mDatabase.execSQL(query);
	}

	/*
	 * Insert the Map packs for cities downloaded
	 */

	public long Insert_MapPack(int ID,int CityID,String cityname,int Identity,double Latitude,double Longitude,int CountryCode,int CatID,int TypeID,int PublishID,
			int ProcessingID,int DownloadableMapsID,String Thumbnail,int FileOptions,int SyncMapPackId,int LocaleIdentity,int LocaleID,String Title,String Summary,String Url)
	{
		// Of the parameters, only ID, CityID, DownloadableMapsID, cityname, Title, Summary and Url
		// are stored, as columns ID, CID, DownloadableMapsID, CN, SN, LN and FP; returns the new
		// row id, or -1 if the insert failed.
		ContentValues iniValue = new ContentValues();
		iniValue.put("ID", ID);
		iniValue.put("CID", CityID);   
		iniValue.put("DownloadableMapsID", DownloadableMapsID);
		iniValue.put("CN", cityname);
		iniValue.put("SN", Title);
		iniValue.put("LN", Summary);
		iniValue.put("FP", Url);			
		return mDatabase.insert("DB001", null, iniValue);	
	}

	/*
	 * Update mappacks to latest available
	 */
	public void Update_MapPack(int ID,int CityID,String cityname,int Identity,double Latitude,double Longitude,int CountryCode,int CatID,int TypeID,int PublishID,
			int ProcessingID,int DownloadableMapsID,String Thumbnail,int FileOptions,int SyncMapPackId,int LocaleIdentity,int LocaleID,String Title,String Summary,String Url)
	{

		// does not update ID, city id, primary key
		String querry = "update DB001 set CN =?,SN=?,LN=?,FP=? where DownloadableMapsID == " + DownloadableMapsID + " OR FP == ?";
		// Matches rows either by DownloadableMapsID or by an FP already equal to the new Url, so a
		// row is found if either its id or its URL is unchanged, and more than one row can be
		// updated.
		mDatabase.execSQL(querry, new Object[] { cityname, Title, Summary, Url, Url });

	}

	public void updateSyncIndexForCity(String cityname)
	{
		String query = "update SyncIndex from DB000 where CN == ?";
		System.out.println("query="+query);
		mDatabase.rawQuery(query, new String[] { String.valueOf(cityname) });
	}

	
	public boolean is_city_downloaded(String cityname)
	{
		// True when DB001 has at least one map-pack row with this city name; retrive_MapPacksList
		// uses it to set isDwonloaded.
		boolean is_Downloaded;
		String query="select * from DB001 where CN == ?";
		Cursor cr = mDatabase.rawQuery(query, new String[] { String.valueOf(cityname) });

		if(cr.getCount() == 0)
		{
			is_Downloaded=false;
			cr.close();
		}
		else
		{
			is_Downloaded=true;
			cr.close();
		}
		return is_Downloaded;

	}
	public boolean is_downloadable_Map_id(int DownloadableMapsID)
	{
		boolean is_Map_Id;
		// The id is compared as a quoted string, so 42 becomes '42'.
		String query="select * from DB001 where DownloadableMapsID == '"+DownloadableMapsID+"'";
		Cursor cr = mDatabase.rawQuery(query, null);

		if(cr.getCount() == 0)
		{
			is_Map_Id=false;
			cr.close();
		}
		else
		{
			is_Map_Id=true;
			cr.close();
		}
		return is_Map_Id;

	} 

	public boolean is_Map_downloadable(String Url)
	{
		boolean is_Map_Id;
		// True when some DB001 row already has this URL in FP.
		String query="select * from DB001 where FP == ?";
		Cursor cr = mDatabase.rawQuery(query, new String[] { String.valueOf(Url) });

		if(cr.getCount() == 0)
		{
			is_Map_Id=false;
			cr.close();
		}
		else
		{
			is_Map_Id=true;
			cr.close();
		}
		return is_Map_Id;
	}

	public int retrive_SyncIndexCount()
	{
		// Returns the largest ID in the SyncIndex table, or 0 when it is empty; for IDs 1, 5 and 3
		// the first row after sorting gives 5.
		String querry="SELECT ID FROM SyncIndex ORDER BY ID DESC";
		int counter=0;
		Cursor cr = mDatabase.rawQuery(querry, null);
		if(cr.getCount() > 0)
		{
			cr.moveToFirst();
			int id = cr.getInt(cr.getColumnIndex("ID"));
			counter=id;			
		}  
		cr.close();
		return counter;  
	}
	public int retrive_SyncMapPackCount()
	{
		// Same largest-ID lookup on DB001; retrive_LocaleCount runs the identical query.
		String querry="SELECT ID FROM DB001 ORDER BY ID DESC";
		int counter=0;
		Cursor cr = mDatabase.rawQuery(querry, null);
		if(cr.getCount() > 0)
		{
			cr.moveToFirst();
			int id = cr.getInt(cr.getColumnIndex("ID"));
			counter=id;			
		}  
		cr.close();
		return counter;
	}
	public int retrive_SyncMapPackMapId(int CityId)
	{
		// Largest DownloadableMapsID among this city's DB001 rows, or 0 if the city has none.
		String querry="SELECT DownloadableMapsID FROM DB001 WHERE CID="+CityId+" ORDER BY DownloadableMapsID DESC";
		int map_pack_id=0;
		Cursor cr = mDatabase.rawQuery(querry, null);
		if(cr.getCount() > 0)
		{
			cr.moveToFirst();
			int id = cr.getInt(cr.getColumnIndex("DownloadableMapsID"));
			map_pack_id=id;			
		}
		cr.close();
		return map_pack_id;
	}
	public int retrive_LocaleCount()
	{
		String querry="SELECT ID FROM DB001 ORDER BY ID DESC";
		int counter=0;
		Cursor cr = mDatabase.rawQuery(querry, null);
		if(cr.getCount() > 0)
		{
			cr.moveToFirst();
			int id = cr.getInt(cr.getColumnIndex("ID"));
			counter=id;			
		} 
		cr.close();
		return counter;
	}
	public LinkedHashMap<Integer, ArrayListDS> retrive_MapPacksList(Context context)
	{
		// Opens its own handle and closes it before returning, so mDatabase is closed afterwards
		// even if the caller had opened it; call open() again before further queries.
		open();
		Cursor c = fetchvalue("select * from DB000 ORDER BY CN");
		LinkedHashMap<Integer, ArrayListDS> contentsArrayList = new LinkedHashMap<Integer, ArrayListDS>();
		if(c!=null)
		{
			while (c.moveToNext())
			{
				ArrayListDS content = new ArrayListDS();
				content.id = c.getInt(c
						.getColumnIndex("ID"));
				content.CityName = c.getString(c
						.getColumnIndex("CN"));
				content.Number = c.getString(c
						.getColumnIndex("Number"));
				content.CityId = c.getString(c
						.getColumnIndex("CID"));
				content.syncIndex = c.getLong(c.getColumnIndex("SyncIndex"));

				// Runs one DB001 query per city while the DB000 cursor is still open.
				boolean isCityDownloaded = is_city_downloaded(content.CityName);

				if(isCityDownloaded)
				{
					content.isDwonloaded = true;
				}
				else
				{
					content.isDwonloaded = false;
				}
				// The map resource is reloaded for each row; the city named by current_city is
				// left out, compared without regard to case.
				Properties properties = AppSettings.getProperties(context);

				if(!content.CityName.equalsIgnoreCase(properties.getProperty("current_city")))
				{
					// Keyed by the DB000 ID column; rows arrive sorted by CN, and LinkedHashMap
					// keeps that order for iteration.
					contentsArrayList.put(content.id, content);
				}
			}
			c.close();
		}
		close();
		return contentsArrayList;
	}

	public String getCityIdFromCityName(String cityName)
	{
		String CID="";

		// sqlEscapeString wraps the name in single quotes and doubles any quote inside it, so a
		// name such as O'Hare stays one literal.
		String query = "select CID from DB000 where CN=="+DatabaseUtils.sqlEscapeString(String.valueOf(cityName));
		Cursor cur = fetchvalue(query);
		if(cur!= null)
		{
			// If several rows match, the loop keeps the CID of the last one; an empty string is
			// returned when none match or the query failed.
			while(cur.moveToNext())
			{

				CID=cur.getString(0);

			}
			cur.close();
			return CID;
		}
		else
		{
			return CID;
		}
	}
}
