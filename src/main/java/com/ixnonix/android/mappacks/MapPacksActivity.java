/*
 * Runs the map-packs purchase screen: a header row offering Lite, Pro and Unlimited upgrades, and
 * a list of city map packs read from the local database, each opening an add or update dialog that
 * fits the tier stored in AppSettings. Buying goes from the buy or description buttons through
 * showConfirmationDialog to mBillingService, and DungeonsPurchaseObserver.onPurchaseStateChange
 * then records the tier, may refresh the city table, and starts LoadCityDetails for the configured
 * current city. LoadCityDetails downloads a pack in the background, marks the current tier
 * purchased and reloads the list. Dialogs hand their choices to button listeners through shared
 * fields such as globalCityid and currentPurchase. A polling runnable mirrors download progress
 * kept on the LondonApplication object.
 */
package com.ixnonix.android.mappacks;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixnonix.android.services.DownloadService;
import com.ixnonix.android.services.Load_syncIndex;
import com.ixnonix.android.services.ResponseParser;
import com.ixnonix.android.transportmapbangkok.AppSettings;
import com.ixnonix.android.transportmapbangkok.ArraylistDataStructure;
import com.ixnonix.android.transportmapbangkok.DBConnector;
import com.ixnonix.android.transportmapbangkok.InfoDialog;
import com.ixnonix.android.transportmapbangkok.LondonApplication;
import com.ixnonix.android.transportmapbangkok.R;
import com.ixnonix.android.transportmapbangkok.XMLfunctions;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Acts as the click listener for the back, info, buy and description buttons and for every list
 * row, and onClick tells them apart by view id.
 */
public class MapPacksActivity extends Activity implements View.OnClickListener{

	
	/**
	 * Ids passed to showDialog; createBillingDialog matches on them and returns null for any other
	 * id.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	
	
	/**
	 * Map packs keyed by Integer, filled from DBConnector.retrive_MapPacksList. The adapter reads
	 * this field directly rather than its own copy, so assigning a new map here and then calling
	 * notifyDataSetChanged refreshes the rows.
	 */
	private LinkedHashMap <Integer,ArrayListDS> contentsArrayList;
	AdapterBtnTxt adapter;
	TextView Titletext;
	Context ctx;
	Properties properties;

	LondonApplication AppClass;
	TextView progressButton;
	
	/**
	 * Tier codes compared by equality with AppSettings.getCurrentVersion and currentPurchase; no
	 * code here relies on their order.
	 */
	private static int FREE =-1;
	private static int LITE = 0;
    private static int PRO = 1;
    private static int UNLIMITED = 2;
	
    /**
     * Codes matched against AppClass.appDownloadResult by UpdateTimer1. Each handled branch writes
     * 0 back, and 0 matches none of these codes, so one result produces at most one toast.
     */
    private static int SUCCESSFULLY_DOWNLOADED = 1;
    private static int UNKNOWN_HOST_EXCEPTION = 2;
    private static int SOCKET_EXCEPTION = 3;
    private static int MALFORMED_URL_EXCEPTION =4;
    private static int IO_EXCEPTION =5;
    private static int EXCEPTION =6;
    private static int FILE_NOT_FOUND_EXCEPTION =7;
    private static int CNNECTION_TIME_OUT_EXCEPTION =8;
    private static int SOCKET_TIME_OUT_EXCEPTION =9;
    private static int NOT_PDF_FILE =10;
	
    /**
     * Tier of the latest confirmation dialog, or of the latest PURCHASED item that changed the
     * current version; onRestoreTransactionsResponse uses it to decide which purchased flag to
     * set.
     */
    int currentPurchase;
    /**
     * Set when a dialog is built and read later by that dialog's button listener, so a dialog
     * opened afterwards overwrites the values an earlier one would use.
     */
    String globalInAppId;
    String globalCityid;
    String globalCityName;
    String globalUpdate;
    
    private static final String TAG = "Dungeons";
    private static final String DB_INITIALIZED = "db_initialized";
    private DungeonsPurchaseObserver mDungeonsPurchaseObserver;
    private Handler mHandler;
   

    private static final String LOG_TEXT_KEY = "DUNGEONS_LOG_TEXT";
    
  
    private BillingService mBillingService;
    private PurchaseDatabase mPurchaseDatabase;
 	private String mItemName;
    private String mSku;

    /**
     * Product ids the user owns; doInitializeOwnedItems adds to it through mHandler and
     * onPurchaseStateChange adds each PURCHASED item.
     */
    private Set<String> mOwnedItems = new HashSet<String>();
  
    private String mPayloadContents = "testing";
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_packs_layout);
        ctx=this;
        AppClass = ((LondonApplication)getApplicationContext());
        
        final ListView list = (ListView) findViewById(R.id.listview);
        // A cache colour hint of 0 is transparent, so the row background stays visible while the
        // list scrolls.
        list.setCacheColorHint(0);
        
        Titletext = (TextView)findViewById(R.id.titletext);
        Titletext.setTypeface(AppClass.FONT);
        
        headerText = (TextView)findViewById(R.id.header_text);
        headerText.setTypeface(AppClass.FONT,Typeface.BOLD);
        
        progressButton = (TextView)findViewById(R.id.progress_button);
        
        // Created here because onResume may post UpdateTimer1 to it straight after onCreate.
        handlerTimer1=new Handler();
       
		// Every getProperty call below reads from this object; the default_target key must exist,
		// because getProperty returns null for a missing key and the equals call on it would
		// throw.
		properties=AppSettings.getProperties(ctx);
		
        mHandler = new Handler();
        // The observer receives mHandler, which is created on the UI thread.
        mDungeonsPurchaseObserver = new DungeonsPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(this);
        mPurchaseDatabase = new PurchaseDatabase(this);
        ResponseHandler.register(mDungeonsPurchaseObserver);
        // A false result shows the cannot-connect dialog; the not-supported dialog comes later
        // through onBillingSupported.
        if (!mBillingService.checkBillingSupported()) {
            showDialog(DIALOG_CANNOT_CONNECT_ID);
        }
        
        
	 
	        contentsArrayList =new LinkedHashMap<Integer, ArrayListDS>();
	       
	      
	    
	        
	    Titletext.setText(getResources().getString(R.string.mappacks_default_title));
		headerText.setText("Purchase Options");
		
		DBConnector connect=new DBConnector(ctx);
	    
		// Keys follow the map's insertion order, and the adapter relies on that order to turn a
		// position into a key.
		contentsArrayList = connect.retrive_MapPacksList(ctx);
		
	    adapter = new AdapterBtnTxt(MapPacksActivity.this, contentsArrayList);
	    
	    LayoutInflater mLayoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
  		// The inflated header becomes list position 0, which the scroll listener below uses to
  		// pick the header text.
  		list.addHeaderView(mLayoutInflater.inflate(R.layout.listcontentinapp,null));
  		
  		// "city" hides the Lite offer and "transport" shows all three; any other value keeps the
  		// layout's own visibility.
  		if(properties.getProperty("default_target").equals("city")){
  			findViewById(R.id.liteView).setVisibility(View.GONE);
  			findViewById(R.id.proView).setVisibility(View.VISIBLE);
  			findViewById(R.id.unlimitedView).setVisibility(View.VISIBLE);
  		}else if (properties.getProperty("default_target").equals("transport")){
  			findViewById(R.id.liteView).setVisibility(View.VISIBLE);
  			findViewById(R.id.proView).setVisibility(View.VISIBLE);
  			findViewById(R.id.unlimitedView).setVisibility(View.VISIBLE);
  		}
  		
  		System.out.println("Current version==========="+AppSettings.getCurrentVersion(ctx));
		// The stored tier then hides offers it already includes. For example, PRO hides both Lite
		// and Pro and leaves only Unlimited; FREE hides nothing.
		if(AppSettings.getCurrentVersion(ctx) == LITE){
			findViewById(R.id.liteView).setVisibility(View.GONE);
			Titletext.setText(getResources().getString(R.string.mappacks_lite_title));
		}else if(AppSettings.getCurrentVersion(ctx) == PRO){
			findViewById(R.id.liteView).setVisibility(View.GONE);
			findViewById(R.id.proView).setVisibility(View.GONE);
			Titletext.setText(getResources().getString(R.string.mappacks_pro_title));
		}
		else if(AppSettings.getCurrentVersion(ctx) == UNLIMITED){
			findViewById(R.id.liteView).setVisibility(View.GONE);
			findViewById(R.id.proView).setVisibility(View.GONE);
			Titletext.setText(getResources().getString(R.string.mappacks_unlimited_title));
			
			
		}
		
		
		// All of these are routed to onClick, which switches on the view id.
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.info).setOnClickListener(this);
		findViewById(R.id.info2).setOnClickListener(this);
		findViewById(R.id.info3).setOnClickListener(this);
		findViewById(R.id.buy).setOnClickListener(this);
		findViewById(R.id.buy2).setOnClickListener(this);
		findViewById(R.id.buy3).setOnClickListener(this);
		findViewById(R.id.description).setOnClickListener(this);
		findViewById(R.id.description2).setOnClickListener(this);
		findViewById(R.id.description3).setOnClickListener(this);
		
		
		Button buy = (Button)findViewById(R.id.buy);
		buy.setTypeface(AppClass.FONT,Typeface.BOLD);
		// Button labels are the price strings from the properties, the same values quoted in the
		// confirmation messages.
		buy.setText(properties.getProperty("lite_version_price"));
		
		Button buy2 = (Button)findViewById(R.id.buy2);
		buy2.setTypeface(AppClass.FONT,Typeface.BOLD);
		buy2.setText(properties.getProperty("pro_version_price"));
		
		Button buy3 = (Button)findViewById(R.id.buy3);
		buy3.setTypeface(AppClass.FONT,Typeface.BOLD);
		buy3.setText(properties.getProperty("unlimited_version_price"));

		TextView desc = (TextView)findViewById(R.id.description);
		desc.setTypeface(AppClass.FONT,Typeface.BOLD);
		desc.setText("Lite version");
		TextView desc2 = (TextView)findViewById(R.id.description2);
		desc2.setTypeface(AppClass.FONT,Typeface.BOLD);
		desc2.setText("Pro version");
		TextView desc3 = (TextView)findViewById(R.id.description3);
		desc3.setTypeface(AppClass.FONT,Typeface.BOLD);
		desc3.setText("Unlimited version");
	    
		TextView listHeader =  (TextView)findViewById(R.id.listheadertext);
		listHeader.setTypeface(AppClass.FONT,Typeface.BOLD);
		listHeader.setText("Available Maps");
		
		list.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		
		
		
		// When firstVisibleItem is 0 the purchase header row is on screen and the title reads
		// "Purchase Options"; from position 1 onward the map rows fill the top and it reads
		// "Available Maps".
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			   
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
        	
            	if(firstVisibleItem>=1){
            		headerText.setText("Available Maps");
            	}
            	else{
            		headerText.setText("Purchase Options");
            	}
            	
            }
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });
	 
	   
 	// Polls the download state on the LondonApplication object. appFlag 0 means the download phase
 	// and a value above 0 means the processing phase. While appIsDownloading is true the runnable
 	// posts itself again with no delay, so it runs each time the looper is free. Once downloading
 	// stops it hides the progress view and shows one toast chosen by appDownloadResult.
 	UpdateTimer1 = new Runnable() {
            public void run() {
		    	
            	if(AppClass.appFlag==0){
		    		progressButton.setVisibility(View.VISIBLE); 
		    		// The percentage is shown only after appGotTotalSize is set, because before
		    		// that appDownLoadProgress has no total to measure against; for example, 40
		    		// reads "Downloading (40%)".
		    		if(!AppClass.appGotTotalSize)
		    		progressButton.setText("Downloading...");
		    		else
		    		progressButton.setText("Downloading ("+AppClass.appDownLoadProgress+"%)");
		    	}
		    	else if(AppClass.appFlag>0){
		    		progressButton.setVisibility(View.VISIBLE); 
		    		// For example, page 3 of 10 at 30 reads "Processing 3 of 10(30%)".
		    		progressButton.setText("Processing "+AppClass.appCurrentPage+" of "+AppClass.appTotalPages+"("+AppClass.appProgress+"%)");
		    	}
		    	
            	if(AppClass.appIsDownloading){
                	progressButton.setVisibility(View.VISIBLE); 
                	handlerTimer1.post(this);
                }
                else{
                	progressButton.setVisibility(View.INVISIBLE); 
                	// Each result branch hides the view, drops any pending run, and resets
                	// appDownloadResult to 0 and appGotTotalSize to false so the next download
                	// starts fresh. A result matching no branch, including 0, shows nothing.
                	if(AppClass.appDownloadResult==NOT_PDF_FILE){
                		ShowToast("Only PDF documents are supported.");
                		progressButton.setVisibility(View.INVISIBLE);
                		handlerTimer1.removeCallbacks(UpdateTimer1);
                		AppClass.appGotTotalSize=false;
                		AppClass.appDownloadResult = 0;
                	}
                	else if(AppClass.appDownloadResult==SUCCESSFULLY_DOWNLOADED){
                		ShowToast("Map downloaded successfully.");
                		progressButton.setVisibility(View.INVISIBLE);
                		handlerTimer1.removeCallbacks(UpdateTimer1);
                		AppClass.appDownloadResult = 0;
                		AppClass.appGotTotalSize=false;
                		// Only the success branch sets purchasedMapPack.
                		AppClass.purchasedMapPack = true;
                	}
                	else if(AppClass.appDownloadResult==UNKNOWN_HOST_EXCEPTION){
                		progressButton.setVisibility(View.INVISIBLE);
                		handlerTimer1.removeCallbacks(UpdateTimer1);
                		ShowToast("Please check your network connection.");
                		AppClass.appGotTotalSize=false;
                		AppClass.appDownloadResult = 0;
                	}
                	else if(AppClass.appDownloadResult==MALFORMED_URL_EXCEPTION){
                		progressButton.setVisibility(View.INVISIBLE);
                		handlerTimer1.removeCallbacks(UpdateTimer1);
                		ShowToast("Please check URL");
                		AppClass.appGotTotalSize=false;
                		AppClass.appDownloadResult = 0;
                	}
                	else if(AppClass.appDownloadResult==IO_EXCEPTION){
                	progressButton.setVisibility(View.INVISIBLE);  
                	handlerTimer1.removeCallbacks(UpdateTimer1);
                	ShowToast("Please check your internet connection..");
                	AppClass.appGotTotalSize=false;
                	AppClass.appDownloadResult = 0;
                	}
                	else if(AppClass.appDownloadResult==SOCKET_EXCEPTION){
                	progressButton.setVisibility(View.INVISIBLE);
                	 handlerTimer1.removeCallbacks(UpdateTimer1);
                	
                	 ShowToast("Please check your internet connection.");
                	AppClass.appGotTotalSize=false;
                	AppClass.appDownloadResult = 0;
                	}
                	else if(AppClass.appDownloadResult==SOCKET_TIME_OUT_EXCEPTION){
                	progressButton.setVisibility(View.INVISIBLE);
                	 handlerTimer1.removeCallbacks(UpdateTimer1);
                	 ShowToast("Please check your internet connection.");
                	AppClass.appGotTotalSize=false;
                	AppClass.appDownloadResult = 0;
                	 }    
                	else if(AppClass.appDownloadResult==EXCEPTION){
                	progressButton.setVisibility(View.INVISIBLE);
                	handlerTimer1.removeCallbacks(UpdateTimer1);
                	 ShowToast("Please check your internet connection.");
                	AppClass.appGotTotalSize=false;
                	AppClass.appDownloadResult = 0;
                	}
                	else if(AppClass.appDownloadResult==FILE_NOT_FOUND_EXCEPTION){
                	progressButton.setVisibility(View.INVISIBLE);
                	 handlerTimer1.removeCallbacks(UpdateTimer1);
                	 ShowToast("File not found.");
                	 AppClass.appGotTotalSize=false;
                	 AppClass.appDownloadResult = 0;
                	 }
                	else if(AppClass.appDownloadResult==CNNECTION_TIME_OUT_EXCEPTION){
                    	progressButton.setVisibility(View.INVISIBLE); 
                    	handlerTimer1.removeCallbacks(UpdateTimer1);
                    	AppClass.appDownloadResult = 0;
                    	AppClass.appGotTotalSize=false;
                    	ShowToast("Please check your internet connection.");
                    }
                } 
            }
        };
	    
	   
    }
	
	
	/**
	 * Shows a non-cancelable message whose single Ok button cancels it; the back key cannot
	 * dismiss it.
	 */
	public void showDialogBox(String msg){
        AlertDialog.Builder alertbox = new AlertDialog.Builder(MapPacksActivity.this);
        alertbox.setMessage(msg);
        alertbox.setCancelable(false);
        alertbox.setNeutralButton("Ok",
            new DialogInterface.OnClickListener() {
         
            public void onClick(DialogInterface arg0, int arg1) {
         
               arg0.cancel();
         
            }
        });
        alertbox.show();
    }
	
	/**
	 * Makes the billing dialogs that showDialog asks for: the store cannot be reached, or it
	 * does not support in-app billing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = createBillingDialog(this, id);
		// Ids that createBillingDialog does not know fall back to the Activity default.
		return dialog != null ? dialog : super.onCreateDialog(id);
	}
	
	/**
	 * The billing dialog for a showDialog id, or null for another id; MapPDFActivityForTablet
	 * makes the tablet packs panel's dialogs here too, which uses the same ids.
	 */
	static Dialog createBillingDialog(Context context, int id) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(context);
		if (id == DIALOG_CANNOT_CONNECT_ID) {
			alertbox.setTitle(R.string.cannot_connect_title);
			alertbox.setMessage(R.string.cannot_connect_message);
		} else if (id == DIALOG_BILLING_NOT_SUPPORTED_ID) {
			alertbox.setTitle(R.string.billing_not_supported_title);
			alertbox.setMessage(R.string.billing_not_supported_message);
		} else {
			// Null tells the caller the id is not a billing dialog.
			return null;
		}
		alertbox.setCancelable(false);
		// A null listener still dismisses the dialog when Ok is pressed.
		alertbox.setNeutralButton("Ok", null);
		return alertbox.create();
	}
	
	 /**
	  * Stores the in-app id and tier in fields before showing the dialog. The Buy handler reads
	  * globalInAppId when it is clicked, and onRestoreTransactionsResponse later reads
	  * currentPurchase. Buy sits in the negative-button slot and Cancel in the positive one.
	  */
	 public void showConfirmationDialog(String message,String inappid,int version){

	        AlertDialog.Builder alertbox = new AlertDialog.Builder(MapPacksActivity.this);
	        
	        alertbox.setTitle("Confirm Your In-App Purchase");
	        alertbox.setMessage(message);
	        globalInAppId = inappid;
	        currentPurchase = version;
	        alertbox.setCancelable(false)
	            .setNegativeButton("Buy", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    Log.d(TAG, "buying: " + mItemName + " sku: " + mSku);
	                    // A false return from requestPurchase brings up the not-supported dialog;
	                    // the confirmation dialog is cancelled in both cases.
	                    if (!mBillingService.requestPurchase(globalInAppId, "abcd")) {
	                        showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
	                    }
	                	dialog.cancel();
	                }
	        	}).setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                    dialog.cancel();
	                }
	            });
	        alertbox.show();
	    }
	
	 /**
	  * Yes starts LoadCityDetails with the fields stored here. For the PRO tier it first raises
	  * the Pro city count by one, for example from 2 to 3, before the download runs and whatever
	  * its result.
	  */
	 public void showDownloadDataConfirmationDialog(String message,String cityid,String cityName,String update){

	        AlertDialog.Builder alertbox = new AlertDialog.Builder(MapPacksActivity.this);
	        
	        alertbox.setTitle("Add Map");
	       globalCityid = cityid;
	       globalCityName = cityName;
	       globalUpdate = update;
	        
	        alertbox.setMessage(message);
	        alertbox.setCancelable(false)
	            .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                    
	                	dialog.cancel();
	                }
	            	}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	String[] params;
	                	params = new String[3];
	                	params[0] = globalCityid;
	                	params[1] = globalCityName;
	                	params[2] = globalUpdate;
	                	if(AppSettings.getCurrentVersion(ctx) == PRO){
	               		 int countryCount = AppSettings.getCityCountForPro(ctx);
	               		 AppSettings.setCityCountForPro(ctx, countryCount+1);
	                	}
	                	new LoadCityDetails().execute(params);
	                    dialog.cancel();
	                }
	            });
	        alertbox.show();
	    }
	 
	 /**
	  * Same flow as the add dialog, but the Pro city count is left unchanged; callers pass "yes",
	  * so LoadCityDetails asks for an update from the stored sync index.
	  */
	 public void showAlreadyDownloadedDataConfirmationDialog(String message,String cityid,String cityName,String update){

	        AlertDialog.Builder alertbox = new AlertDialog.Builder(MapPacksActivity.this);
	        
	        alertbox.setTitle("Update Map Pack");
	       globalCityid = cityid;
	       globalCityName = cityName;
	       globalUpdate = update;
	        
	        
	        alertbox.setMessage(message);
	        alertbox.setCancelable(false)
	            .setNegativeButton("No", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) {
	                	
	                	dialog.cancel();
	                }
	            	}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int id) {
	                	String[] params;
	                	params = new String[3];
	                	params[0] = globalCityid;
	                	params[1] = globalCityName;
	                	params[2] = globalUpdate;
	                	
	                	new LoadCityDetails().execute(params);
	                    dialog.cancel();
	                }
	            });
	        alertbox.show();
	    }
	
	/**
	 * A row tap carries its ArrayListDS as the view tag. FREE and LITE only show an upgrade
	 * message. PRO may add packs while its count is below the limit and may always update
	 * downloaded ones; for example, with limit 3 and count 3 an undownloaded pack gets the
	 * after-Pro message. UNLIMITED may add or update any pack.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.convertView:
			
			 ArrayListDS cityData=(ArrayListDS) v.getTag();
			 
			 if(AppSettings.getCurrentVersion(ctx) == FREE){
				 showDialogBox(getResources().getString(R.string.download_mack_packs));
			 }
			 else if(AppSettings.getCurrentVersion(ctx) == LITE){
				 showDialogBox(getResources().getString(R.string.download_mack_packs));
			 }
			 else if(AppSettings.getCurrentVersion(ctx) == PRO){
				 if(AppSettings.getCityCountForPro(ctx) < AppSettings.getCityLimitForPro(ctx)){
					 
					 if(cityData.isDwonloaded){
						 showAlreadyDownloadedDataConfirmationDialog("You already have this Map Pack, Do you want to check for updates ?", cityData.CityId, cityData.CityName, "yes");
						 
					 }
					 else{
					 showDownloadDataConfirmationDialog("Would you like to add the "+cityData.CityName+" Map Pack ?", cityData.CityId, cityData.CityName, "no");
					 }
				 }
				 else{
					 if(cityData.isDwonloaded){
						 showAlreadyDownloadedDataConfirmationDialog("You already have this Map Pack, Do you want to check for updates ?", cityData.CityId, cityData.CityName, "yes");
						 
					 }else{
						 showDialogBox(getResources().getString(R.string.download_mack_packs_after_Pro));
					 }
				 }
			 }
			 else if(AppSettings.getCurrentVersion(ctx) == UNLIMITED){
				 if(cityData.isDwonloaded){
					 showAlreadyDownloadedDataConfirmationDialog("You already have this Map Pack, Do you want to check for updates ?", cityData.CityId, cityData.CityName, "yes");
					 
				 }else{
					 showDownloadDataConfirmationDialog("Would you like to add the "+cityData.CityName+" Map Pack ?", cityData.CityId, cityData.CityName, "no");
				 }
				 
			 }
		break;
		case R.id.back:
			finish();
		break;
		case R.id.info:
			// InfoDialog receives the text to show under the "info" extra; each info button passes
			// its own string resource.
			Intent intent = new Intent(this, InfoDialog.class);
			intent.putExtra("info", getResources().getString(R.string.info));
			startActivity(intent);
		break;
		case R.id.info2:
			intent = new Intent(this, InfoDialog.class);
			intent.putExtra("info", getResources().getString(R.string.info2));
			startActivity(intent);
		break;
		case R.id.info3:
			intent = new Intent(this, InfoDialog.class);
			intent.putExtra("info", getResources().getString(R.string.info3));
			startActivity(intent);
		break;
		// Buy and description buttons of the same tier open the same confirmation, quoting the
		// price and passing that tier's in-app id and code.
		case R.id.buy:
			showConfirmationDialog(getResources().getString(R.string.buylitemsg)+" "+properties.getProperty("lite_version_price")+" ?", properties.getProperty("inapp_purchase_lite_id"),LITE);
			break;
		case R.id.buy2:
			showConfirmationDialog(getResources().getString(R.string.buypromsg)+" "+properties.getProperty("pro_version_price")+" ?", properties.getProperty("inapp_purchase_pro_id"),PRO);
			break;
		case R.id.buy3:
			showConfirmationDialog(getResources().getString(R.string.buyunlimitedmsg)+" "+properties.getProperty("unlimited_version_price")+" ?", properties.getProperty("inapp_purchase_unlimited_id"),UNLIMITED);
			break;
		case R.id.description:
			showConfirmationDialog(getResources().getString(R.string.buylitemsg)+" "+properties.getProperty("lite_version_price")+" ?", properties.getProperty("inapp_purchase_lite_id"),LITE);
			break;
		case R.id.description2:
			showConfirmationDialog(getResources().getString(R.string.buypromsg)+" "+properties.getProperty("pro_version_price")+" ?", properties.getProperty("inapp_purchase_pro_id"),PRO);
			break;
		case R.id.description3:
			showConfirmationDialog(getResources().getString(R.string.buyunlimitedmsg)+" "+properties.getProperty("unlimited_version_price")+" ?", properties.getProperty("inapp_purchase_unlimited_id"),UNLIMITED);
			break;
		}
	}

	
	
    /**
     * Called when this activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ResponseHandler.register(mDungeonsPurchaseObserver);
        // Reloads owned items from the purchase database on a background thread each time the
        // screen becomes visible.
        initializeOwnedItems();
    }

    /**
     * Called when this activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        ResponseHandler.unregister(mDungeonsPurchaseObserver);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the purchase database and unbinds the billing service once the activity is
        // destroyed.
        mPurchaseDatabase.close();
        mBillingService.unbind();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

	 /**
	  * Builds one list row per entry of the outer contentsArrayList, taking rows in key insertion
	  * order.
	  */
	 public class AdapterBtnTxt extends BaseAdapter {
	        Context mcontext;

	        LayoutInflater mLayoutInflater;
	        LinkedHashMap<Integer,ArrayListDS> mylist;
	        
	        public AdapterBtnTxt(Context context, LinkedHashMap<Integer,ArrayListDS> contentsArrayList) {
	            mcontext = context;
	            mLayoutInflater = LayoutInflater.from(mcontext);
	            mylist=contentsArrayList;
	        }

	        public int getCount() {
	            
	            // Counts the outer field rather than mylist, so the count follows the map that
	            // onPostExecute assigns.
	            return contentsArrayList.size();
	        }
	        
	        public Object getItem(int position) {
	            
	            // Rows hand their data to onClick through the view tag, so no item object is
	            // exposed here.
	            return null;
	        }

	        public long getItemId(int position) {
	            
	            return position ;
	        }

	        public View getView(int position, View convertView, ViewGroup parent) {
	           
	        	// A new row is inflated on every call; convertView is not reused.
	        	View view = mLayoutInflater.inflate(R.layout.map_packs_list_adapter, null);
	      
	            TextView tv = (TextView) view.findViewById(R.id.description);
	            
	            TextView btn = (TextView) view.findViewById(R.id.button);

	            ImageView iv = (ImageView) view.findViewById(R.id.imageview);
	            
	            RelativeLayout ListConvertView= (RelativeLayout) view.findViewById(R.id.convertView);
	            
	            // Converts a position to a key by building the key array in insertion order; for
	            // example, position 2 takes the third key inserted.
	            Object[] keys = contentsArrayList.keySet().toArray();
	            ArrayListDS contents =(ArrayListDS) contentsArrayList.get(keys[position]);
	            
	            // The whole row is clickable. Its id, R.id.convertView, sends the click to the
	            // matching case in onClick, and the tag supplies the city data.
	            ListConvertView.setOnClickListener(MapPacksActivity.this);
	            ListConvertView.setTag(contents);
	           
	            tv.setTypeface(AppClass.FONT,Typeface.BOLD);
	           
	            tv.setText(contents.CityName);
	           
	            // The button text is the entry's Number string.
	            btn.setText(contents.Number);
	            
	            // The image is shown only for packs already downloaded; INVISIBLE keeps its space
	            // so row layout does not shift.
	            if(contents.isDwonloaded)
	        	   iv.setVisibility(View.VISIBLE);
	            else
	        	   iv.setVisibility(View.INVISIBLE);
	            
	            view.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_plane));
	            
	            return view;
	        }
	    }

	 public class CityListValues {
	        public String cityid;
	        public String cityname;
	        public String nummaps;
	    }
	 
	 TextView headerText;
	Handler handlerTimer1;
    Runnable UpdateTimer1;
    /**
     * Null or empty messages are ignored.
     */
    public void ShowToast(String msg)
	{
		if(msg!=null&&!msg.equals(""))
		{
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}
    
    
   @Override
    public Object onRetainNonConfigurationInstance() {
    	// Hands the current map list to the activity that is recreated after a configuration
    	// change.
    	return contentsArrayList;
    }
   
    @Override
    protected void onResume() {
    	super.onResume();
    	AppClass.isOnSameScreen=true;
    	
    	if(AppClass.appIsDownloading)
	    {
	    	handlerTimer1.removeCallbacks(UpdateTimer1);
	    	handlerTimer1=new Handler();
			handlerTimer1.post(UpdateTimer1);
	    }
    	else
    		progressButton.setVisibility(View.INVISIBLE);
    	
    	 // An Unlimited tier shows its buy button as Purchased and makes it unclickable.
    	 if(AppSettings.getCurrentVersion(ctx) == UNLIMITED){
    		 Button but = (Button)(Button) findViewById(R.id.buy3);
    			but.setTypeface(AppClass.FONT,Typeface.BOLD);
    			but.setText("Purchased");
    			but.setClickable(false);
    	 }
    	
    	
		// When no download is flagged, a DownloadService instance that is still running is
		// stopped.
		if (!AppClass.appIsDownloading)
			if (isMyServiceRunning()) {
				stopService(new Intent(this, DownloadService.class));
			}
    }
    
    @Override
	protected void onPause() {
		super.onPause();
		// Cleared so that LoadCityDetails finishing in the background shows a toast instead of a
		// dialog.
		AppClass.isOnSameScreen=false;
	}
    
    /**
     * Scans every running service, with no count limit because of Integer.MAX_VALUE, and matches
     * the DownloadService class name as a literal string, so that string must follow the class if
     * it moves.
     */
    private boolean isMyServiceRunning() {
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if ("com.ixnonix.android.services.DownloadService".equals(service.service.getClassName())) {
				return true;
				}
			}
		return false;
		}
    
    
    /**
     * Receives billing callbacks and turns them into tier changes, city data refreshes and pack
     * downloads.
     */
    private class DungeonsPurchaseObserver extends PurchaseObserver {
        public DungeonsPurchaseObserver(Handler handler) {
            super(MapPacksActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            Log.i(TAG, "supported: " + supported);
            // When billing is supported it asks for a transaction restore; otherwise it shows the
            // not-supported dialog.
            if (supported) {
                restoreDatabase();
                
            } else {
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
            Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
            
            System.out.println("================"+itemId);

            // Every state change is logged, with the developer payload when there is one.
            if (developerPayload == null) {
                logProductActivity(itemId, purchaseState.toString());
            } else {
                logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
            }
            

            // Only PURCHASED goes on. The item id sets the current version only when neither that
            // tier nor a higher one is already flagged purchased; for example, a Pro item that
            // arrives while the Unlimited flag is true leaves the version unchanged.
            if (purchaseState == Consts.PurchaseState.PURCHASED) {
                mOwnedItems.add(itemId);
                
                System.out.println("================"+itemId);
                
               
                
                // Item ids are compared without regard to case against the in-app ids in the
                // properties.
                if(itemId.equalsIgnoreCase(properties.getProperty("inapp_purchase_unlimited_id"))){
                	System.out.println("================"+currentPurchase+"="+UNLIMITED+"================");
                	if(!AppSettings.getUnlimitedPurchased(ctx)){	
                		currentPurchase = UNLIMITED;
                		AppSettings.setCurrentVersion(ctx, currentPurchase);
                	}
                }
                else if(itemId.equalsIgnoreCase(properties.getProperty("inapp_purchase_pro_id"))){
                	System.out.println("================"+currentPurchase+"="+PRO+"================");
                	if(!AppSettings.getUnlimitedPurchased(ctx)){
            			if(!AppSettings.getProPurchased(ctx)){
	                		currentPurchase = PRO;
	                		AppSettings.setCurrentVersion(ctx, currentPurchase);
            			}
            		}
                }
                else if(itemId.equalsIgnoreCase(properties.getProperty("inapp_purchase_lite_id"))){
                	System.out.println("================"+currentPurchase+"="+LITE+"================");
                	if(!AppSettings.getUnlimitedPurchased(ctx)){
            			if(!AppSettings.getProPurchased(ctx)){
            				if(!AppSettings.getLitePurchased(ctx)){
		                		currentPurchase = LITE;
		                		AppSettings.setCurrentVersion(ctx, currentPurchase);
            				}
            			}
            		}
                }
                
             
                Load_syncIndex ls =new Load_syncIndex(ctx);
      			
                // The line from Load_syncIndex must be a decimal number; Long.parseLong throws
                // NumberFormatException otherwise.
                long syncIndex = Long.parseLong(ls.line);

                // Refreshes the city table only when the fetched index is newer. For example,
                // stored 5 and fetched 7 stores 7 first, then parses each RECORD element into
                // cityid, cityname and nummaps and passes the list to UpdateCityDetails; fetched 5
                // skips the refresh.
                if(AppSettings.getSyncIndex(ctx)<syncIndex){
                	AppSettings.setSyncIndex(ctx, syncIndex);
                	
                	ArrayList<ArraylistDataStructure> mylist = new ArrayList<ArraylistDataStructure>();
                	
                	XMLfunctions xmlf=new XMLfunctions(ctx);
         			String xml = xmlf.getXML();
         			Document doc = xmlf.XMLfromString(xml);
         			NodeList nodes = doc.getElementsByTagName("RECORD");
         			for ( int i = 0; i < nodes.getLength(); i++) {
         				ArraylistDataStructure map = new ArraylistDataStructure();
         				Element e = (Element) nodes.item(i);
         				map.cityid = xmlf.getValue(e, "cityid");
         				map.cityname = xmlf.getValue(e, "cityname");
         				map.nummaps = xmlf.getValue(e, "nummaps");
         				
         				mylist.add(map);
         				
         			}
         			
         			
         		      DBConnector connect=new DBConnector(ctx);
         		      connect.open();
         		      connect.UpdateCityDetails(mylist);
                }
                
                // For the current tier, if it is not yet flagged purchased, loads the current_city
                // pack. The purchased flags are set only in LoadCityDetails.onPostExecute, so this
                // branch is taken again on each PURCHASED callback until a load finishes.
                if(AppSettings.getCurrentVersion(ctx) == LITE){
                	System.out.println("Lite Purchased flag "+AppSettings.getLitePurchased(ctx));
                	if(!AppSettings.getUnlimitedPurchased(ctx)){
            			if(!AppSettings.getProPurchased(ctx)){
            				if(!AppSettings.getLitePurchased(ctx)){
		                		DBConnector connect=new DBConnector(ctx);
		                		
		                		String cityName = properties.getProperty("current_city");
		                		String[] params;
		                		params = new String[3];
		                		params[1] = cityName;
		                		params[2] = "no";
		                		connect.open(); 		
		                		String cityid = connect.getCityIdFromCityName(properties.getProperty("current_city"));
		                		connect.close();
		                		// The params follow LoadCityDetails' order: city id looked up by
		                		// name, city name, then "no" for a full download.
		                		params[0] = cityid;
		                		System.out.println("-----------------------------------loading LITE Version");
		                		new LoadCityDetails().execute(params);
                			}
            			}
            		}
                }else if(AppSettings.getCurrentVersion(ctx) == PRO){
                	System.out.println("pro Purchased flag "+AppSettings.getProPurchased(ctx));
                	if(!AppSettings.getUnlimitedPurchased(ctx)){
            			if(!AppSettings.getProPurchased(ctx)){
                		
                		DBConnector connect=new DBConnector(ctx);
                		
                		String cityName = properties.getProperty("current_city");
                		String[] params;
                		params = new String[3];
                		params[1] = cityName;
                		params[2] = "no";
                		connect.open();
                		
                		String cityid = connect.getCityIdFromCityName(properties.getProperty("current_city"));
                		connect.close();
                		params[0] = cityid;
                		System.out.println("-----------------------------------loading PRO Version");
                		
                		new LoadCityDetails().execute(params);
            			}
            		}
                }else if(AppSettings.getCurrentVersion(ctx) == UNLIMITED){
                	System.out.println("Unlimited Purchased flag "+AppSettings.getUnlimitedPurchased(ctx));
                	// Before the download, the Unlimited branch also collapses the Lite and Pro
                	// offers and marks buy3 as Purchased, the same state onCreate and onResume
                	// show for this tier.
                	if(!AppSettings.getUnlimitedPurchased(ctx)){
                		
                		((Activity) ctx).findViewById(R.id.buy).setVisibility(View.GONE);
                		((Activity) ctx).findViewById(R.id.description).setVisibility(View.GONE);
                		((Activity) ctx).findViewById(R.id.info).setVisibility(View.GONE);
                		
                		((Activity) ctx).findViewById(R.id.buy2).setVisibility(View.GONE);
                		((Activity) ctx).findViewById(R.id.description2).setVisibility(View.GONE);
                		((Activity) ctx).findViewById(R.id.info).setVisibility(View.GONE);
                		
                    	((Activity) ctx).findViewById(R.id.liteView).setVisibility(View.GONE);
              			((Activity) ctx).findViewById(R.id.proView).setVisibility(View.GONE);
              			Button but = (Button) ((Activity) ctx).findViewById(R.id.buy3);
                		but.setTypeface(AppClass.FONT,Typeface.BOLD);
                		but.setText("Purchased");
                		but.setClickable(false);
                		 Titletext.setText(ctx.getResources().getString(R.string.mappacks_unlimited_title));
                		
                		
                		DBConnector connect=new DBConnector(ctx);
                		connect.open();
                		String cityName = properties.getProperty("current_city");
                		String[] params;
                		params = new String[3];
                		params[1] = cityName;
                		params[2] = "no";
                		String cityid = connect.getCityIdFromCityName(properties.getProperty("current_city"));
                		connect.close();
                		params[0] = cityid;
                		System.out.println("-----------------------------------loading UNLIMITED Version");
                		new LoadCityDetails().execute(params);
                	}
                }
                
                
                Log.i(TAG, "************** Purchase *****************" + " "
                    + purchaseState);
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                Consts.ResponseCode responseCode) {
            Log.d(TAG, request.mProductId + ": " + responseCode);
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.i(TAG, "purchase was successfully sent to server");
                logProductActivity(request.mProductId, "sending purchase request");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                Log.i(TAG, "user canceled purchase");
                logProductActivity(request.mProductId, "dismissed purchase dialog");
            } else {
                Log.i(TAG, "purchase failed");
                logProductActivity(request.mProductId, "request purchase returned " + responseCode);
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                Consts.ResponseCode responseCode) {
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                Log.d(TAG, "completed RestoreTransactions request");
               
                if(currentPurchase == LITE){
            		
            		AppSettings.setLitePurchased(ctx, true);
            		
            	}else if(currentPurchase == PRO){
            		
            		AppSettings.setProPurchased(ctx, true);
            		
            	}else if(currentPurchase == UNLIMITED){
            		
            		AppSettings.setUnlimitedPurchased(ctx,true);
            	}
                
               
              
            } else {
                Log.d(TAG, "RestoreTransactions error: " + responseCode);
            }
        }
    }

   
  
    

    

    

    /**
     * Replaces %lang% and %region% in a string with the actual language and
     * region, respectively, of the default locale.
     */
    private String replaceLanguageAndRegion(String str) {
        // For example, "%lang%-%region%" with a default locale of en_US becomes "en-us"; strings
        // without either token come back unchanged.
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale loc = Locale.getDefault();
            str = str.replace("%lang%", loc.getLanguage().toLowerCase());
            str = str.replace("%region%", loc.getCountry().toLowerCase());
        }
        return str;
    }

    /**
     * Sends a RESTORE_TRANSACTIONS request to get the list of purchased items
     * for this user.
     */
    private void restoreDatabase() {
        getPreferences(MODE_PRIVATE);
        mBillingService.restoreTransactions();
    }

    private void prependLogEntry(CharSequence cs) {
        SpannableStringBuilder contents = new SpannableStringBuilder(cs);
        contents.append('\n');
    }

    /**
     * Puts the product id in bold through Html.fromHtml, then appends the activity text and passes
     * the result to prependLogEntry.
     */
    private void logProductActivity(String product, String activity) {
        SpannableStringBuilder contents = new SpannableStringBuilder();
        contents.append(Html.fromHtml("<b>" + product + "</b>: "));
        contents.append(activity);
        prependLogEntry(contents);
    }

    
    
    /**
     * Collects the owned items from the PurchaseDatabase on a background thread.
     */
    private void initializeOwnedItems() {
        new Thread(new Runnable() {
            public void run() {
                doInitializeOwnedItems();
            }
        }).start();
    }

    /**
     * Reads all purchased items from the PurchaseDatabase and adds them to the
     * set of owned items on the UI thread.
     */
    private void doInitializeOwnedItems() {
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        // A null cursor leaves mOwnedItems as it is.
        if (cursor == null) {
            return;
        }

        final Set<String> ownedItems = new HashSet<String>();
        try {
            // Product ids come from the "_id" column, and getColumnIndexOrThrow throws if it is
            // absent; the finally block closes the cursor either way.
            int productIdCol = cursor.getColumnIndexOrThrow("_id");
            while (cursor.moveToNext()) {
                String productId = cursor.getString(productIdCol);
                ownedItems.add(productId);
            }
        } finally {
            cursor.close();
        }

        // The ids are collected off the UI thread and merged into mOwnedItems through mHandler.
        mHandler.post(new Runnable() {
            public void run() {
                mOwnedItems.addAll(ownedItems);
            }
        });
    }

	public void onNothingSelected(AdapterView<?> arg0) {
		
	}
	
	
	 /**
	  * Downloads or updates one city pack. It takes args of city id, city name and an update flag,
	  * where "no" means a full download and anything else means an update from the stored sync
	  * index. It shows a blocking progress dialog meanwhile, then marks the current tier purchased
	  * and reloads the list.
	  */
	 class LoadCityDetails extends AsyncTask<String, Void, Boolean> {
    	   
    	/**
    	 * Field initializers run when the task is constructed, which in every shown caller is on
    	 * the UI thread.
    	 */
    	ProgressDialog dialog =  new ProgressDialog(ctx);
    	   DBConnector connect = new DBConnector(MapPacksActivity.this); 
    	   ResponseParser resp = new ResponseParser(ctx);
    	   int cityid;
    	   String cityname;
    	   /**
    	    * Set by getResponseFromApiService; onPostExecute treats 0 as failure and any other
    	    * value as success.
    	    */
    	   int serviceResponce = 0 ;
    	   String msg;
    	   String update;
    	   protected void onPreExecute() {
    		   dialog.setMessage("Loading...");
    		   dialog.setCancelable(false);
    		   dialog.show();
    	    }

    	    protected Boolean doInBackground(final String... args) {
    	    	  // args[0] must be a decimal integer string; a null or non-numeric city id makes
    	    	  // parseInt throw.
    	    	  cityid = Integer.parseInt(args[0]);
    	    	  cityname = args[1];
    	    	  update = args[2];
    	    	  if(update.equalsIgnoreCase("no")){
    	    		  // A full request passes true with sync index 0; an update reads the city's
    	    		  // stored sync index first and passes false with that index.
    	    		  serviceResponce = resp.getResponseFromApiService(cityid, true, 0L, cityname);
  				    }else{
  				      connect.open();
  				      long syncIndex = connect.fetchSyncIndex(cityid);
  				      connect.close();
  				     serviceResponce = resp.getResponseFromApiService(cityid, false, syncIndex, cityname);
  				    }
      	
    	       // The Boolean result is not used; onPostExecute reads serviceResponce instead.
    	       return null;
    	    }

    	    protected void onPostExecute(Boolean result) {
  			 // Dismisses the progress dialog before any result message appears.
  			 dialog.cancel();
  			 
  			
  			 connect.open(); 
  			 connect.fetchSyncIndex(cityid);
  			 connect.close();
  			 
  			// Failure and success each give a dialog while the screen is showing and a toast when
  			// it is not; only success sets purchasedMapPack here.
  			if(serviceResponce == 0){
  				 if(AppClass.isOnSameScreen){
  					
  		        	 showDialogBox("This Map Pack cannot be added to your app");
  				 }else{
  					 ShowToast("This Map Pack cannot be added to your app");
  					 
  					 AppClass.isOnSameScreen=false;
  				 }
  				 
  			 }else{
  				 AppClass.purchasedMapPack = true;
  				
  				 if(AppClass.isOnSameScreen){
  					 
  		        	 showDialogBox("This Map Pack has now been added to your app");
  				 }else{
  					 
  					 ShowToast("This Map Pack has now been added to your app");
  					 
  					AppClass.isOnSameScreen=false;
  				 }
  			 }
  			 
           // This part runs whatever serviceResponce was. The current tier collapses its offers,
           // updates the title and sets its purchased flag; for example, a PRO tier sets the Pro
           // flag even after a response of 0.
           if(AppSettings.getCurrentVersion(ctx) == LITE){
             		AppClass.purchasedMapPack = true;
             		((Activity) ctx).findViewById(R.id.liteView).setVisibility(View.GONE);
             		Titletext.setText(ctx.getResources().getString(R.string.mappacks_lite_title));
             		AppSettings.setLitePurchased(ctx,true);
             		
             }else if(AppSettings.getCurrentVersion(ctx) == PRO){
            	 
             	    AppClass.purchasedMapPack = true;
              		((Activity) ctx).findViewById(R.id.liteView).setVisibility(View.GONE);
              		((Activity) ctx).findViewById(R.id.proView).setVisibility(View.GONE);
              		Titletext.setText(ctx.getResources().getString(R.string.mappacks_pro_title));
              		AppSettings.setProPurchased(ctx, true);
              		
              }else if(AppSettings.getCurrentVersion(ctx) == UNLIMITED){
            	 
            	  	AppClass.purchasedMapPack = true;
              		((Activity) ctx).findViewById(R.id.liteView).setVisibility(View.GONE);
              		((Activity) ctx).findViewById(R.id.proView).setVisibility(View.GONE);
              		Titletext.setText(ctx.getResources().getString(R.string.mappacks_unlimited_title));
              		
              		Button but = (Button) ((Activity) ctx).findViewById(R.id.buy3);
              		but.setText("Purchased");
              		but.setClickable(false);
              		
              	
              		
              		 AppSettings.setUnlimitedPurchased(ctx, true);
              		
              }
  			  // Reassigns the field the adapter reads, so notifyDataSetChanged shows the new
  			  // downloaded marks. The local connect hides the task's own connect field.
  			  contentsArrayList =new LinkedHashMap<Integer, ArrayListDS>();
  		      DBConnector connect=new DBConnector(MapPacksActivity.this);
  		      contentsArrayList = connect.retrive_MapPacksList(ctx);
  			  adapter.notifyDataSetChanged();
           
           
    	    	
  			 
  			 
  		}
    	}
    	

    
    
    
}
