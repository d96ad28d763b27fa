package com.ixnonix.android.transportmapbangkok;

import android.app.Application;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Application class to hold global variables. 
 * */
public class LondonApplication extends Application{

	public String AppFolderPath;
	public String currentMap;
	public String currentCity;
	public int appDownLoadProgress;
	public int appTotalPages;
	public int appCurrentPage;
	public boolean purchasedMapPack =false;
	public boolean appGotTotalSize = true;
	public Typeface FONT;
	public int appProgress = 0; 
	public boolean appIsDownloading =false;
	public boolean isOnSameScreen =false;
	public int appHeight = 0, appWidth = 0, appBitmapHeight=0, appBitmapWidth=0;
	public int appDownloadResult=0;
	public int appReturnValue=0;
	public int appFlag = 0;
	public String appGlobalURL="";
	public String appGlobalFolderName="";
	public String appCityName="";

	private void copyDatabase(){

		{
			InputStream myInput;
			try {
				// Copies the bundled database only on first run; an existing file is never
				// overwritten, so schema changes in the asset do not reach installed copies.
				myInput = getAssets().open("MapPacks.db");
				// Path to the just created empty db
				String outFileName = "/data/data/com.ixnonix.android.transportmapbangkok/MapPacks.db";
				File f=new File(outFileName);
				if(!f.exists()){
					// Open the empty db as the output stream
					OutputStream myOutput = new FileOutputStream(outFileName);
					// transfer bytes from the inputfile to the outputfile
					byte[] buffer = new byte[1024];
					int length;
					// read returns -1 at end of stream, which ends the loop; a zero-length read
					// would also stop it early.
					while ((length = myInput.read(buffer))>0){
						myOutput.write(buffer, 0, length);
					}
					// Close the streams
					myOutput.flush();
					myOutput.close();}
				myInput.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch ( SQLiteException e) {
				e.printStackTrace();
			}

		}
	}
	/**
	 * @method      : onCreate
	 * @description : Create Application object and store this object over app life cycle.
	 */
	public void onCreate(){
		super.onCreate();
		// The database copy runs before AppSettings is used, so it is in place before any table
		// query is set.
		copyDatabase();
		AppFolderPath = Environment.getExternalStorageDirectory()+"/MapPDF/";
		Properties properties=AppSettings.getProperties(this);
		AppSettings.setNewTableQuery(this,"CREATE TABLE newTable2(newTab text);");
		FONT = Typeface.DEFAULT ;
		this.currentMap = extractPdfName(properties.getProperty("default_map_url"));
		this.currentCity = properties.getProperty("current_city");
		File d = new File(AppFolderPath);
		if(!d.exists()){
			d.mkdirs();
		}
		// The city folder sits under AppFolderPath, which already ends in a slash, so the path
		// holds a double slash; File treats it as one separator.
		File dir=new File(AppFolderPath+"/"+currentCity+"/");
		if(!dir.exists()){
			dir.mkdirs();
		}
	}

	/**
	 * @method      : extractPdfName
	 * @param       : String URL
	 * @description : To extract the created name of the pdf from URL.
	 */
	public String extractPdfName(String URL) {
		// Takes the text after the last slash, e.g. ".../maps/city.pdf" gives "city.pdf"; a URL
		// ending in a slash gives an earlier segment, because split drops trailing empty strings.
		String[] splittedString = URL.split("/");
		String pdfName = splittedString[splittedString.length-1];
		return pdfName;
	}
	/**
	 * @method      : getdevid
	 * @description : to get the Device Details.
	 */
	public  String  getdevid()
	{

		String	temp= Build.MANUFACTURER+"/"+Build.MODEL;
		return temp;
	}	   

}
