/*
 * Shows a full-screen splash and, after a short delay, decides where the app starts. It opens the
 * map screen or map list when the configured default content is already stored, and downloads it
 * first when it is not. The choice is driven by the settings properties, chiefly default_target
 * ("city" or "transport"), together with the local database and whether the map folder exists on
 * storage. The inner AsyncTask fetches missing content and returns an integer status, which
 * onPostExecute matches against the class constants to either move on or show an error dialog.
 * When the isXLarge string resource is "yes", each path that navigates opens the tablet PDF screen
 * instead.
 */
package com.ixnonix.android.transportmapbangkok;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.artifex.mupdf.MuPDFCore;
import com.ixnonix.android.mappacks.MapListActivity;
import com.ixnonix.android.mappacks.MapPDFActivity;
import com.ixnonix.android.mappacks.MapPDFActivityForTablet;
import com.ixnonix.android.services.ResponseParser;

import java.io.File;
import java.util.Properties;

public class Splash extends Activity  {
	
	LondonApplication Appclass;
	Context ctx;
	String defautPdfURL;
	int progress = 0;
	private Handler handlerTimer;
	Runnable UpdateTimer;
	/**
	 * Status codes compared with the task's returnStatus, where 1 means success. A value outside 1
	 * to 10, such as the initial 0, matches no branch in onPostExecute, so the progress bar is
	 * hidden and the splash stays without a dialog.
	 */
	private static int SUCCESSFULLY_DOWNLOADED    =   1, UNKNOWN_HOST_EXCEPTION				= 2, SOCKET_EXCEPTION					= 3,MALFORMED_URL_EXCEPTION			= 4,IO_EXCEPTION					= 5,
    EXCEPTION = 6, FILE_NOT_FOUND_EXCEPTION=7, CNNECTION_TIME_OUT_EXCEPTION = 8, SOCKET_TIME_OUT_EXCEPTION = 9,NOT_PDF_FILE = 10;
	String defaultFolderParh;
	
	Properties properties;
	String currentCity;
	int height = 0, width = 0,bitmapHeight=0, bitmapWidth=0;
    private MuPDFCore core;
	 @Override
     public void onCreate(Bundle icicle) {
         super.onCreate(icicle);
         
         getWindow().requestFeature(Window.FEATURE_NO_TITLE);
         getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
  			  WindowManager.LayoutParams.FLAG_FULLSCREEN);      
		 setContentView(R.layout.splash_screen);
		 ctx= this; 
		 
		 handlerTimer = new Handler();
		 
		 Appclass = (LondonApplication)getApplicationContext();
	
		 
		 properties = AppSettings.getProperties(ctx);
		 // Both tile properties must be present and numeric, or Integer.parseInt throws and the
		 // activity fails in onCreate.
		 bitmapHeight = Integer.parseInt(properties.getProperty("tile_height"));
		 bitmapWidth = Integer.parseInt(properties.getProperty("tile_width"));

		 
		 
		 // Runs on the main thread through handlerTimer. Deferring this work lets onCreate return
		 // and the splash layout show before database access and navigation begin.
		 UpdateTimer = new Runnable() {
				public void run() {
					TextView tv = (TextView)findViewById(R.id.tv);
					defautPdfURL =  Appclass.extractPdfName(properties.getProperty("default_map_url")).replace(".pdf", "");
					currentCity = properties.getProperty("current_city");
					 // Local folder for the default map, for example the app folder plus
					 // "Bangkok/" plus "metro" when the extracted PDF name is "metro.pdf". replace
					 // removes every ".pdf" occurrence, not just the suffix.
					 defaultFolderParh = Appclass.AppFolderPath+currentCity+"/"+defautPdfURL;
					File d = new File(defaultFolderParh);
					
					// One-time schema step: any stored version other than 1 creates the table from
					// the saved query, then records version 1 and clears the query, so later
					// launches skip it.
					if(AppSettings.getDatabaseVersion(ctx) != 1)
					{
						 DBConnector connect = new DBConnector(ctx);
						 connect.open();
						 connect.createTable(AppSettings.getNewTabQuery(ctx));
						 connect.close();
						 AppSettings.setDatabaseVersion(ctx, 1);
						 AppSettings.setNewTableQuery(ctx, "");
					}
					
					DBConnector connect = new DBConnector(ctx);
					connect.open();
					// default_target must be present or equals throws; a value other than "city"
					// or "transport" takes neither branch, so the splash just stays.
					if(properties.getProperty("default_target").equals("city"))
					{
						
						if(connect.is_city_downloaded(properties.getProperty("current_city")))
						{
							
							if(getResources().getString(R.string.isXLarge).equalsIgnoreCase("yes")){
								  Intent intent = new Intent(Splash.this, MapPDFActivityForTablet.class);
								  startActivity(intent);
								  finish();
								}
								else{
									 Intent intent = new Intent(Splash.this, MapListActivity.class);
									  startActivity(intent);
									  finish();
								}
						}
						else
						{	
							tv.setText("Loading...");
							
							new DownloadFile1().execute();
						}
					}
					
					else if(properties.getProperty("default_target").equals("transport"))
					{
						
						// Transport content counts as ready only when the folder exists and the
						// database has a record for the PDF; failing either check triggers a fresh
						// download.
						if(d.exists())
						{
							
							if(connect.isPdfInDb(defautPdfURL))
							{
								if(getResources().getString(R.string.isXLarge).equalsIgnoreCase("yes")){
									  Intent intent = new Intent(Splash.this, MapPDFActivityForTablet.class);
									  startActivity(intent);
									  finish();
									}
									else{
										  Intent intent = new Intent(Splash.this, MapPDFActivity.class);
										  intent.putExtra("foldername", Appclass.extractPdfName(properties.getProperty("default_map_url")).replace(".pdf", ""));
										  intent.putExtra("cityName", Appclass.extractPdfName(properties.getProperty("current_city")));
										  startActivity(intent);
										  finish();
									}
							}
							else{
								tv.setText("Please wait...");
								tv.setText("Downloading...");
								connect.close();
								new DownloadFile1().execute();
							}
						}
						else
						{				
							connect.close();
							
							tv.setText("Please wait...");
							tv.setText("Downloading...");
							
							new DownloadFile1().execute();
						}
					}	
						connect.close();
					
				}
				};
				// The 200 ms delay is the only scheduling of UpdateTimer; nothing re-posts it.
				handlerTimer.postDelayed(UpdateTimer, 200);	
				
				
	 }
	 
	/**
	 * Plain holder for one map entry's details, filled in locally by the download task to gather
	 * its insert and download arguments.
	 */
	class ArrayStructure
	{
		String FolderName;
		String City;
		String MapName;
		String URL;
		boolean isDownloaded;
		int id;
		
	}
	
	 /**
	  * Fetches the default content off the main thread. tv and pg are looked up in field
	  * initializers, so an instance must be created after setContentView, as the splash runnable
	  * does.
	  */
	 class DownloadFile1 extends AsyncTask<Integer, String, Integer> {
		    int returnStatus=0;
		    int progress;
			int TotalPages;
			int currentPage;
			Download_Map dw;
			Runnable UpdateTimer1;
			Handler handlerTimer1;
			ResponseParser resp = new ResponseParser(ctx);
			TextView tv = (TextView)findViewById(R.id.tv);
			ProgressBar pg = (ProgressBar)findViewById(R.id.progress);
		   @Override
		   protected void onPreExecute() {
			    super.onPreExecute();
			    pg.setVisibility(View.VISIBLE);
			    handlerTimer1 = new Handler();
			    // Keeps refreshing the status text until onPostExecute removes it
			    UpdateTimer1 = new Runnable() {
					public void run() {
						if(properties.getProperty("default_target").equals("city"))
						{
							tv.setText("Loading...");
							handlerTimer1.post(UpdateTimer1);
						}
						else if(properties.getProperty("default_target").equals("transport"))
						{
							// progress stays at its default 0 until something assigns it, so the
							// text reads "Downloading..." until then and switches to the page
							// count afterwards.
							if(progress > 0)
								tv.setText("Processing " + currentPage +" of "+ TotalPages +"("+progress+"%)..."); 
							else
								tv.setText("Downloading..."); 
							handlerTimer1.post(UpdateTimer1);
						}
					}
				};
			handlerTimer1.post(UpdateTimer1);
			}

		@Override
		protected Integer doInBackground(Integer... params) {
			DBConnector connect = new DBConnector(ctx);
			connect.open();
			ArrayStructure content = new ArrayStructure();
			content.id = 1;
			content.FolderName = Appclass.extractPdfName(properties.getProperty("default_map_url").replace(".pdf", ""));
			content.City = properties.getProperty("current_city");
			content.MapName = properties.getProperty("current_city");
			content.URL = properties.getProperty("default_map_url");
			// The city branch always sets status 1, equal to SUCCESSFULLY_DOWNLOADED, regardless
			// of what the API call returns, so onPostExecute always navigates onward for cities.
			if(properties.getProperty("default_target").equals("city"))
			{
				resp.getResponseFromApiService(connect.getCityID(content.City), true,0,content.City);
				returnStatus = 1;
			}
			else if(properties.getProperty("default_target").equals("transport"))
			{				
				// Records the map pack row before downloading; the downloader is then handed this
				// task along with the URL and the city folder.
				connect.Insert_MapPack(1, content.id, content.City, 0, 0.0, 0.0, 0,0, 0, 0, 0, 0, "", 0, 0, 0, 0, "", properties.getProperty("default_map_name"), content.URL);
				dw = new Download_Map(ctx,properties.getProperty("default_map_url") , Appclass.AppFolderPath+content.City+"/", this);	
				// The downloader's returnValue becomes the task's status and selects the success
				// or error branch in onPostExecute.
				returnStatus =	dw.returnValue;
			}	
			
			connect.close();
			return returnStatus;
			}
		
		@Override
		 protected void onProgressUpdate(String... values) {
		   super.onProgressUpdate(values);
		   String progress = values[0];
		  tv.setText(progress);
		 }
		
		
		@Override
		protected void onPostExecute(Integer result) {
		    // Stops the self-reposting status loop first so it cannot overwrite the final text or
		    // error state.
		    handlerTimer1.removeCallbacks(UpdateTimer1);
		    pg.setVisibility(View.INVISIBLE);
			if(returnStatus == SUCCESSFULLY_DOWNLOADED) 
			{
				if(getResources().getString(R.string.isXLarge).equalsIgnoreCase("yes")){
					  Intent intent = new Intent(Splash.this, MapPDFActivityForTablet.class);
					  startActivity(intent);
					  finish();
					}
				else if(properties.getProperty("default_target").equals("transport")) {
					Intent intent = new Intent(Splash.this, MapPDFActivity.class);
					intent.putExtra("foldername", Appclass.extractPdfName(properties.getProperty("default_map_url")).replace(".pdf", ""));
					intent.putExtra("cityName", Appclass.extractPdfName(properties.getProperty("current_city")));
					startActivity(intent);
					overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
					finish();
				}else{
					 Intent intent = new Intent(Splash.this, MapListActivity.class);
					  startActivity(intent);
					  finish();
				}
			}else if(returnStatus == NOT_PDF_FILE)
			{
				// Each error branch leaves the user on the splash behind a dialog; the dialog's
				// button then decides whether to navigate or exit.
				showErrorDialog("Only PDF documents are supported.","Map can not downloaded.");
				tv.setText("");
			}else if(returnStatus == UNKNOWN_HOST_EXCEPTION) 
			{
				showErrorDialog("Please check your network connection.", "Error while downloading");
				tv.setText("");
			}else if(returnStatus == MALFORMED_URL_EXCEPTION){
				showErrorDialog("Please check URL", "Check URL");
				tv.setText("");
			}else if(returnStatus == IO_EXCEPTION){
				showErrorDialog("Please check your internet connection", "Error while downloading");
				tv.setText("");
			}else if(returnStatus == SOCKET_EXCEPTION){
				showErrorDialog("Please check your internet connection.", "Error while downloading");
				tv.setText("");
			}else if(returnStatus == EXCEPTION){
				showErrorDialog("Please check your internet connection", "Error while downloading");
				tv.setText("");
			}else if(returnStatus == FILE_NOT_FOUND_EXCEPTION){
				showErrorDialog("The file could not be downloaded. Check that the URL is vald.", "File not found.");
				tv.setText("");
			}else if(returnStatus == CNNECTION_TIME_OUT_EXCEPTION){
				showErrorDialog("Please check your internet connection", "Error while downloading");
				tv.setText("");
			}else if(returnStatus == SOCKET_TIME_OUT_EXCEPTION){
				showErrorDialog("Please check your internet connection", "Error while downloading");
				tv.setText("");
			}
		}
		
		@SuppressWarnings("deprecation")
		public int getvalue(int progress)
		{ 
			String[] values = new String[1];
			values[0] = ""+dw.progress;
			publishProgress(values);
			return progress;
		}
	 }
	 
	 /**
	  * Non-cancelable, so the user must press Ok. On tablets it opens the tablet PDF screen, for
	  * transport on phones it simply closes the app's splash, and otherwise it falls back to the
	  * map list.
	  */
	 public void showErrorDialog(String msg, String title)
	 {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setTitle(title);
			alertbox.setMessage(msg);
			alertbox.setCancelable(false);
			alertbox.setNeutralButton("Ok", new DialogInterface.OnClickListener() {		
				@Override
				public void onClick(DialogInterface arg0, int arg1) {
					if(getResources().getString(R.string.isXLarge).equalsIgnoreCase("yes")){
						  Intent intent = new Intent(Splash.this, MapPDFActivityForTablet.class);
						  startActivity(intent);
						  finish();
						}
					else if(properties.getProperty("default_target").equals("transport"))			
					{			
						finish();
					}
					else{
						 Intent intent = new Intent(Splash.this, MapListActivity.class);
						  startActivity(intent);
						  finish();
					}
					arg0.cancel();
				}
			});
			alertbox.show();
		}
	 
	 /**
	  * Hands the core to the next instance across a configuration change and clears the field, so
	  * the following onDestroy skips releasing it.
	  */
	 public Object onRetainNonConfigurationInstance()
	    {
	        MuPDFCore mycore = core;
	        core = null;
	        return mycore; 
	    }
	 
	  public void onDestroy()
	    {
	        // Releases the core only if it was not handed off, then clears the field so it is not
	        // used again.
	        if (core != null)
	            core.onDestroy();
	        core = null;
	        super.onDestroy();
	    }
}
