/*
 * Shows a map made of several pages as image tiles in a TiledScrollView, one page at a time.
 * onCreate reads the first page's size and the total page count from DBConnector.fetchpdfvalues,
 * then points the view at the folder AppFolderPath + city + "/" + folder + "/page0/". The next and
 * previous buttons share pageChangeCount, a zero-based page index. They update the "Page X of N"
 * labels, query that page's size, switch the tile folder and call pageChange. A single tap slides
 * the top and bottom bars out of view or back in. Only the FREE version requests ads, and the ad
 * callbacks show or hide the no-ads button.
 */
package com.ixnonix.android.mappacks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdView;
import com.ixnonix.android.tiledscrollview.OnTapListener;
import com.ixnonix.android.tiledscrollview.TiledScrollView;
import com.ixnonix.android.transportmapbangkok.AppSettings;
import com.ixnonix.android.transportmapbangkok.DBConnector;
import com.ixnonix.android.transportmapbangkok.LondonApplication;
import com.ixnonix.android.transportmapbangkok.R;

import java.util.Properties;

public class MapPDFActivity extends Activity implements View.OnClickListener, AdListener {

	/**
	 * Version codes compared with AppSettings.getCurrentVersion. FREE is the only one that loads
	 * ads.
	 */
	private static int FREE = -1;
	private static int LITE = 0;
	private static int PRO = 1;
	private static int UNLIMITED = 2;
	
	private TiledScrollView tsv;
	/**
	 * Read from the page-0 row. It sets the "of N" part of both labels and decides whether next is
	 * visible.
	 */
	int TotalPages = 0;
	Properties properties;
	String intentFolderName;
	String cityName;
	LondonApplication AppClass;
	Context ctx;
	/**
	 * Zero-based index of the page on screen. It is used as the page argument to fetchpdfvalues
	 * and in the "pageN" folder name, while the labels show it plus one: index 0 gives "Page 1 of
	 * 3".
	 */
	int pageChangeCount = 0;
	/**
	 * True while both bars are hidden by a single tap.
	 */
	boolean onSingleTap = false;
	RelativeLayout topbar;
	RelativeLayout bottombar;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.map_layout);
		
		intentFolderName = getIntent().getStringExtra("foldername");
		cityName = getIntent().getStringExtra("cityName");
		
		AppClass = (LondonApplication)this.getApplicationContext();	
		ctx = MapPDFActivity.this;
		
		// Its "default_target" is read on back and on the add button.
		properties = AppSettings.getProperties(ctx);
		
		tsv = (TiledScrollView) findViewById(R.id.scrollView);
		// The flag is cleared while the size and path are set, then set true again below. Every
		// page change in onClick uses the same off and on pair around its work.
		tsv.setpageChangingFlag(false);
		
		int height = 0;
		int width = 0;	
	
    	DBConnector connect = new DBConnector(MapPDFActivity.this);
    	connect.open();
    	Cursor c =  connect.fetchpdfvalues(intentFolderName,0);
    	
  	// If the query returns several rows, the last row's values are kept. If it returns none,
  	// height, width and TotalPages stay 0, and the label reads "Page 1 of 0".
  	if (c != null)
    	{
    		while (c.moveToNext()) {
        		height = c.getInt(c.getColumnIndex("height"));
        		width = c.getInt(c.getColumnIndex("width"));
        		TotalPages = c.getInt(c.getColumnIndex("totalpages"));
    		}
    		c.close();
    	}
    	connect.close();
    	
    	// Takes the page-0 size before any tile path is set.
    	tsv.cleanupOldTiles(height, width);
    	
    	String filename = AppClass.AppFolderPath + cityName+"/"+intentFolderName+"/"+"page"+String.valueOf(0)+"/";
    	tsv.setPageChangePath(filename);
    	tsv.setpageChangingFlag(true);
    	
    	topbar = (RelativeLayout)findViewById(R.id.topbar);
    	
    	bottombar = (RelativeLayout)findViewById(R.id.bottombar);
		
    	final TextView tv = (TextView) findViewById(R.id.textview );
   		final TextView toptv = (TextView) findViewById(R.id.toptextview );
    	
		// The first page is always shown first, so previous is hidden in both branches. Next is
		// shown only when there is a second page.
		if(TotalPages > 1)
		{
			tv.setText("Page 1 of "+TotalPages);
			toptv.setText("Page 1 of "+TotalPages);
			findViewById(R.id.next).setVisibility(View.VISIBLE);
			findViewById(R.id.previous).setVisibility(View.INVISIBLE);
		}
		else {
			tv.setText("Page 1 of "+TotalPages);
			toptv.setText("Page 1 of "+TotalPages);
			findViewById(R.id.next).setVisibility(View.INVISIBLE);
			findViewById(R.id.previous).setVisibility(View.INVISIBLE);
		}
		
		findViewById(R.id.add).setOnClickListener(this);
		findViewById(R.id.previous).setOnClickListener(this);
	   	findViewById(R.id.next).setOnClickListener(this);
	   	findViewById(R.id.rotate).setOnClickListener(this);
	   	findViewById(R.id.Map_no_adds).setOnClickListener(MapPDFActivity.this);
	   	
	   	tsv.setOnTapListener( new OnTapListener() {

			// A single tap hides the top and bottom bars, the next one shows them again
			@Override
			public void OnSingleTap() {
				
				if(onSingleTap == false)
				{
					// The top bar slides up by its own height and its listener sets it GONE when
					// the slide ends. The bottom bar's animation does not move, so it only sets
					// the bar GONE after 50 ms.
					MapPDFActivity.setLayoutAnim_slidetopfromdown(topbar, ctx);
					findViewById(R.id.topbar).setVisibility(View.INVISIBLE);
					
					MapPDFActivity.setLayoutAnim_slidedfromtop(bottombar, ctx);
					findViewById(R.id.bottombar).setVisibility(View.INVISIBLE);
					onSingleTap = true;
				}
				else
				{
					// Setting VISIBLE overrides the GONE that the hide animations left on both
					// bars.
					MapPDFActivity.setLayoutAnim_slidedownfromtop(topbar, ctx);
					findViewById(R.id.topbar).setVisibility(View.VISIBLE);
					
					MapPDFActivity.setLayoutAnim_slidetfromdown(bottombar, ctx);
					findViewById(R.id.bottombar).setVisibility(View.VISIBLE);
					onSingleTap = false;
				}
				
			}

			@Override
			public void OnDoubleTap() {
				// Double taps are passed straight to the view.
				tsv.OnDoubleTap();
			}
	   	});
	   	
	   	// For the FREE version, onReceiveAd and onFailedToReceiveAd later decide whether the
	   	// no-ads button stays. Other versions hide both the ad and the button at once.
	   	if (AppSettings.getCurrentVersion(MapPDFActivity.this) == FREE) {
			AdView ad=(AdView)findViewById(R.id.ad2);
			AdRequest re=new AdRequest();
			re.setTesting(true);
			ad.loadAd(re);
			ad.setAdListener(MapPDFActivity.this);
			} 
			else {
			findViewById(R.id.Map_no_adds).setVisibility(View.GONE);
			findViewById(R.id.ad2).setVisibility(View.GONE);
			}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When the target is "transport", the map list is reopened with a slide-from-left
			// transition before finishing. Otherwise the activity just finishes.
			if(properties.getProperty("default_target").equals("transport"))
			{
				Intent intent = new Intent(this,MapListActivity.class);
				startActivity(intent);
				this.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
				finish();
			}
			else
			{
				finish();	
			}
			
		}
		// The key is still passed to super, including the back key after finish.
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Slides the panel in from one full panel height above its place to its place over 50 ms. Only
	 * the translate animation is attached to the panel.
	 */
	public static void setLayoutAnim_slidedownfromtop(View panel, Context ctx) {

	 Animation animation = new AlphaAnimation(0.0f, 1.0f);

	 animation = new TranslateAnimation(
	     Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
	     Animation.RELATIVE_TO_SELF, -1.0f,Animation.RELATIVE_TO_SELF, 0.0f
	 );
	 animation.setDuration(50);

	 panel.setAnimation(animation);

	}
	
	/**
	 * Slides the panel up by its own height over 50 ms, then sets it GONE when the slide ends.
	 */
	public static void setLayoutAnim_slidetopfromdown(final View panel, Context ctx) {

		 Animation animation = new AlphaAnimation(0.0f, 1.0f);

		 animation = new TranslateAnimation(
		     Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
		     Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, -1.0f
		 );
		 animation.setDuration(50);

		 panel.setAnimation(animation);
		 
		 // The panel is hidden once the slide has finished
		 animation.setAnimationListener(new Animation.AnimationListener() {
			 public void onAnimationStart(Animation animation) {
		    }
		    public void onAnimationRepeat(Animation animation) {}
		    public void onAnimationEnd(Animation animation) {
		        panel.setVisibility(View.GONE);
		    }
		 });

		}
	
	/**
	 * Both translate offsets are 0, so the panel does not move. It only waits 50 ms before being
	 * set GONE.
	 */
	public static void setLayoutAnim_slidedfromtop(final View panel, Context ctx) {

		 Animation animation = new AlphaAnimation(0.0f, 0.0f);

		 animation = new TranslateAnimation(
		     Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
		     Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f
		 );
		 animation.setDuration(50);

		 panel.setAnimation(animation);
		 
		 animation.setAnimationListener(new Animation.AnimationListener() {
			 public void onAnimationStart(Animation animation) {
		    }
		    public void onAnimationRepeat(Animation animation) {}
		    public void onAnimationEnd(Animation animation) {
		        panel.setVisibility(View.GONE);
		    }
		 });

		}
	
	/**
	 * Slides the panel up from one panel height below its place over 50 ms.
	 */
	public static void setLayoutAnim_slidetfromdown(View panel, Context ctx) {

		 Animation animation = new AlphaAnimation(0.0f, 0.0f);

		 animation = new TranslateAnimation(
		     Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF, 0.0f,
		     Animation.RELATIVE_TO_SELF, 1.0f,Animation.RELATIVE_TO_SELF, 0.0f
		 );
		 animation.setDuration(50);

		 panel.setAnimation(animation);

		}
	

	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		if (id == R.id.add) {
			// The same navigation as the back key.
			if(properties.getProperty("default_target").equals("transport"))
			{
				Intent intent = new Intent(this,MapListActivity.class);
				startActivity(intent);
				this.overridePendingTransition(R.anim.slide_in_left,R.anim.slide_out_right);
				finish();
			}
			else
			{
				finish();	
			}
			
		} else if (id == R.id.previous) {
			// Presses are ignored while tiles are loading, and the page index is left unchanged.
			if (tsv.isTilesLoading()) {
    				return;
			}
			tsv.doubleTap = true;
    			
			final TextView tv = (TextView) findViewById(R.id.textview );	
			final TextView toptv = (TextView) findViewById(R.id.toptextview );
			
			// The index goes down only from 1 or above. For example, index 1 becomes 0, the label
			// reads "Page 1 of N" and previous is hidden. At index 0 nothing is decremented and
			// page 0 is loaded again.
			if(pageChangeCount >= 1)
			{
				pageChangeCount--;
				tv.setText("Page "+(pageChangeCount+1)+" of "+TotalPages);
				toptv.setText("Page "+(pageChangeCount+1)+" of "+TotalPages);
				
				if(pageChangeCount == 0)
				{
					findViewById(R.id.previous).setVisibility(View.INVISIBLE);
					findViewById(R.id.next).setVisibility(View.VISIBLE);
				}
				else {
					findViewById(R.id.previous).setVisibility(View.VISIBLE);
					findViewById(R.id.next).setVisibility(View.VISIBLE);
				}
			}
			else
			{
				findViewById(R.id.previous).setVisibility(View.INVISIBLE);
				findViewById(R.id.next).setVisibility(View.VISIBLE);					
			}
					
			tsv.setpageChangingFlag(false);
					
			int height = 0;
			int width = 0;	
			
    	    	DBConnector connect = new DBConnector(MapPDFActivity.this);
    	    	connect.open();
    	    	// Looks up the new page's size. If no row is returned, 0 by 0 is passed to
    	    	// pageChange.
    	    	Cursor c =  connect.fetchpdfvalues(intentFolderName,pageChangeCount);
    	    	
    	    	if (c != null)
    	    	{
    	    		while (c.moveToNext()) {
    	        		height = c.getInt(c.getColumnIndex("height"));
    	        		width = c.getInt(c.getColumnIndex("width"));
    	    		}
    	    		c.close();
    	    	}
    	    	
    	    	// The path is set before pageChange, so the view reads tiles from the new page's
    	    	// folder.
    	    	String filename = AppClass.AppFolderPath + cityName+"/"+intentFolderName+"/"+"page"+String.valueOf(pageChangeCount)+"/";
    	    	tsv.setPageChangePath(filename);
    	    	tsv.pageChange(height, width);
    	    	tsv.setpageChangingFlag(true);
    	    	
    	    	connect.close();

		} else if (id == R.id.next) {
			if (tsv.isTilesLoading()) {
    				return;
			}
			tsv.doubleTap = true;
    			
			final TextView tv1 = (TextView) findViewById(R.id.textview );
			final TextView toptv1 = (TextView) findViewById(R.id.toptextview );
			
			// Example with TotalPages 3 and index 1: the index becomes 2, the label reads "Page 3
			// of 3", and since 3 equals 2+1, next is hidden.
			if(TotalPages > pageChangeCount)
			{
				pageChangeCount++;
				tv1.setText("Page "+(pageChangeCount+1)+" of "+TotalPages);
				toptv1.setText("Page "+(pageChangeCount+1)+" of "+TotalPages);
				
				if(TotalPages == pageChangeCount+1)
				{
					findViewById(R.id.next).setVisibility(View.INVISIBLE);
					findViewById(R.id.previous).setVisibility(View.VISIBLE);
				}
				else {
					findViewById(R.id.next).setVisibility(View.VISIBLE);
					findViewById(R.id.previous).setVisibility(View.VISIBLE);
				}
				
			}
			else
			{
				// Reached when the index is already at TotalPages or above. The buttons are set
				// again and the same index is reloaded.
				findViewById(R.id.next).setVisibility(View.INVISIBLE);
				findViewById(R.id.previous).setVisibility(View.VISIBLE);
				
			}
					
			tsv.setpageChangingFlag(false);
					
			int height1 = 0;
			int width1 = 0;	
			
    	    	DBConnector connect1 = new DBConnector(MapPDFActivity.this);
    	    	connect1.open();
    	    	Cursor c1 =  connect1.fetchpdfvalues(intentFolderName,pageChangeCount);
    	    	
    	    	if (c1 != null)
    	    	{
    	    		while (c1.moveToNext()) {
    	        		height1 = c1.getInt(c1.getColumnIndex("height"));
    	        		width1 = c1.getInt(c1.getColumnIndex("width"));
    	    		}
    	    		c1.close();
    	    	}
    	    	
    	    	String filename1 = AppClass.AppFolderPath + cityName+"/"+intentFolderName+"/"+"page"+String.valueOf(pageChangeCount)+"/";
    	    	tsv.setPageChangePath(filename1);
    	    	tsv.pageChange(height1, width1);
    	    	tsv.setpageChangingFlag(true);
    	    	
    	    	connect1.close();
			
		} else if (id == R.id.rotate) {
			// Rotation is skipped while tiles are loading.
			if (tsv.isTilesLoading()) {
				return;
			}
			tsv.rotatePage();
			
		} else if (id == R.id.Map_no_adds) {
			// Opens the map packs screen and keeps this activity on the back stack.
			Intent intent = new Intent(this, MapPacksActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public void onDismissScreen(Ad arg0) {
		
	}

	@Override
	public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
		// If no ad arrives, the no-ads button is hidden.
		findViewById(R.id.Map_no_adds).setVisibility(View.GONE);
		
	}

	@Override
	public void onLeaveApplication(Ad arg0) {
		
	}

	@Override
	public void onPresentScreen(Ad arg0) {
		
	}

	@Override
	public void onReceiveAd(Ad arg0) {
		
		// Non-FREE versions hide the ad and the button. A FREE version shows the no-ads button
		// only once an ad has been received.
		if ((AppSettings.getCurrentVersion(MapPDFActivity.this) == LITE)
				||(AppSettings.getCurrentVersion(MapPDFActivity.this) == PRO)
				||(AppSettings.getCurrentVersion(MapPDFActivity.this) == UNLIMITED)
				) {
				findViewById(R.id.ad2).setVisibility(View.GONE);
				findViewById(R.id.Map_no_adds).setVisibility(View.GONE);
		}
				else {
				findViewById(R.id.Map_no_adds).setVisibility(View.VISIBLE);
		}
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Repeats the ad setup from onCreate, so a new ad request is made on every resume,
		// including the first one right after onCreate.
		if (AppSettings.getCurrentVersion(MapPDFActivity.this) == FREE) {
			AdView ad=(AdView)findViewById(R.id.ad2);
			AdRequest re=new AdRequest();
			re.setTesting(true);
			ad.loadAd(re);
			ad.setAdListener(MapPDFActivity.this);
			} 
			else {
			findViewById(R.id.Map_no_adds).setVisibility(View.GONE);
			findViewById(R.id.ad2).setVisibility(View.GONE);
			}
	}

}
