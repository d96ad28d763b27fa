/*
 * Keeps the app's persisted state as key-value pairs in one private SharedPreferences file named
 * MapPDF_SETTINGS, through paired static setters and getters that each reopen the file by name, so
 * no instance or field state is held here. Setters write with commit(), and getters fall back to a
 * fixed default per key when nothing is stored. Some pairs share one key, such as the two
 * city-count setters that both write cityCount. The class also loads the raw resources map and
 * citymap as Properties, and builds external-storage folder paths from PDF file names, one of
 * which comes from the map resource.
 */
package com.ixnonix.android.transportmapbangkok;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;

import java.io.InputStream;
import java.util.Properties;

public class AppSettings {
	
	/**
	 * commit() writes synchronously and returns only once the value is saved, so a getter called
	 * right afterwards sees it; every setter in this class uses the same edit, put, commit
	 * sequence.
	 */
	public static void setCurrentVersion(Context context,int currentVersion)
	{
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putInt("version", currentVersion);
		edit.commit();
	}
	public static int getCurrentVersion(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		// Returns -1 until setCurrentVersion has stored a value.
		int version = pref.getInt("version", -1);
		return version;
	}
	
	public static void setDatabaseVersion(Context context,int currentDatabaseVesion)
	{
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putInt("dbVersion", currentDatabaseVesion);
		edit.commit();
	}
	public static int getDatabaseVersion(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		// Unlike getCurrentVersion this falls back to 1, so an absent value cannot be told apart
		// from a stored version 1.
		int version = pref.getInt("dbVersion", 1);
		return version;
	}
	
	public static void setNewTableQuery(Context context,String query){
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putString("query", query);
		edit.commit();
	}
	/**
	 * Reads the same query key that setNewTableQuery writes, and returns an empty string when none
	 * has been stored.
	 */
	public static String getNewTabQuery(Context context){
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		String query = pref.getString("query", "");
		return query;
	}
	
	
	public static void setCityLimitForPro(Context context,int proLimit){
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putInt("proLimit", proLimit);
		edit.commit();
	}	
	public static int getCityLimitForPro(Context context){
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
	  // The fallback is computed on every call, so the map raw resource is loaded and parsed even
	  // when proLimit is stored; Integer.parseInt throws NumberFormatException if
	  // number_of_mappacks_for_pro is absent or not an integer, for example null or 3.5.
	  int proLimit = pref.getInt("proLimit",Integer.parseInt(getProperties(context).getProperty("number_of_mappacks_for_pro")));
		return proLimit;
	}
	
	/**
	 * Writes the same cityCount key as setCityCountPurchasedForPro, so either setter overwrites
	 * what the other stored.
	 */
	public static void setCityCountForPro(Context context,int cityCount){
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putInt("cityCount", cityCount);
		edit.commit();
	}	
	public static int getCityCountForPro(Context context){
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
	  // Defaults to 1, while getCityCountPurchasedForPro defaults to 0 for the same key, so the
	  // two getters differ only when cityCount has never been written.
	  int cityCount = pref.getInt("cityCount",1);
		return cityCount;
	}
	/**
	 * Stored under progress, a different key from the downloadProgress key used by
	 * setDownloadProgress, so the two values never affect each other.
	 */
	public static void setDownloadPercent(Context context,int perccent)
	{
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putInt("progress", perccent);
		edit.commit();
	}
	public static int getDownloadPercent(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		int percent = pref.getInt("progress", 0);
		return percent;
	}
	public static void setDownloadResult(Context context, int result)
	{
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putInt("result", result);
		edit.commit();
	}
	public static int getDownloadResult(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		int result = pref.getInt("result", 0);
		return result;
	}
	/**
	 * Stored as an int under the flag key; getDownloadFlag returns 0 when it was never set.
	 */
	public static void setDownloadFlag(Context context, int flag)
	{
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putInt("flag", flag);
		edit.commit();
	}
	public static int getDownloadFlag(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		int flag = pref.getInt("flag", 0);
		return flag;
	}

	/**
	 * The total and current page counts both read 0 until a value is committed.
	 */
	public static void setTotalPages(Context context,int page)
	{
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putInt("page", page);
		edit.commit();
	}
	public static int getTotalPages(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		int page = pref.getInt("page", 0);
		return page;
	}

	public static void setCurrentPage(Context context,int currentPage)
	{
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putInt("currentPage", currentPage);
		edit.commit();
	}
	public static int getCurrentPage(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		int page = pref.getInt("currentPage", 0);
		return page;
	}
	
	/**
	 * getIsDownloading reads false until a value is committed; gotTotalSize below follows the same
	 * rule under its own key.
	 */
	public static void setIsDownloading(Context context,boolean isDownloading){
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean("isDownloading", isDownloading);
		edit.commit();
	}
	public static boolean getIsDownloading(Context context){
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		boolean isDownloading = pref.getBoolean("isDownloading", false);
		return isDownloading;
	}
	public static void setGotTotalSize(Context context,boolean gotTotlaSize){
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean("gotTotalSize", gotTotlaSize);
		edit.commit();
	}
	public static boolean getGotTotalSize(Context context){
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		boolean gotTotalSize = pref.getBoolean("gotTotalSize", false);
		return gotTotalSize;
	}
	
	public static void setDownloadProgress(Context context,int progress){
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putInt("downloadProgress", progress);
		edit.commit();
	}
	public static int getDownloadProgress(Context context){
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		int progress = pref.getInt("downloadProgress", 0);
		return progress;
	}
	/**
	 * The download file name, URL and city strings each fall back to an empty string when unset.
	 */
	public static void setDownloadFileName(Context context,String fileName){
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putString("fileName", fileName);
		edit.commit();
	}
	public static String getDownloadFileName(Context context){
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		String fileName = pref.getString("fileName", "");
		return fileName;
	}
	public static void setDownloadFileURL(Context context,String URL){
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putString("URL", URL);
		edit.commit();
	}
	public static String getDownloadFileURL(Context context){
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		String fileName = pref.getString("URL", "");
		return fileName;
		
	}
	public static void setDownloadFileCity(Context context,String City){
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putString("City", City);
		edit.commit();
	}
	public static String getDownloadFileCity(Context context){
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		String fileName = pref.getString("City", "");
		return fileName;
	}
	public static void setSyncIndex(Context context,long syncIndex){
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putLong("syncIndex", syncIndex);
		edit.commit();
	}
	public static long getSyncIndex(Context context){
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		// Falls back to a fixed constant rather than 0 when no sync index has been stored.
		long syncIndex = pref.getLong("syncIndex", 1328034682l);
		return syncIndex;
	}

	public static void setCityCountPurchasedForPro(Context context, int cityCount)
	{
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putInt("cityCount", cityCount);
		edit.commit();
	}

	public static int getCityCountPurchasedForPro(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		int cityCount = pref.getInt("cityCount", 0);
		return cityCount;
	}

	/**
	 * The lite, pro and unlimited purchase flags are independent keys that each read false until a
	 * setter commits true.
	 */
	public static void setLitePurchased(Context context, boolean litePurchased)
	{
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean("litePurchased", litePurchased);
		edit.commit();
	}

	public static boolean getLitePurchased(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		boolean litePurchased = pref.getBoolean("litePurchased", false);
		return litePurchased;
	}

	public static void setProPurchased(Context context, boolean proPurchased)
	{
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean("proPurchased", proPurchased);
		edit.commit();
	}

	public static boolean getProPurchased(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		boolean proPurchased = pref.getBoolean("proPurchased", false);
		return proPurchased;
	}

	public static void setUnlimitedPurchased(Context context, boolean unlimitedPurchased)
	{
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		Editor edit = pref.edit();
		edit.putBoolean("unlimitedPurchased", unlimitedPurchased);
		edit.commit();
	}

	public static boolean getUnlimitedPurchased(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("MapPDF_SETTINGS", Context.MODE_PRIVATE);
		boolean unlimitedPurchased = pref.getBoolean("unlimitedPurchased", false);
		return unlimitedPurchased;
	}


	/**
	 * Opens the raw resource map on each call and parses it as key=value lines; if loading fails
	 * the exception is only printed, and the returned Properties may be empty or partial, so
	 * getProperty can return null for any key.
	 */
	public static Properties getProperties(Context context){
		InputStream config_file = context.getResources().openRawResource(R.raw.map);
		Properties properties = new Properties();
		try 
		{
			properties.load(config_file);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return properties;
	}
	public static Properties getServiceProperties(Context context){
		// Same loading as getProperties, but from the citymap raw resource.
		InputStream config_file = context.getResources().openRawResource(R.raw.citymap);
		Properties properties = new Properties();
		try 
		{
			properties.load(config_file);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return properties;
	}
	/**
	 * Foler des pdf tile de base
	 */
	public static String get_PDF_Tile_Gen_FolderName(Context context)
	{
		// default_map_pdf must be present, because a null name would make getFolderPath throw
		// NullPointerException on replace.
		Properties properties = getProperties(context);
		String pdfName = properties.getProperty("default_map_pdf");
		String Path = getFolderPath(pdfName);
		return Path;
	}
	/**
	 * folder des map generé
	 */
	public static String get_PDF_Tile_Gen_FolderName(String folderName,Context context)
	{
		// Builds the path straight from the given folder name, with no property lookup.
		String Path = getFolderPath(folderName);
		return Path;
	}
	public static String getFolderPath(String pdfFileName)
	{
		// replace removes every .pdf occurrence, not only a trailing one; for example bangkok.pdf
		// gives bangkok, so the path becomes the external storage directory followed by
		// /MapPDF/bangkok/ with a trailing slash.
		String filename = pdfFileName.replace(".pdf", "");
		String Path=Environment.getExternalStorageDirectory() + "/MapPDF/"+filename+"/";
		return Path;
	}
}
