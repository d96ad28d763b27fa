/*
 * Shows a downloaded multi-page map as tiles in a TiledScrollView on a tablet layout, with one
 * page at a time and with side panels for the map list and the map packs. A single tap either
 * hides and shows the top and bottom bars or closes any open side panel, and the previous and next
 * buttons read each page's size from the database and point the view at that page's tile folder. A
 * Runnable posted on handlerTimer1 polls the download fields kept on the application object. When
 * the download ends it reports the result in a dialog while the activity is resumed, and in a
 * toast otherwise. Ads are loaded only when AppSettings reports the FREE version.
 */
package com.ixnonix.android.mappacks;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.ixnonix.android.services.DownloadService;
import com.ixnonix.android.tiledscrollview.OnTapListener;
import com.ixnonix.android.tiledscrollview.TiledScrollView;
import com.ixnonix.android.transportmapbangkok.AppSettings;
import com.ixnonix.android.transportmapbangkok.DBConnector;
import com.ixnonix.android.transportmapbangkok.DownloadManager;
import com.ixnonix.android.transportmapbangkok.LondonApplication;
import com.ixnonix.android.transportmapbangkok.R;

import java.util.Properties;

/**
 * Handles clicks for the page, rotate and no-ads buttons itself, and gets the ad view's callbacks
 * through AdListener.
 */
public class MapPDFActivityForTablet extends Activity implements View.OnClickListener, AdListener{

	Context ctx;
	LinearLayout mapListLayout;
	LinearLayout mapPackLayput;
	RelativeLayout topbar,bottombar;
	private TiledScrollView tsv;
	/**
	 * Page count read from the database in changeMap and used as the upper bound for the next
	 * button.
	 */
	public int TotalPages=0;
	/**
	 * Zero-based index of the page on screen; the label shows it plus one, and it also names the
	 * "page<n>" tile folder.
	 */
	public int pageChangeCount=0;
	/**
	 * True while the bars are hidden, so the next plain tap shows them again.
	 */
	boolean onSingleTap=false;
	Properties properties;
	int progress=0;
	int currentPage=0;
	int totalPages=0;
	String CurrentDownload="";
	/**
	 * Set in onResume and cleared in onPause; the poller uses it to choose a dialog or a toast.
	 */
	boolean isOnScreen=false;
	/**
	 * Compared with AppSettings.getCurrentVersion to decide whether ads are shown.
	 */
	private static int FREE=-1;
	private static int LITE=0;
	private static int PRO=1;
	private static int UNLIMITED=2;
	/**
	 * Compared with AppClass.appDownloadResult; the poller resets that field to 0 after reporting,
	 * so 0 means no pending result.
	 */
	private static int SUCCESSFULLY_DOWNLOADED=1;
	private static int UNKNOWN_HOST_EXCEPTION=2;
	private static int SOCKET_EXCEPTION=3;
	private static int MALFORMED_URL_EXCEPTION=4;
	private static int IO_EXCEPTION=5;
	private static int EXCEPTION=6;
	private static int FILE_NOT_FOUND_EXCEPTION=7;
	private static int CNNECTION_TIME_OUT_EXCEPTION=8;
	private static int SOCKET_TIME_OUT_EXCEPTION=9;
	private static int NOT_PDF_FILE=10;
	TextView progressButton;
	/**
	 * Map name without ".pdf"; it is both the database key for page sizes and the tile folder
	 * name.
	 */
	String intentFolderName;
	String cityName;
	DownloadManager dm;
	LondonApplication AppClass;

	/**
	 * Binds the views, reads the current map name and city from the app properties, wires the tap
	 * and click handlers, and builds the download poller without starting it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_layout_tablet);	
		AppClass = (LondonApplication)getApplicationContext();
		ctx=this;
		tsv= (TiledScrollView) findViewById(R.id.scrollView);
		topbar=(RelativeLayout) findViewById(R.id.topbar);
		bottombar=(RelativeLayout) findViewById(R.id.bottombar);
		properties=AppSettings.getProperties(ctx);
		progressButton=(TextView) findViewById(R.id.progressbutton);
		// The ".pdf" suffix is stripped so the name matches the key that changeMap and the page
		// buttons pass to fetchpdfvalues.
		intentFolderName=AppClass.extractPdfName(properties.getProperty("default_map_url")).replace(".pdf", "");
		cityName=properties.getProperty("current_city");		
		// Kept hidden until the ad state is known; changeMap, onReceiveAd and onResume decide when
		// it shows.
		findViewById(R.id.Map_no_adds).setVisibility(View.GONE);
		
		mapListLayout					=(LinearLayout)findViewById(R.id.ll_map_list_fragment);
		mapPackLayput					=(LinearLayout)findViewById(R.id.ll_map_pack_fragment);		
	
		// Starts the view at a zero page size, as onDestroy does; changeMap later passes the real
		// size.
		tsv.cleanupOldTiles(0,0);
		tsv.setBackgroundDrawable( getResources().getDrawable(R.drawable.bg));
		// Must exist before startHandler or onResume posts the poller.
		handlerTimer1=new Handler();	
		tsv.setOnTapListener(new OnTapListener() {

			@Override
			public void OnSingleTap() {
				// With no side panel open, a tap hides both bars. With a panel open, it only
				// closes the panels and leaves onSingleTap unchanged, so panels close before the
				// bars hide.
				if(!onSingleTap){
					FragmentManager fm=getFragmentManager();
					
					if(fm.findFragmentByTag("leftFragment")==null && 
							fm.findFragmentByTag("rightFragment")==null){

					// The animation is attached before the visibility change so it runs on that
					// change; its end listener then sets the bar to GONE.
					setLayoutAnim_slidetopfromdown(topbar, ctx);
					findViewById(R.id.topbar).setVisibility(View.INVISIBLE);	

					// bottombar hide
					setLayoutAnim_slidedfromtop(bottombar, ctx);
					findViewById(R.id.bottombar).setVisibility(View.INVISIBLE);					
					
					onSingleTap=true;
					
					}else{
						if(fm.findFragmentByTag("rightFragment")!=null){
							fm.beginTransaction().remove(fm.findFragmentByTag("rightFragment")).commit();
							mapPackLayput.setVisibility(View.GONE);
						}
						if(fm.findFragmentByTag("leftFragment")!=null){
							fm.beginTransaction().remove(fm.findFragmentByTag("leftFragment")).commit();
							mapListLayout.setVisibility(View.GONE);
						}
					}
				}else{

					setLayoutAnim_slidedownfromtop(topbar, ctx);
					findViewById(R.id.topbar).setVisibility(View.VISIBLE);	

					// bottombar show
					setLayoutAnim_slidetfromdown(bottombar, ctx);
					findViewById(R.id.bottombar).setVisibility(View.VISIBLE);					
					
					onSingleTap=false;

				}

				// Re-enabled after every tap, whichever branch ran.
				findViewById(R.id.maplistbutton).setClickable(true);
				findViewById(R.id.mapmapsbutton).setClickable(true);

				// Free users get a fresh ad request on each tap.
				if(AppSettings.getCurrentVersion(ctx)==FREE){
					AdView ad=(AdView) MapPDFActivityForTablet.this.findViewById(R.id.ad2);
					AdRequest re=new AdRequest();
					re.setTesting(true);
					ad.loadAd(re);
					ad.setAdListener(MapPDFActivityForTablet.this);
				}
			}

			@Override
			public void OnDoubleTap() {
				// Double taps are passed straight to the view's own handling.
				tsv.OnDoubleTap();		
			}
		});

		findViewById(R.id.previous).setOnClickListener(this);
		findViewById(R.id.next).setOnClickListener(this);
		findViewById(R.id.rotate).setOnClickListener(this);
		findViewById(R.id.Map_no_adds).setOnClickListener(this);
		findViewById(R.id.mapmapsbutton).setOnClickListener(this);
		findViewById(R.id.maplistbutton).setOnClickListener(this);

		// These replace the listeners set just above for the same two buttons, so those clicks go
		// to the panel logic and not to onClick.
		addShowHideListener(R.id.mapmapsbutton,R.id.maplistbutton);
		addShowHideListener(R.id.maplistbutton,R.id.mapmapsbutton);
		
		// Polls the shared download state and reports the result once it is done
		UpdateTimer1= new Runnable() {

			@Override
			public void run() {

				// appFlag 0 is the download phase: "Downloading..." until appGotTotalSize is true,
				// then the percentage. Above 0 it shows page processing progress, and a negative
				// value changes no text.
				if(AppClass.appFlag==0){
					progressButton.setVisibility(View.VISIBLE);
					if(!AppClass.appGotTotalSize){
					progressButton.setText("Downloading...");
					}else{
					progressButton.setText("Downloading ("+AppClass.appDownLoadProgress+"%)");	
					}

				}else if(AppClass.appFlag>0){
					progressButton.setVisibility(View.VISIBLE);
					progressButton.setText("Processing "+AppClass.appCurrentPage+" of "+AppClass.appTotalPages+"("+AppClass.appProgress+"%)");
				}

				// While downloading, the Runnable re-posts itself with no delay, so it runs again
				// as soon as the main thread's queue reaches it.
				if(AppClass.appIsDownloading==true){
					progressButton.setVisibility(View.VISIBLE);
					handlerTimer1.post(this);
				}else if(AppClass.appDownloadResult==NOT_PDF_FILE){
					if(isOnScreen){
						progressButton.setVisibility(View.INVISIBLE);
						showErrorDialog("Only PDF documents are supported." ,"Map can not downloaded.","Ok");
					}else{
						ShowToast("Only PDF documents are supported.");
					}
					AppClass.appDownloadResult=0;
					AppClass.appGotTotalSize=false;
					progressButton.setVisibility(View.INVISIBLE);
					handlerTimer1.removeCallbacks(UpdateTimer1);
				}else if(AppClass.appDownloadResult==SUCCESSFULLY_DOWNLOADED){
					if(isOnScreen){
						progressButton.setText("");
						progressButton.setVisibility(View.INVISIBLE);
						showDownloadCompleteDialog("Map downloaded successfully.", "Successfully Downloaded");
					}else{
						ShowToast("Map downloaded successfully.");
					}
					handlerTimer1.removeCallbacks(UpdateTimer1);
					AppClass.appDownloadResult=0;
					AppClass.appGotTotalSize=false;

				}else if(AppClass.appDownloadResult==UNKNOWN_HOST_EXCEPTION){

					if(isOnScreen){
						progressButton.setVisibility(View.INVISIBLE);
						showErrorDialog("Please check your network connection." ,"Error while downloading","Ok");
					}else{
						ShowToast("Please check your network connection.");
					}
					handlerTimer1.removeCallbacks(UpdateTimer1);
					AppClass.appDownloadResult=0;
					AppClass.appGotTotalSize=false;

				}else if(AppClass.appDownloadResult==MALFORMED_URL_EXCEPTION){

					if(isOnScreen){
						progressButton.setVisibility(View.INVISIBLE);
						showErrorDialog("Please check URL" ,"Check URL","Ok");
					}else{
						ShowToast("Please check URL.");
					}
					AppClass.appDownloadResult=0;
					handlerTimer1.removeCallbacks(UpdateTimer1);
					AppClass.appGotTotalSize=false;

				}else if(AppClass.appDownloadResult==IO_EXCEPTION){

					if(isOnScreen){
						progressButton.setVisibility(View.INVISIBLE);
						showErrorDialog("Please check SD card space available" ,"Error while downloading","Ok");
					}else{
						ShowToast("Please check SD card space available.");
					}
					handlerTimer1.removeCallbacks(UpdateTimer1);
					AppClass.appGotTotalSize=false;
					AppClass.appDownloadResult=0;
				}else if(AppClass.appDownloadResult==SOCKET_EXCEPTION){

					if(isOnScreen){
						progressButton.setVisibility(View.INVISIBLE);
						showErrorDialog("Please check your internet connection." ,"Error while downloading","Ok");
					}else{
						ShowToast("Please check your internet connection.");
					}
					handlerTimer1.removeCallbacks(UpdateTimer1);
					AppClass.appDownloadResult=0;
					AppClass.appGotTotalSize=false;
				}else if(AppClass.appDownloadResult==SOCKET_TIME_OUT_EXCEPTION){

					if(isOnScreen){
						progressButton.setVisibility(View.INVISIBLE);
						showErrorDialog("Please check your internet connection." ,"Error while downloading","Ok");
					}else{
						ShowToast("Please check your internet connection.");
					}
					handlerTimer1.removeCallbacks(UpdateTimer1);
					AppClass.appGotTotalSize=false;
					AppClass.appDownloadResult=0;
				}else if(AppClass.appDownloadResult==EXCEPTION){

					if(isOnScreen){
						progressButton.setVisibility(View.INVISIBLE);
						showErrorDialog("Please check your internet connection" ,"Error while downloading","Ok");
					}else{
						ShowToast("Please check your internet connection.");
					}
					AppClass.appGotTotalSize=false;
					handlerTimer1.removeCallbacks(UpdateTimer1);
					AppClass.appDownloadResult=0;
				}else if(AppClass.appDownloadResult==FILE_NOT_FOUND_EXCEPTION){

					if(isOnScreen){	
						progressButton.setVisibility(View.INVISIBLE);
						showErrorDialog("The file could not be downloaded. Check that the URL is vald." ,"File not found.","Ok");
					}else{
						ShowToast("File not found.");
					}
					AppClass.appGotTotalSize=false;
					handlerTimer1.removeCallbacks(UpdateTimer1);
					AppClass.appDownloadResult=0;
				}else if(AppClass.appDownloadResult==CNNECTION_TIME_OUT_EXCEPTION){

					if(isOnScreen){
						progressButton.setVisibility(View.INVISIBLE);
						showErrorDialog("Please check your internet connection." ,"Error while downloading","Ok");
					}else{
						ShowToast("Please check your internet connection.");
					}
					handlerTimer1.removeCallbacks(UpdateTimer1);
					AppClass.appDownloadResult=0;
					AppClass.appGotTotalSize=false;
				}
			}
		};

	}

	/**
	 * Later results then come as toasts, since no dialog should be built while the activity is
	 * paused.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		isOnScreen=false;	
	}

	/**
	 * Starts the poll loop; it needs the handler and Runnable made in onCreate.
	 */
	void startHandler(){

		handlerTimer1.post(UpdateTimer1); 

	}
	Handler handlerTimer1;
	Runnable UpdateTimer1;


	/**
	 * Null or empty messages are skipped so no blank toast appears.
	 */
	public void ShowToast(String message){
		if(message!=null && !message.equals("")){
			Toast.makeText(ctx, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Not cancelable, so only the button closes it, and the button also hides the progress label.
	 */
	public void showErrorDialog(String msg,String title,String buttontext){

		AlertDialog.Builder altbx = new AlertDialog.Builder(ctx);  
		altbx.setTitle(title); 
		altbx.setMessage(msg); 
		altbx.setCancelable(false); 
		altbx.setNeutralButton(buttontext, new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) { 
				progressButton.setVisibility(View.GONE);
				dialog.cancel(); 
			} 
		}); 

		altbx.show();  
	}

	/**
	 * Ok loads the map whose URL and city AppSettings saved for the finished download, then hides
	 * the progress label.
	 */
	public void showDownloadCompleteDialog(String msg,String title){

		AlertDialog.Builder altbx = new AlertDialog.Builder(ctx);  
		altbx.setTitle(title); 
		altbx.setMessage(msg); 
		altbx.setCancelable(false); 
		altbx.setNeutralButton("Ok", new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialog, int which) {
				changeMap(AppSettings.getDownloadFileURL(ctx), AppSettings.getDownloadFileCity(ctx));
				(findViewById(R.id.progressbutton)).setVisibility(View.GONE); 
				dialog.cancel(); 
			}
		}); 
		altbx.show();  
	}

	/**
	 * Makes the billing dialogs that the map packs fragment shows: the store cannot be reached,
	 * or it does not support in-app billing.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = MapPacksActivity.createBillingDialog(this, id);
		// A null result means the id is not a billing dialog, so the platform default handles it.
		return dialog != null ? dialog : super.onCreateDialog(id);
	}


	/**
	 * Switches the view to a new map and resets it to page 0. It closes the list panel, reads page
	 * 0's size and the page count from the database, and points the view at the tile folder
	 * AppFolderPath + cityName + "/" + name + "/page0/". For a path ending in "metro.pdf", name is
	 * "metro".
	 */
	public void changeMap(String defaultMapPath, String city){
		FragmentManager fm=getFragmentManager();
		if(fm.findFragmentByTag("leftFragment")!=null){
			fm.beginTransaction().remove(fm.findFragmentByTag("leftFragment")).commit();
			mapListLayout.setVisibility(View.GONE);
		}
		tsv.setBackgroundDrawable( getResources().getDrawable(R.drawable.white_bg));
		int height=0,width=0;
		// The page changing flag stays false while the path and size are updated, and is set true
		// only after pageChange.
		tsv.doubleTap=true;
		tsv.setpageChangingFlag(false);
		DBConnector connect=new DBConnector(this);
		connect.open();

		Cursor c = connect.fetchpdfvalues(AppClass.extractPdfName(defaultMapPath).replace(".pdf", ""), 0);
		if(c!=null){
			// If several rows match, the last one wins. If none match, height and width stay 0 and
			// TotalPages keeps its old value.
			while( c.moveToNext()){

				height =c.getInt(c.getColumnIndex("height"));
				width =c.getInt(c.getColumnIndex("width"));
				TotalPages=c.getInt(c.getColumnIndex("totalpages"));

			}
			c.close();
		}	
		pageChangeCount=0;
		connect.close();
		tsv.cleanupOldTiles(height, width);		
		intentFolderName=AppClass.extractPdfName(defaultMapPath).replace(".pdf", "");
		// Replaces the city used by the page buttons, so later page changes read tiles from this
		// map's folder.
		cityName=AppClass.extractPdfName(city);
		String filename = AppClass.AppFolderPath+cityName+"/"+intentFolderName+"/"+"page"+""+0+"/";
		tsv.setPageChangePath(filename);
		tsv.pageChange(height,width);
		tsv.setpageChangingFlag(true);
		TextView tv=(TextView)findViewById(R.id.textview);
		// The previous button is hidden on page 1 either way; the next button shows only when
		// there is a second page.
		if(TotalPages>1){
			tv.setText("Page "+(1)+ " of "+TotalPages);	
			(findViewById(R.id.next)).setVisibility(View.VISIBLE);
			(findViewById(R.id.previous)).setVisibility(View.INVISIBLE);
		}else{
			tv.setText("Page "+(1)+ " of "+TotalPages);
			(findViewById(R.id.next)).setVisibility(View.INVISIBLE);
			(findViewById(R.id.previous)).setVisibility(View.INVISIBLE);
		}
		connect.close();
		
		(findViewById(R.id.bottombar)).setVisibility(View.VISIBLE);
		(findViewById(R.id.rotate)).setVisibility(View.VISIBLE);
		
		// Free users get the ad and the no-ads button back, since opening a panel hides them.
		if(AppSettings.getCurrentVersion(this)==FREE){
			(findViewById(R.id.Map_no_adds)).setVisibility(View.VISIBLE);
			(findViewById(R.id.ad2)).setVisibility(View.VISIBLE);
			AdView ad=(AdView)findViewById(R.id.ad2);
			AdRequest re=new AdRequest();
			re.setTesting(true);
			ad.loadAd(re);
			ad.setAdListener(this);
		}else{
			(findViewById(R.id.Map_no_adds)).setVisibility(View.GONE);
			(findViewById(R.id.ad2)).setVisibility(View.GONE);
		}

	}

	/**
	 * Slides the panel in from one of its own heights above into place over 50 ms.
	 */
	public static void setLayoutAnim_slidedownfromtop(final View panel, Context ctx) {
		AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
		Animation animation = new TranslateAnimation( 
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f
				);
		animation.setDuration(50);
		panel.setAnimation(animation); 
	}

	/**
	 * Slides the panel up by its own height over 50 ms, then sets it to GONE when the animation
	 * ends.
	 */
	public static void setLayoutAnim_slidetopfromdown(final View panel, Context ctx) {
		AlphaAnimation alpha = new AlphaAnimation(0.0F, 1.0F);
		Animation animation = new TranslateAnimation( 
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f
				);
		animation.setDuration(50);
		panel.setAnimation(animation); 
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				panel.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
	}

	/**
	 * No movement: the panel stays put for 50 ms, then the end listener sets it to GONE.
	 */
	public static void setLayoutAnim_slidedfromtop(final View panel, Context ctx) {
		AlphaAnimation alpha = new AlphaAnimation(0.0F, 0.0F);
		Animation animation = new TranslateAnimation( 
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f
				);
		animation.setDuration(50);
		panel.setAnimation(animation); 
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				panel.setVisibility(View.GONE);
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationStart(Animation animation) {
			}
		});
	}

	/**
	 * Slides the panel in from one of its own heights below into place over 50 ms.
	 */
	public static void setLayoutAnim_slidetfromdown(final View panel, Context ctx) {
		AlphaAnimation alpha = new AlphaAnimation(0.0F, 0.0F);
		Animation animation = new TranslateAnimation( 
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f
				);
		animation.setDuration(50);
		panel.setAnimation(animation); 
	}


	/**
	 * Puts a click listener on the button given as buttonid_show; the switch on the clicked id
	 * decides which panel to open. The "leftFragment" and "rightFragment" tags are the same ones
	 * the tap handler, changeMap and onClick use to find the panels.
	 */
	void addShowHideListener(int buttonid_show, int buttonid_hide) {
		// Captured by the listener, which uses it on later clicks.
		FragmentManager fm=getFragmentManager();
		Button show = (Button) findViewById(buttonid_show);
		show.setOnClickListener(new View.OnClickListener(){ 

			@Override 
			public void onClick(View arg0) {
				MapListActivityForTablet leftFrag;
				MapPacksActivityForTablet rightFrag;

				switch (arg0.getId()) {
				// Opens the list panel if it is absent, hides the ads and closes the packs panel,
				// so only one side panel is open at a time. If the list is already open, the click
				// only closes the packs panel.
				case R.id.mapmapsbutton:
					
					leftFrag=(MapListActivityForTablet)fm.findFragmentByTag("leftFragment");

					if(leftFrag==null){

						Fragment ListMaps= new MapListActivityForTablet(); 
						fm.beginTransaction().add(R.id.ll_map_list_fragment, ListMaps, "leftFragment").commit();
						mapListLayout.setVisibility(View.VISIBLE);
						findViewById(R.id.Map_no_adds).setVisibility(View.GONE);
						findViewById(R.id.ad2).setVisibility(View.GONE);
						
						if(fm.findFragmentByTag("rightFragment")!=null){
							fm.beginTransaction().remove(fm.findFragmentByTag("rightFragment")).commit();
							mapPackLayput.setVisibility(View.GONE);
						}
						
					}else{
						if(fm.findFragmentByTag("rightFragment")!=null){
							fm.beginTransaction().remove(fm.findFragmentByTag("rightFragment")).commit();
							mapPackLayput.setVisibility(View.GONE);
						}	
					}

					break;

				// The mirror case: it opens the packs panel on the right and closes the list
				// panel.
				case R.id.maplistbutton:
					
					rightFrag=(MapPacksActivityForTablet)fm.findFragmentByTag("rightFragment");

					if(rightFrag==null){

						Fragment listPks= new MapPacksActivityForTablet(); 
						fm.beginTransaction().add(R.id.ll_map_pack_fragment, listPks, "rightFragment").commit();
						mapPackLayput.setVisibility(View.VISIBLE);
						findViewById(R.id.Map_no_adds).setVisibility(View.GONE);
						findViewById(R.id.ad2).setVisibility(View.GONE);
						
						if(fm.findFragmentByTag("leftFragment")!=null){
							fm.beginTransaction().remove(fm.findFragmentByTag("leftFragment")).commit();
							mapListLayout.setVisibility(View.GONE);
						}

					}else{
						if(fm.findFragmentByTag("leftFragment")!=null){
						fm.beginTransaction().remove(fm.findFragmentByTag("leftFragment")).commit();
						mapListLayout.setVisibility(View.GONE);
						}
					}				
					
					break;

				default:
					break;
				}

			} }); 
	}

	/**
	 * Stops the poller so it does not post again or touch views after the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		handlerTimer1.removeCallbacks(UpdateTimer1);
		tsv.cleanupOldTiles(0,0);
	}
	/**
	 * Page changes and rotation are ignored while tiles are still loading, so a new page never
	 * starts over a half-loaded one.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.previous:
			if(false==tsv.isTilesLoading()){	
				tsv.doubleTap=true;
				TextView tv=(TextView)findViewById(R.id.textview);
				// For example, with TotalPages 3 and pageChangeCount 1, the count drops to 0, the
				// label reads "Page 1 of 3" and previous hides. At 0, the page is reloaded
				// unchanged.
				if(pageChangeCount>=1){
					pageChangeCount--;
					tv.setText("Page "+(pageChangeCount+1)+ " of "+TotalPages);
					if(pageChangeCount==0){
						(findViewById(R.id.previous)).setVisibility(View.INVISIBLE);
						(findViewById(R.id.next)).setVisibility(View.VISIBLE);
					}else{
						(findViewById(R.id.previous)).setVisibility(View.VISIBLE);
						(findViewById(R.id.next)).setVisibility(View.VISIBLE);
					}
				}else{
					(findViewById(R.id.previous)).setVisibility(View.INVISIBLE);
					(findViewById(R.id.next)).setVisibility(View.VISIBLE);
				}
				tsv.setpageChangingFlag(false);
				int height=0,width=0;
				DBConnector connect=new DBConnector(this);
				connect.open();			

				// Page size comes from the database row for this page, and stays 0 by 0 when no
				// row matches.
				Cursor c = connect.fetchpdfvalues(intentFolderName,pageChangeCount);
				if(c!=null){
					while( c.moveToNext()){
						height =c.getInt(c.getColumnIndex("height"));
						width =c.getInt(c.getColumnIndex("width"));
					}
					c.close();
				}

				// The tile folder for a page is AppFolderPath + cityName + "/" + intentFolderName
				// + "/page<n>/", with the same zero-based n.
				String filename = AppClass.AppFolderPath+cityName+"/"+intentFolderName+"/"+"page"+""+pageChangeCount+"/";
				tsv.setPageChangePath(filename);
				tsv.pageChange(height,width);
				tsv.setpageChangingFlag(true);

				connect.close();
			}
			break;
		case R.id.next:
			if(false==tsv.isTilesLoading()){
				tsv.doubleTap=true;
				TextView tv=(TextView)findViewById(R.id.textview);

				// For example, with TotalPages 3 and pageChangeCount 1, the count becomes 2, the
				// label reads "Page 3 of 3", and next hides because 3 equals 2 plus 1.
				if(TotalPages>pageChangeCount){
					pageChangeCount++;
					tv.setText("Page "+(pageChangeCount+1)+ " of "+TotalPages);

					if(TotalPages==(pageChangeCount+1)){
						(findViewById(R.id.next)).setVisibility(View.INVISIBLE);
						(findViewById(R.id.previous)).setVisibility(View.VISIBLE);
					}else{
						(findViewById(R.id.next)).setVisibility(View.VISIBLE);
						(findViewById(R.id.previous)).setVisibility(View.VISIBLE);
					}
				}else{
					(findViewById(R.id.next)).setVisibility(View.INVISIBLE);
					(findViewById(R.id.previous)).setVisibility(View.VISIBLE);
				}
				tsv.setpageChangingFlag(false);
				int height=0,width=0;

				DBConnector connect=new DBConnector(this);
				connect.open();		

				Cursor c = connect.fetchpdfvalues(intentFolderName,pageChangeCount);
				if(c!=null){
					while( c.moveToNext()){
						height =c.getInt(c.getColumnIndex("height"));
						width =c.getInt(c.getColumnIndex("width"));
					}
					c.close();
				}

				String filename = AppClass.AppFolderPath+cityName+"/"+intentFolderName+"/"+"page"+""+pageChangeCount+"/";
				tsv.setPageChangePath(filename);
				tsv.pageChange(height,width);
				tsv.setpageChangingFlag(true);
				connect.close();

			}
			break;
		case R.id.add:
			finish();
			break;
		// Rotation is also blocked while tiles load.
		case R.id.rotate:
			if(false==tsv.isTilesLoading()){	
				tsv.rotatePage();
			}
			break;
		// Opens the packs panel the same way as the packs button, closing the list panel if it is
		// open.
		case R.id.Map_no_adds:
			FragmentManager fm=getFragmentManager();
			MapPacksActivityForTablet rightFrag=(MapPacksActivityForTablet)fm.findFragmentByTag("rightFragment");
				
				if(rightFrag==null){

					Fragment listPks= new MapPacksActivityForTablet(); 
					fm.beginTransaction().add(R.id.ll_map_pack_fragment, listPks, "rightFragment").commit();
					mapPackLayput.setVisibility(View.VISIBLE);
					findViewById(R.id.Map_no_adds).setVisibility(View.GONE);
					findViewById(R.id.ad2).setVisibility(View.GONE);
					
					if(fm.findFragmentByTag("leftFragment")!=null){
						fm.beginTransaction().remove(fm.findFragmentByTag("leftFragment")).commit();
						mapListLayout.setVisibility(View.GONE);
						}
				}else{
					if(fm.findFragmentByTag("leftFragment")!=null){
						fm.beginTransaction().remove(fm.findFragmentByTag("leftFragment")).commit();
						mapListLayout.setVisibility(View.GONE);
						}
				}				
				
			
			break;
		}
	}

	@Override
	public void onDismissScreen(Ad arg0) {

	}
	/**
	 * Without an ad there is nothing to remove, so the no-ads button is hidden.
	 */
	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		(findViewById(R.id.Map_no_adds)).setVisibility(View.GONE);
	}
	@Override
	public void onLeaveApplication(Ad arg0) {

	}
	@Override
	public void onPresentScreen(Ad arg0) {

	}
	/**
	 * Paid versions hide both the ad and the no-ads button even if an ad arrives; the free version
	 * shows both.
	 */
	@Override
	public void onReceiveAd(Ad arg0) {
		if(AppSettings.getCurrentVersion(this)==LITE || AppSettings.getCurrentVersion(this)==PRO || AppSettings.getCurrentVersion(this)==UNLIMITED){
			(findViewById(R.id.ad2)).setVisibility(View.GONE);
			(findViewById(R.id.Map_no_adds)).setVisibility(View.GONE);
		}else{
			(findViewById(R.id.ad2)).setVisibility(View.VISIBLE);
			(findViewById(R.id.Map_no_adds)).setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Marks the activity as on screen. If a download is running, any post pending on the old
	 * handler is removed and the poller restarts on a new handler, so only one poll loop runs. The
	 * Runnable reads the handlerTimer1 field, so it re-posts on the new one.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		isOnScreen=true;
		if(AppClass.appIsDownloading==true){
			handlerTimer1.removeCallbacks(UpdateTimer1);
			handlerTimer1=new Handler();
			handlerTimer1.post(UpdateTimer1);
		}else{
			progressButton.setVisibility(View.GONE);
		}
		
		// A download service still listed as running after the download ended is stopped.
		if(AppClass.appIsDownloading==false && isMyServiceRunning()){
			stopService(new Intent(this,DownloadService.class));
		}
		

		if(AppSettings.getCurrentVersion(this)==FREE){
			AdView ad=(AdView) MapPDFActivityForTablet.this.findViewById(R.id.ad2);
			AdRequest re=new AdRequest();
			re.setTesting(true);
			ad.loadAd(re);
			ad.setAdListener(this);
		}else{
			findViewById(R.id.Map_no_adds).setVisibility(View.GONE);
			findViewById(R.id.ad2).setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Scans every running service, with no count limit, for a class name equal to
	 * DownloadService's full name.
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

}
