/*
 * Lists downloadable map PDFs grouped by city, read from table DB001. A map counts as downloaded
 * when its folder exists on storage and DBConnector.isPdfInDb confirms it. Tapping a downloaded
 * map opens MapPDFActivity; tapping another asks for confirmation, stores the target in
 * AppSettings and starts DownloadService. This screen is not notified of progress: UpdateTimer1
 * polls shared fields on LondonApplication (appIsDownloading, appFlag, appDownloadResult and the
 * progress counters) and reacts once a result code appears. Rows live in contentsArrayList, with
 * separator indices in mSeparatorsSet, both read directly by the inner adapter and rebuilt in
 * onResume after a map pack purchase.
 */
package com.ixnonix.android.mappacks;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonix.android.services.DownloadService;
import com.ixnonix.android.transportmapbangkok.AppSettings;
import com.ixnonix.android.transportmapbangkok.DBConnector;
import com.ixnonix.android.transportmapbangkok.DownloadManager;
import com.ixnonix.android.transportmapbangkok.LondonApplication;
import com.ixnonix.android.transportmapbangkok.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeSet;

public class MapListActivity extends Activity implements View.OnClickListener{
	
	/**
	 * Result codes compared against AppClass.appDownloadResult in UpdateTimer1; 0 means no pending
	 * result, since each handled outcome resets the field to 0.
	 */
	private static int SUCCESSFULLY_DOWNLOADED = 1;
	private static int UNKNOWN_HOST_EXCEPTION = 2;
	private static int SOCKET_EXCEPTION = 3;
	private static int MALFORMED_URL_EXCEPTION = 4;
	private static int IO_EXCEPTION = 5;
	private static int EXCEPTION = 6;
	private static int FILE_NOT_FOUND_EXCEPTION = 7;
	private static int CNNECTION_TIME_OUT_EXCEPTION = 8;
	private static int SOCKET_TIME_OUT_EXCEPTION = 9;
	private static int NOT_PDF_FILE = 10;
	
	/**
	 * Target of the pending confirmation dialog, filled by showDownloadConfirmationDialog and read
	 * when Yes is pressed; POSITION is the tapped row index.
	 */
	String FOLDER = "";
	String FILEURL = "";
	String CITY = "";
	int POSITION;
	
	DownloadManager dm;
	Handler handlerTimer1;
	Context ctx;
	TextView progressButton;
	Properties properties;
	/**
	 * Row index marked downloaded when a success result arrives; copied from POSITION only when
	 * Yes actually starts a download, so a declined dialog does not move it.
	 */
	int currentDownloadPosition; 
	
	int progress = 0;
	int currentPage = 0;
	int totalPages = 0;
	String CurrentDownload = "";
	
	/**
	 * Rows in display order, separators included, so a ListView position indexes this list
	 * directly.
	 */
	ArrayList<ArrayStructure> contentsArrayList;
	
	MyCustomAdapter customAdapter;
	/**
	 * Indices in contentsArrayList that hold city headers; getItemViewType and isEnabled are
	 * driven by it.
	 */
	TreeSet<Integer> mSeparatorsSet;
	
	/**
	 * Chooses how download outcomes are reported: a dialog while true (between onResume and
	 * onPause), a toast otherwise.
	 */
	boolean isOnScreen = false;
	
	LondonApplication AppClass;
	

/** Called when the activity is first created. */
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.map_list_layout);
    contentsArrayList = new ArrayList<ArrayStructure>();
    ctx = this;
    
    AppClass = (LondonApplication) getApplicationContext();
	this.properties = AppSettings.getProperties( this.ctx );
    
    ListView maplist=(ListView)findViewById(R.id.maplist);
    progressButton = (TextView)findViewById(R.id.progress_button);
    findViewById(R.id.maps).setOnClickListener(this);
    findViewById(R.id.add).setOnClickListener(this);
    
    dm = new DownloadManager();
    
    customAdapter = new MyCustomAdapter(ctx);
     
    // A transparent cache color hint keeps the custom row backgrounds from being painted over with
    // a solid color while scrolling.
    maplist.setCacheColorHint(0);
    maplist.setAdapter(customAdapter);
    
    handlerTimer1 = new Handler();
    
    mSeparatorsSet = new TreeSet<Integer>();
 
    DBConnector connect = new DBConnector(this);
    connect.open();
	
    // Ordering by CN keeps each city's rows together, which the grouping loop below relies on to
    // emit one separator per city.
    String query = "select * from DB001 ORDER BY CN";
	Cursor cur = connect.fetchvalue(query);
	// Placeholder that the first row's city is compared against, so the first row opens a new
	// group.
	String tempCity = "asdfghjkl";
	
	if (cur != null) {
		cur.moveToFirst();
		if (cur.getCount() > 0){		
			while(!cur.isAfterLast()){
				ArrayStructure content = new ArrayStructure();
				// Trace for rows A1, A2 (city A) and B1: the first pass sees A differ from the
				// placeholder and adds separator A without advancing; the next pass reads the same
				// row, now equal, adds item A1 and advances; A2 becomes an item; B1 first yields
				// separator B, then item B1.
				if(cur.getString(cur.getColumnIndex("CN")).equals(tempCity)){
					content.id = cur.getInt(cur.getColumnIndex("ID"));
					content.MapName = cur.getString(cur.getColumnIndex("LN"));
					content.URL = cur.getString(cur.getColumnIndex("FP"));
					content.City = cur.getString(cur.getColumnIndex("CN"));
					content.FolderName = AppClass.extractPdfName(content.URL).replace(".pdf","");
					
					File d = new File(AppClass.AppFolderPath+content.City+"/"+content.FolderName);
					
					// Downloaded needs both the extracted folder and the DB record; a folder
					// without the record counts as not downloaded.
					if(d.exists()){
							if(!connect.isPdfInDb(content.FolderName)){
								content.isDownloaded = false;
							}else{
								content.isDownloaded = true;
							}
					}else{
						content.isDownloaded = false;
					}
					
					content.isSeprator = false;
					customAdapter.addItem(content);
					cur.moveToNext();
				}else{
					// The cursor is not advanced in this branch, so the same row is processed
					// again as an item on the next pass.
					tempCity = cur.getString(cur.getColumnIndex("CN"));
					content.MapName = tempCity;
					content.isSeprator = true;
					customAdapter.addSeparatorItem(content);
				}
			}
		}
		cur.close();
	}
	connect.close();
	
	// addItem does not notify the adapter, so the list is refreshed once after loading.
	customAdapter.notifyDataSetChanged();
	
	maplist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// Separators are disabled through isEnabled, so ListView only delivers clicks on item
			// rows here.
			ArrayStructure content = contentsArrayList.get(position);
			
			
			File f = new File(AppClass.AppFolderPath+content.City+"/"+AppClass.extractPdfName(content.URL).replace(".pdf",""));
			
			try {
				
				// While a download runs, tapping its own map only shows a wait message; any other
				// map behaves as when idle, and the Yes handler later refuses to start a second
				// download.
				if(AppClass.appIsDownloading){
					String currentUrl = AppSettings.getDownloadFileURL(ctx);
					if(content.URL.equals(currentUrl)){
						showErrorDialog("Processing this map please wait." , "Download in progress" , "Ok");						
					}else{
						
						if( content.isDownloaded){
							// Both branches open the map in MapPDFActivity; with default_target
							// "transport" this list also finishes, so Back does not return to it.
							if (properties.getProperty("default_target").equals("transport")) {
								Intent intent = new Intent(MapListActivity.this,MapPDFActivity.class);
								intent.putExtra("foldername", AppClass.extractPdfName(content.URL).replace(".pdf",""));
								intent.putExtra("cityName", AppClass.extractPdfName(content.City) );
								
								MapListActivity.this.overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
								startActivity(intent);
								MapListActivity.this.finish();
								
							} else {
								Intent intent = new Intent(MapListActivity.this,MapPDFActivity.class);
								intent.putExtra("foldername", AppClass.extractPdfName(content.URL).replace(".pdf",""));
								intent.putExtra("cityName", AppClass.extractPdfName(content.City) );
								
								MapListActivity.this.overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
								startActivity(intent);
							}
						} else {
							POSITION = position;
							showDownloadConfirmationDialog("Download and save "+AppClass.extractPdfName(content.URL)+" ?", content.URL,content.City);
						}
					}
				} else {
					if( content.isDownloaded){
						if (properties.getProperty("default_target").equals("transport")) {
							Intent intent = new Intent(MapListActivity.this,MapPDFActivity.class);
							intent.putExtra("foldername", AppClass.extractPdfName(content.URL).replace(".pdf",""));
							intent.putExtra("cityName", AppClass.extractPdfName(content.City) );
							
							MapListActivity.this.overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
							startActivity(intent);
							MapListActivity.this.finish();
							
						} else {
							Intent intent = new Intent(MapListActivity.this,MapPDFActivity.class);
							intent.putExtra("foldername", AppClass.extractPdfName(content.URL).replace(".pdf",""));
							intent.putExtra("cityName", AppClass.extractPdfName(content.City) );
							
							MapListActivity.this.overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
							startActivity(intent);
						}
					} else {
						// Remembers which row the result handler marks as downloaded once the
						// service reports success; Yes makes it the current download's row.
						POSITION = position;
						showDownloadConfirmationDialog("Download and save "+AppClass.extractPdfName(content.URL)+" ?", content.URL,content.City);
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	});
	
	maplist.setOnScrollListener(new AbsListView.OnScrollListener() {
        // header_text acts as a sticky header naming the city of the topmost visible row.
        TextView headerText = (TextView) findViewById(R.id.header_text);
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			// At 0 the first separator is itself at the top, so the header is hidden; further
			// down, an item row shows its City and a separator row shows its MapName, which holds
			// the city name.
			if(firstVisibleItem > 0){
				ArrayStructure content = contentsArrayList.get(firstVisibleItem);
				headerText.setVisibility(View.VISIBLE);
				if(content.isSeprator){
					headerText.setText(content.MapName);
				}else{
					headerText.setText(content.City);
				}
			}else{
				headerText.setVisibility(View.GONE);
			}
		}
	});
	
	// Each run updates progressButton from the shared fields, then either re-posts itself while
	// appIsDownloading is true or handles appDownloadResult once and stops. With no download
	// running and no result set, it ends without re-posting.
	UpdateTimer1 = new Runnable() {
		public void run() {
			
			// appFlag 0 shows the download text and values above 0 the processing text with page
			// counters; negative values leave the text unchanged.
			if (AppClass.appFlag == 0) {
				progressButton.setVisibility(View.VISIBLE);
			
				// Until appGotTotalSize is set no percentage is known, so only "Downloading..." is
				// shown.
				if(!AppClass.appGotTotalSize){
					progressButton.setText("Downloading...");
				}else{
					progressButton.setText("Downloading ("+AppClass.appDownLoadProgress+"%)");
				}
				
			} else if (AppClass.appFlag > 0) {
				
				progressButton.setVisibility(View.VISIBLE);
				progressButton.setText("Processing "+AppClass.appCurrentPage+" of "+AppClass.appTotalPages+"("+AppClass.appProgress+"%)");
				
			}
			
			if (AppClass.appIsDownloading) {
				
				progressButton.setVisibility(View.VISIBLE);
				// Posting with no delay re-queues the poll at once, so it runs on every pass of
				// the main looper for the whole download.
				handlerTimer1.post(this);
				
			} else if (AppClass.appDownloadResult == NOT_PDF_FILE) {
				
				if(isOnScreen){
					progressButton.setVisibility(View.INVISIBLE);
					showErrorDialog("Only PDF documents are supported." , "Map can not downloaded." , "Ok");
					customAdapter.notifyDataSetChanged();
				}else{
					ShowToast("Only PDF documents are supported.");
				}
				
				AppClass.appDownloadResult = 0;
				AppClass.appGotTotalSize = false;
				progressButton.setVisibility(View.INVISIBLE);
				handlerTimer1.removeCallbacks(UpdateTimer1);
				
			} else if (AppClass.appDownloadResult == SUCCESSFULLY_DOWNLOADED) {
					
				if(isOnScreen){
	    			progressButton.setText("");
						progressButton.setVisibility(View.INVISIBLE);
						showDownloadCompleteDialog("Map downloaded successfully." , "Successfully Downloaded");
						contentsArrayList.get(currentDownloadPosition).isDownloaded = true;
						customAdapter.notifyDataSetChanged();
					} else {
						ShowToast("Map downloaded successfully.");
						// Marked without notifying the adapter; onResume calls
						// notifyDataSetChanged, which redraws the row with its downloaded marker.
						contentsArrayList.get(currentDownloadPosition).isDownloaded = true;
					}
				handlerTimer1.removeCallbacks(UpdateTimer1);
				
				AppClass.appDownloadResult = 0;
				AppClass.appGotTotalSize = false;
					
			} else if (AppClass.appDownloadResult == UNKNOWN_HOST_EXCEPTION) {
				
				if(isOnScreen){
					progressButton.setVisibility(View.INVISIBLE);
					showErrorDialog("Please check your network connection." , "Error while downloading" , "Ok");
				}else{
					ShowToast("Please check your network connection.");
				}
				handlerTimer1.removeCallbacks(UpdateTimer1);
				AppClass.appDownloadResult = 0;
				AppClass.appGotTotalSize = false;
					
			} else if (AppClass.appDownloadResult == MALFORMED_URL_EXCEPTION) {
				
				if(isOnScreen){
					progressButton.setVisibility(View.INVISIBLE);
					showErrorDialog("Please check URL" , "Check URL" , "Ok");
				}else{
					ShowToast("Please check URL.");
				}
				
				AppClass.appDownloadResult = 0;
				handlerTimer1.removeCallbacks(UpdateTimer1);
				AppClass.appGotTotalSize = false;
					
			} else if (AppClass.appDownloadResult == IO_EXCEPTION) {
				
				if(isOnScreen){
					progressButton.setVisibility(View.INVISIBLE);
					showErrorDialog("Please check SD card space available" , "Error while downloading" , "Ok");
				}else{
					ShowToast("Please check SD card space available.");
				}
				handlerTimer1.removeCallbacks(UpdateTimer1);
				AppClass.appGotTotalSize = false;
				AppClass.appDownloadResult = 0;
					
			} else if (AppClass.appDownloadResult == SOCKET_EXCEPTION) {
					
				if(isOnScreen){
					progressButton.setVisibility(View.INVISIBLE);
					showErrorDialog("Please check your internet connection." , "Error while downloading" , "Ok");
				}else{
					ShowToast("Please check your internet connection.");
				}
				handlerTimer1.removeCallbacks(UpdateTimer1);
				AppClass.appDownloadResult = 0;
				AppClass.appGotTotalSize = false;
					
			} else if (AppClass.appDownloadResult == SOCKET_TIME_OUT_EXCEPTION) {
					
				if(isOnScreen){
					progressButton.setVisibility(View.INVISIBLE);
					showErrorDialog("Please check your internet connection." , "Error while downloading" , "Ok");
				}else{
					ShowToast("Please check your internet connection.");
				}
				handlerTimer1.removeCallbacks(UpdateTimer1);
				AppClass.appGotTotalSize = false;
				AppClass.appDownloadResult = 0;	
					
			} else if (AppClass.appDownloadResult == EXCEPTION) {
					
				if(isOnScreen){
					progressButton.setVisibility(View.INVISIBLE);
					showErrorDialog("Please check your internet connection" , "Error while downloading" , "Ok");
				}else{
					ShowToast("Please check your internet connection.");
				}
				AppClass.appGotTotalSize = false;
				handlerTimer1.removeCallbacks(UpdateTimer1);
				AppClass.appDownloadResult = 0;
					
			} else if (AppClass.appDownloadResult == FILE_NOT_FOUND_EXCEPTION) {
					
				if(isOnScreen){
					progressButton.setVisibility(View.INVISIBLE);
					showErrorDialog("The file could not be downloaded. Check that the URL is vald." , "File not found." , "Ok");
				}else{
					ShowToast("File not found.");
				}
				AppClass.appGotTotalSize = false;
				handlerTimer1.removeCallbacks(UpdateTimer1);
				AppClass.appDownloadResult = 0;
					
			} else if (AppClass.appDownloadResult == CNNECTION_TIME_OUT_EXCEPTION) {
					
				if(isOnScreen){
					progressButton.setVisibility(View.INVISIBLE);
					showErrorDialog("Please check your internet connection." , "Error while downloading" , "Ok");
				}else{
					ShowToast("Please check your internet connection.");
				}
				handlerTimer1.removeCallbacks(UpdateTimer1);
				AppClass.appDownloadResult = 0;
				AppClass.appGotTotalSize = false;
			}
			
		}
	};
	

}

/**
 * Null or empty messages are skipped, so no blank toast appears.
 */
public void ShowToast(String message) {
	if (message != null && !message.equals("")) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}

/**
 * The folder, city path and URL (and the row, in POSITION) are kept in fields because the Yes handler runs later. CITY holds
 * the full directory path ending in "/", not just the city name.
 */
public void showDownloadConfirmationDialog(String message , String URL , String cityName){
	
	AlertDialog.Builder alertbox = new AlertDialog.Builder(MapListActivity.this);
	alertbox.setTitle("Save PDF");
	alertbox.setMessage(message);
	FOLDER = AppClass.extractPdfName(URL).replace(".pdf","");
	CITY = AppClass.AppFolderPath+cityName+"/";
	FILEURL = URL;
	
	alertbox.setCancelable(false).setNegativeButton("No",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			}).setPositiveButton("Yes",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// Only one download at a time. AppSettings keeps name, city path and URL; the
					// click handler and showDownloadCompleteDialog read the URL and city back from
					// there.
					if (!AppClass.appIsDownloading) {
						
						AppSettings.setDownloadFileName( ctx , FOLDER);
						AppSettings.setDownloadFileCity( ctx , CITY);
						AppSettings.setDownloadFileURL( ctx , FILEURL);
						currentDownloadPosition = POSITION;
						// Set here as well as by the service, so the poll posted below keeps
						// running until the service has started.
						AppClass.appIsDownloading = true;
						
						Intent intent = new Intent(MapListActivity.this,DownloadService.class);
						startService(intent);
						// Starts the poll that reports progress and the final result on this
						// screen.
						handlerTimer1.post(UpdateTimer1);
				
					} else {
						showErrorDialog("Can not start new process untill current process finishes", "" , "Cancel");
					}
					dialog.cancel();
				}
			});

	alertbox.show();	
	
}

/**
 * Modal dialog whose single button only closes it; setCancelable(false) keeps Back from dismissing
 * it.
 */
public void showErrorDialog(String msg,String title,String buttonText) {

	AlertDialog.Builder alertbox = new AlertDialog.Builder(MapListActivity.this);
	alertbox.setTitle(title);
	alertbox.setMessage(msg);
	alertbox.setCancelable(false);
	alertbox.setNeutralButton(buttonText,
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
	
	alertbox.show();
}

/**
 * On Ok opens the map that was just downloaded, using the URL and city stored in AppSettings
 * rather than a list row, so it names the finished download even if other rows were tapped since.
 */
public void showDownloadCompleteDialog(String msg,String title) {

	AlertDialog.Builder alertbox = new AlertDialog.Builder(MapListActivity.this);
	alertbox.setTitle(title);
	alertbox.setMessage(msg);
	alertbox.setCancelable(false);
	alertbox.setNeutralButton("Ok",
			new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					
					if (properties.getProperty("default_target").equals("transport")) {
						Intent intent = new Intent(MapListActivity.this,MapPDFActivity.class);
						intent.putExtra("foldername", AppClass.extractPdfName(AppSettings.getDownloadFileURL(ctx)).replace(".pdf",""));
						intent.putExtra("cityName", AppClass.extractPdfName(AppSettings.getDownloadFileCity(ctx)) );
						
						MapListActivity.this.overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
						startActivity(intent);
						MapListActivity.this.finish();
						
					} else {
						Intent intent = new Intent(MapListActivity.this,MapPDFActivity.class);
						intent.putExtra("foldername", AppClass.extractPdfName(AppSettings.getDownloadFileURL(ctx)).replace(".pdf",""));
						intent.putExtra("cityName", AppClass.extractPdfName(AppSettings.getDownloadFileCity(ctx)) );
						
						MapListActivity.this.overridePendingTransition(R.anim.slide_out_left, R.anim.slide_in_right);
						startActivity(intent);
					}
					
					dialog.cancel();
				}
			});
	
	alertbox.show();
}

@Override
public Object onRetainNonConfigurationInstance() {
	// Hands the row list to the framework so it can be passed to the next instance across a
	// configuration change.
	return contentsArrayList;
}

/**
 * One list row. Separator rows set only MapName (the city name) and isSeprator; item rows fill
 * every field.
 */
class ArrayStructure{
	int id;
	String MapName;
	String City;
	String URL;
	String FolderName;
	boolean isSeprator;
	boolean isDownloaded;
}

Runnable UpdateTimer1;

@Override
protected void onPause() {
	super.onPause();
	// Outcomes arriving while paused are reported as toasts instead of dialogs.
	isOnScreen = false;
}

@Override
protected void onResume() {
	super.onResume();
	isOnScreen = true;
	
	// Redraws rows whose isDownloaded flag changed while the screen was away.
	customAdapter.notifyDataSetChanged();
	
	// A download may have started or continued while this screen was away, so polling restarts on
	// a new Handler, in place of the poll that ran while it was away.
	if(AppClass.appIsDownloading){
		handlerTimer1.removeCallbacks(UpdateTimer1);
		handlerTimer1 = new Handler();
		handlerTimer1.post(UpdateTimer1);
	}else{
		progressButton.setVisibility(View.INVISIBLE);
	}
	
	
	// After a map pack purchase the list is rebuilt from DB001 with the same grouping loop as
	// onCreate. The adapter reads contentsArrayList and mSeparatorsSet through the outer fields,
	// so replacing them starts rows and separator indices afresh; clearing the flag makes the
	// rebuild happen once per purchase.
	if(AppClass.purchasedMapPack){
		
		mSeparatorsSet = new TreeSet<Integer>();
		contentsArrayList = new ArrayList<ArrayStructure>();
		
		DBConnector connect = new DBConnector(this);
	    connect.open();
		
	    String query = "select * from DB001 ORDER BY CN";
		Cursor cur = connect.fetchvalue(query);
		String tempCity = "asdfghjkl";
		
		if (cur != null) {
			cur.moveToFirst();
			if (cur.getCount() > 0){		
				while(!cur.isAfterLast()){
					ArrayStructure content = new ArrayStructure();
					if(cur.getString(cur.getColumnIndex("CN")).equals(tempCity)){
						content.id = cur.getInt(cur.getColumnIndex("ID"));
						content.MapName = cur.getString(cur.getColumnIndex("LN"));
						content.URL = cur.getString(cur.getColumnIndex("FP"));
						content.City = cur.getString(cur.getColumnIndex("CN"));
						content.FolderName = AppClass.extractPdfName(content.URL).replace(".pdf","");
						
						File d = new File(AppClass.AppFolderPath+content.City+"/"+content.FolderName);
						
						if(d.exists()){
								if(!connect.isPdfInDb(content.FolderName)){
									content.isDownloaded = false;
								}else{
									content.isDownloaded = true;
								}
						}else{
							content.isDownloaded = false;
						}
						
						content.isSeprator = false;
						customAdapter.addItem(content);
						cur.moveToNext();
					}else{
						tempCity = cur.getString(cur.getColumnIndex("CN"));
						content.MapName = tempCity;
						content.isSeprator = true;
						customAdapter.addSeparatorItem(content);
					}
				}
			}
			
			cur.close();
		}
		connect.close();
	
		AppClass.purchasedMapPack = false;
		customAdapter.notifyDataSetChanged();
	
	}
	
	// With no download flagged, a DownloadService that is still running is stopped.
	if(!AppClass.appIsDownloading){
		if(isMyServiceRunning()){
			stopService(new Intent(this, DownloadService.class));
		}
	}
	
	
}

/**
 * Scans the running services for DownloadService by class name; Integer.MAX_VALUE asks for all of
 * them.
 */
private boolean isMyServiceRunning() {
    ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
        if ("com.ixnonix.android.services.DownloadService".equals(service.service.getClassName())) {
            return true;
        }
    }
    return false;
}

/**
 * Keeps no list of its own: it works on the activity's contentsArrayList and mSeparatorsSet, so
 * adding through it or replacing those fields changes what it shows.
 */
class MyCustomAdapter extends BaseAdapter {
	
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SEPARATOR = 1;
	private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

	Context mContext;
	String imgPath;
	/**
	 * Screen density scale for the separator height of 30 * scale; a scale of 1.5 gives 45 pixels.
	 */
	float scale = getResources().getDisplayMetrics().scaledDensity;
	
	public MyCustomAdapter(Context context) {
		mContext = context;
	}
	
	public void addItem(final ArrayStructure item) {
		
		contentsArrayList.add(item);
	}
	
	public void addSeparatorItem(final ArrayStructure item) {
		
		contentsArrayList.add(item);
		// The separator's index is the position it has just taken, size - 1.
		mSeparatorsSet.add(contentsArrayList.size() - 1);
		
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
	}

	@Override
	public int getViewTypeCount() {
		// Two view types make ListView recycle separator views only for separators, so their
		// changed layout params, white text and blue bar never reach item rows.
		return TYPE_MAX_COUNT;
	}
	
	@Override
	public int getCount() {
		return contentsArrayList.size();
	}

	@Override
	public Object getItem(int position) {
		return contentsArrayList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public boolean isEnabled(int position) {
	    // Separator rows are neither selectable nor clickable.
	    int type = getItemViewType(position);
	    boolean enabled = false;
	    switch (type) {
	        case TYPE_ITEM:
	            enabled = true;
	            break;
	        case TYPE_SEPARATOR:
	            enabled = false;
	            break;
	    }
	    return enabled;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// Both row types inflate the same layout; they differ only in which children are shown and
		// in the styling applied below.
		if (convertView == null) {
			LayoutInflater infalInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.map_list_list_adapter, null);
		}
		
		TextView tv=(TextView)convertView.findViewById(R.id.map_country_name);
		TextView tv1 = (TextView)convertView.findViewById(R.id.pdf_url);
		
		ImageView iv = (ImageView)convertView.findViewById(R.id.imageview);
		ImageView iv1 = (ImageView)convertView.findViewById(R.id.imageview1);
		
		int type = getItemViewType(position);
		
		ArrayStructure contents = contentsArrayList.get(position);
		
		switch(type){
		
		case TYPE_ITEM:
				
				iv.setVisibility(View.VISIBLE);
				iv1.setVisibility(View.VISIBLE);
				tv1.setVisibility(View.VISIBLE);
	    		tv.setText(contents.MapName);
	    		tv1.setText(contents.URL);
	    		
	    		// iv now points to imageview1, the downloaded marker, shown only for maps already
	    		// downloaded.
	    		iv=(ImageView)convertView.findViewById(R.id.imageview1);
	    		if(contents.isDownloaded){
	    			iv.setVisibility(View.VISIBLE);
	    		}else{
	    			iv.setVisibility(View.INVISIBLE);
	    		}
	    		
	    		break;
		
		case TYPE_SEPARATOR:
				
				iv.setVisibility(View.GONE);
				iv1.setVisibility(View.GONE);
				tv1.setVisibility(View.GONE);
				
	    		tv.setText(contents.MapName);
	    		tv.setTextColor(Color.WHITE);
	    		
	    		LinearLayout layout=(LinearLayout)convertView.findViewById(R.id.linearLayout);
	    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,(int) (30 * scale));
	    		layout.setLayoutParams(params);
	    		layout.setPadding(5,0,5,0);
	    		layout.setBackgroundResource(R.drawable.bluebar);
	    		
	    		break;	
		}
		
		// Applied to every row; for separators the blue bar sits on the inner layout above this
		// background.
		convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_plane));
		
		return convertView;
	}
	
}

@Override
public void onClick(View v) {
	
	// Shared by the maps and add views registered in onCreate; a click on the add view opens
	// MapPacksActivity.
	if (v.getId() == R.id.add) {
		Intent intent = new Intent(MapListActivity.this,MapPacksActivity.class);
		startActivity(intent);
    }
	
}

}
