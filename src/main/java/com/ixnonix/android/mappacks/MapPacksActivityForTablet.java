/*
 * Shows the tablet map-pack screen: a header of Lite, Pro and Unlimited purchase rows, then a list
 * of cities read from the local DB000 table, leaving out the app's own current_city. Tapping a
 * city picks a dialog based on the tier stored in AppSettings, and confirming starts
 * LoadCityDetails, which fetches that city in the background and then rebuilds the list. Purchases
 * go through BillingService; DungeonsPurchaseObserver receives the results, raises the stored tier
 * and may refresh the city table from the XML sync feed before fetching the current city. The
 * dialogs and the observer pass the chosen city and tier to each other through the global* fields
 * and currentPurchase. onAttach must run before onActivityCreated, and the observer is registered
 * in onStart and unregistered in onStop.
 */
package com.ixnonix.android.mappacks;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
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

import com.ixnonix.android.services.Load_syncIndex;
import com.ixnonix.android.services.ResponseParser;
import com.ixnonix.android.services.structures.SyncMapPackDS;
import com.ixnonix.android.transportmapbangkok.AppSettings;
import com.ixnonix.android.transportmapbangkok.ArraylistDataStructure;
import com.ixnonix.android.transportmapbangkok.CustomButton;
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
 * Fragment that also acts as the click listener for the nine buy, description and info views in
 * the purchase header.
 */
public class MapPacksActivityForTablet extends Fragment implements View.OnClickListener{

	/**
	 * Host activity, cast in onAttach; any other host type makes that cast throw
	 * ClassCastException.
	 */
	MapPDFActivityForTablet mActivity;
	
	private static final String TAG = "Dungeons";
	/**
	 * City id, name and update flag taken from the most recent confirmation dialog and read when
	 * its Yes button is pressed; each new dialog overwrites them.
	 */
	String globalCityid, globalCityName;
	String globalUpdate;
	CustomButton info,info1,info2;
	Button buy,buy1,buy2;
	TextView desc,desc1,desc2,Titletext;
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

	/**
	 * Tier codes compared with AppSettings.getCurrentVersion; the order FREE -1 < LITE 0 < PRO 1 <
	 * UNLIMITED 2 matches the order of the upgrades.
	 */
	private static int FREE = -1;
	private static int LITE = 0;
	private static int PRO = 1;
	private static int UNLIMITED = 2;
	
	private BillingService mBillingService;
	private DungeonsPurchaseObserver mDungeonsPurchaseObserver;
	private Handler mHandler;
	/**
	 * Product ids known to be owned, filled from the purchase database by a background thread and
	 * also from PURCHASED callbacks; it is only changed on the main thread.
	 */
	private Set<String> mOwnedItems = new HashSet<String>();
	private PurchaseDatabase mPurchaseDatabase;
	private String mPayloadContents = "testing";

	Context ctx;

	private static final String DB_INITIALIZED = "db_initialized";
	private  static final String LOG_TEXT_KEY = "DUNGEONS_LOG_TEXT";

	/**
	 * Keyed by DB000's ID column; LinkedHashMap keeps the CN sort order of the query, which is the
	 * order the adapter shows.
	 */
	private LinkedHashMap<Integer, ArrayStructure> contentsArrayList;
	AdapterBtnTxt adapter;
	String globalInAppId;
	/**
	 * Tier of the last confirmation dialog or PURCHASED callback; onRestoreTransactionsResponse
	 * uses it to choose which purchased flag to set.
	 */
	int currentPurchase;
	private String mItemName, mSku;
	Properties properties;
	LondonApplication AppClass;
	
	/**
	 * Builds the whole screen: sets up billing, loads the city list, shows or hides tier rows for
	 * the current version, wires the listeners, then attaches the header and adapter.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		
		super.onActivityCreated(savedInstanceState);
		// Views are looked up through the activity rather than the fragment's own view, which
		// works because onCreateView's layout is attached to the activity by this point.
		ListView list = (ListView) mActivity.findViewById(R.id.listview);
		Titletext = (TextView)mActivity.findViewById(R.id.titletext);
		ctx =  mActivity;
		list.setCacheColorHint(Color.TRANSPARENT);

		AppClass = (LondonApplication)ctx.getApplicationContext();
		properties = AppSettings.getProperties(ctx);
		
		mHandler = new Handler();
		mDungeonsPurchaseObserver = new DungeonsPurchaseObserver(mHandler);
		mBillingService = new BillingService();
		mBillingService.setContext(ctx);
		mPurchaseDatabase = new PurchaseDatabase(ctx);
		// onStart registers the observer again and onStop unregisters it, so callbacks only reach
		// this fragment while it is started.
		ResponseHandler.register(mDungeonsPurchaseObserver);
		// A false result shows the activity's managed dialog with id 1 but does not stop the rest
		// of the setup.
		if (!mBillingService.checkBillingSupported()) {
			mActivity.showDialog(DIALOG_CANNOT_CONNECT_ID);
		}
		
		contentsArrayList = new LinkedHashMap<Integer, ArrayStructure>();

		Titletext.setText(getResources().getString(R.string.mappacks_default_title));
		
		((TextView)mActivity.findViewById(R.id.header_text)).setText("Purchase Options");
		ArrayStructure content;
		DBConnector connect = new DBConnector(ctx);
		connect.open();
		// Rows come back sorted by CN (city name), and the loop below keeps that order through the
		// LinkedHashMap.
		Cursor c = connect.fetchvalue("select * from DB000 ORDER BY CN");
		if(c != null)
		{
			while (c.moveToNext())
			{
				content = new ArrayStructure();
				content.id = c.getInt(c.getColumnIndex("ID"));
				content.CityName = c.getString(c.getColumnIndex("CN"));
				content.Number = c.getString(c.getColumnIndex("Number"));
				content.CityId = c.getString(c.getColumnIndex("CID"));
				// The downloaded flag sets the tick icon in getView and decides between the update
				// dialog and the add dialog on click.
				if (connect.is_city_downloaded(content.CityName))
					content.isDwonloaded = true;
				else
					content.isDwonloaded = false;
				// The app's own city is left out with a case-insensitive match, so a row whose CN
				// differs from current_city only in case is skipped too.
				if(!content.CityName.equalsIgnoreCase(properties.getProperty("current_city")))
				{
					contentsArrayList.put(content.id, content);
				}
			}
			c.close();
		}
		connect.close();
		adapter = new AdapterBtnTxt(mActivity,contentsArrayList);
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The purchase options head the list; they are not a map pack, so tapping them picks none.
		list.addHeaderView(inflater.inflate(R.layout.listcontentinapp, null), null, false); 
		
		// A default_target of "city" offers only Pro and Unlimited, and "transport" offers all
		// three; any other value leaves the layout's default visibility.
		if (properties.getProperty("default_target").equals("city")) { 
			mActivity.findViewById(R.id.liteView).setVisibility(View.GONE);
			mActivity.findViewById(R.id.proView).setVisibility(View.VISIBLE);
			mActivity.findViewById(R.id.unlimitedView).setVisibility(View.VISIBLE);
		}
		else if (properties.getProperty("default_target").equals("transport")) {
			mActivity.findViewById(R.id.liteView).setVisibility(View.VISIBLE);
			mActivity.findViewById(R.id.proView).setVisibility(View.VISIBLE);
			mActivity.findViewById(R.id.unlimitedView).setVisibility(View.VISIBLE);
		}
		
		// Hides the rows the user already has: LITE hides the Lite row, while PRO and UNLIMITED
		// hide both the Lite and Pro rows. FREE keeps every row and the default title.
		if(AppSettings.getCurrentVersion(ctx) == LITE)
		{
			mActivity.findViewById(R.id.buy).setVisibility(View.GONE);
			mActivity.findViewById(R.id.description).setVisibility(View.GONE);
			mActivity.findViewById(R.id.info).setVisibility(View.GONE);
			mActivity.findViewById(R.id.liteView).setVisibility(View.GONE);
			Titletext.setText(getResources().getString(R.string.mappacks_lite_title));
		}
		else if(AppSettings.getCurrentVersion(ctx) == PRO)
		{
			mActivity.findViewById(R.id.buy).setVisibility(View.GONE);
			mActivity.findViewById(R.id.description).setVisibility(View.GONE);
			mActivity.findViewById(R.id.info).setVisibility(View.GONE);
			
			mActivity.findViewById(R.id.buy2).setVisibility(View.GONE);
			mActivity.findViewById(R.id.description2).setVisibility(View.GONE);
			mActivity.findViewById(R.id.info).setVisibility(View.GONE);
			
			mActivity.findViewById(R.id.liteView).setVisibility(View.GONE);
			mActivity.findViewById(R.id.proView).setVisibility(View.GONE);
			Titletext.setText(getResources().getString(R.string.mappacks_pro_title));
		}
		else if(AppSettings.getCurrentVersion(ctx) == UNLIMITED)
		{
			mActivity.findViewById(R.id.buy).setVisibility(View.GONE);
			mActivity.findViewById(R.id.description).setVisibility(View.GONE);
			
			mActivity.findViewById(R.id.buy2).setVisibility(View.GONE);
			mActivity.findViewById(R.id.description2).setVisibility(View.GONE);
			
			mActivity.findViewById(R.id.liteView).setVisibility(View.GONE);
			mActivity.findViewById(R.id.proView).setVisibility(View.GONE);
			Titletext.setText(getResources().getString(R.string.mappacks_unlimited_title));
		}


		// Each tier has an info, buy and description view; onClick treats description exactly like
		// buy.
		mActivity.findViewById(R.id.info).setOnClickListener(this);
		mActivity.findViewById(R.id.info2).setOnClickListener(this);
		mActivity.findViewById(R.id.info3).setOnClickListener(this);
		
		mActivity.findViewById(R.id.buy).setOnClickListener(this);
		mActivity.findViewById(R.id.buy2).setOnClickListener(this);
		mActivity.findViewById(R.id.buy3).setOnClickListener(this);
		
		mActivity.findViewById(R.id.description).setOnClickListener(this);
		mActivity.findViewById(R.id.description2).setOnClickListener(this);
		mActivity.findViewById(R.id.description3).setOnClickListener(this);
		
		// Price labels come straight from the lite/pro/unlimited_version_price properties.
		Button buy = (Button) mActivity.findViewById(R.id.buy);
		buy.setTypeface(AppClass.FONT,1);
		buy.setText(properties.getProperty("lite_version_price"));
		
		Button buy2 = (Button) mActivity.findViewById(R.id.buy2);
		buy2.setTypeface(AppClass.FONT,1);
		buy2.setText(properties.getProperty("pro_version_price"));
		
		Button buy3 = (Button) mActivity.findViewById(R.id.buy3);
		buy3.setTypeface(AppClass.FONT,1);
		buy3.setText(properties.getProperty("unlimited_version_price"));
		
		TextView desc = (TextView) mActivity.findViewById(R.id.description);
		desc.setTypeface(AppClass.FONT,1);
		desc.setText("Lite version");
		
		TextView desc1 = (TextView) mActivity.findViewById(R.id.description2);
		desc1.setTypeface(AppClass.FONT,1);
		desc1.setText("Pro version");
		
		TextView desc2 = (TextView) mActivity.findViewById(R.id.description3);
		desc2.setTypeface(AppClass.FONT,1);
		desc2.setText("Unlimited version");
		
		TextView listheadertext = (TextView)mActivity.findViewById(R.id.listheadertext);
		listheadertext.setTypeface(AppClass.FONT,1);
		listheadertext.setText("Available Maps");
		
		// Set after addHeaderView; on older platform levels, adding a header after setAdapter
		// throws.
		list.setAdapter(adapter);
		adapter.notifyDataSetChanged();	
		
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			public void onItemClick (AdapterView<?> parent, View v, int position, long id)
			{
				// Reads the ArrayStructure that getView stored as a row tag; the header is not
				// selectable, so taps only arrive from city rows.
				ArrayStructure cityData = (ArrayStructure)v.getTag();
				// FREE and LITE users only get the upgrade message; PRO is limited by a city
				// count; UNLIMITED can always add or update a city.
				if (AppSettings.getCurrentVersion(ctx)==FREE)
				{
					showDialogBox(getResources().getString(R.string.download_mack_packs));
				}
				else if (AppSettings.getCurrentVersion(ctx)==LITE)
				{
					showDialogBox(getResources().getString(R.string.download_mack_packs));
				}
				else if (AppSettings.getCurrentVersion(ctx)==PRO)
				{
					// With a limit of 3, a count of 2 still offers the add dialog, while a count
					// of 3 only allows updates to packs already downloaded.
					if(AppSettings.getCityCountForPro(ctx)<AppSettings.getCityLimitForPro(ctx)){
						if(cityData.isDwonloaded == true)
						{
							showAlreadyDownloadedDataConfirmationDialog("You already have this Map Pack, Do you want to check for updates ?", cityData.CityId, cityData.CityName, "yes");
						}else{
							// Uses the four-argument overload with update "no"; the
							// already-downloaded branches pass "yes".
							showDownloadDataConfirmationDialog("Would you like to add the "+cityData.CityName+" Map Pack ?", cityData.CityId, cityData.CityName, "no"); 
						}		
					}
					else
					{
						if(cityData.isDwonloaded == true)
						{
							showAlreadyDownloadedDataConfirmationDialog("You already have this Map Pack, Do you want to check for updates ?", cityData.CityId, cityData.CityName, "yes");
						}else{
							showDialogBox(getResources().getString(R.string.download_mack_packs_after_Pro));
						}
					}
				}
				else if (AppSettings.getCurrentVersion(ctx)==UNLIMITED)
				{
					if(cityData.isDwonloaded == true)
					{
						showAlreadyDownloadedDataConfirmationDialog("You already have this Map Pack, Do you want to check for updates ?", cityData.CityId, cityData.CityName, "yes");
					}else{
						showDownloadDataConfirmationDialog("Would you like to add the "+cityData.CityName+" Map Pack ?", cityData.CityId, cityData.CityName, "no"); 
					}		
				}
			}
		});
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			} 
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount)
			{
				// Position 0 is the purchase header, so once the first visible item is 1 or more
				// the sticky header reads "Available Maps"; scrolling back to the top restores
				// "Purchase Options".
				if (firstVisibleItem >= 1) {
					TextView header = (TextView)mActivity.findViewById(R.id.header_text);
					header.setText("Available Maps");
				} 
				else
				{
					TextView header = (TextView)mActivity.findViewById(R.id.header_text);
					header.setText("Purchase Options");
				}
			}
		});
	}
	/**
	 * Runs before onActivityCreated, so mActivity is set before any view lookup uses it.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MapPDFActivityForTablet)activity; 
		Log.d("left pane", " attach");
	}
	public void onDetach() {
		super.onDetach();
		Log.d("left pane", " detach");
	}
	/**
	 * Inflates without attaching to the container; the fragment manager adds the returned view
	 * itself.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.map_packs_layout_tablet, container,
				false);
	}
	/**
	 * Modal message with a single Ok button; it cannot be dismissed with back.
	 */
	public void showDialogBox(String msg){
		AlertDialog.Builder alertbox = new AlertDialog.Builder(mActivity);
		alertbox.setMessage(msg);
		alertbox.setCancelable(false);
		alertbox.setNeutralButton("Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,int which) {
						dialog.cancel();
					}
				});
		alertbox.show();
	}

	/**
	 * Stores the product id and tier in fields before showing the dialog. Buy is wired as the
	 * negative button, and a false return from requestPurchase shows dialog id 2. The purchase
	 * result arrives later through DungeonsPurchaseObserver.
	 */
	public void showConfirmationDialog(String message,String inappid, int version) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(mActivity);
		alertbox.setTitle("Confirm Your In-App Purchase");
		alertbox.setMessage(message);
		globalInAppId = inappid;
		currentPurchase = version;
		alertbox.setCancelable(false).setNegativeButton("Buy", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.d(TAG, "buying: " + mItemName + " sku: " + mSku);
				if (!mBillingService.requestPurchase(globalInAppId, "abcd")) {
					mActivity.showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
				}
				dialog.cancel();
			}
		});
		alertbox.show();
	}
	/**
	 * Three-argument form: sends only id and name to LoadCityDetails and leaves globalUpdate
	 * unchanged. For PRO, the city count goes up when Yes is pressed, before the download
	 * finishes.
	 */
	public void showDownloadDataConfirmationDialog(String message, String cityid, String cityName){
		AlertDialog.Builder alertbox = new AlertDialog.Builder(mActivity);
		alertbox.setTitle("Add Map");
		globalCityid = cityid;
		globalCityName = cityName;
		alertbox.setMessage(message);
		alertbox.setCancelable(false).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String param[] = {globalCityid, globalCityName};
				if (AppSettings.getCurrentVersion(ctx)==PRO)
				{
					int countryCount = AppSettings.getCityCountForPro(ctx);
					AppSettings.setCityCountForPro(ctx, countryCount+1);
				}
				new LoadCityDetails().execute(param);
				dialog.cancel();
			}
		});
		alertbox.show();	
	}
	/**
	 * Ignores null or empty text.
	 */
	public void ShowToast(String val){
		if (val != null && !val.equals("")) {
			Toast.makeText(mActivity, val, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * Fetches one city in the background. params[0] must parse as an int city id and params[1] is
	 * the name; a third update flag may be passed but doInBackground does not read it.
	 */
	class LoadCityDetails extends AsyncTask<String, Void, Boolean> {
		ProgressDialog dialog = new ProgressDialog(ctx);
		DBConnector connect = new DBConnector(ctx);
		String cityname;
		ResponseParser resp = new ResponseParser(ctx);
		String msg;
		ArrayList<SyncMapPackDS> Arrlist;

		@Override
		protected void onPreExecute() {
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			dialog.show();
		}

		/**
		 * Runs off the main thread; ResponseParser does the fetch with fixed arguments true and 0.
		 * The null return means onPostExecute gets a null result, which it does not read.
		 */
		protected Boolean doInBackground(String... params) {
			int cityid = Integer.parseInt(params[0]);
			cityname = params[1];
			
			resp.getResponseFromApiService(cityid, true, 0, cityname);
			connect.open();
			connect.close();
			return null;

		}
		/**
		 * Back on the main thread: closes the progress dialog, shows a toast, repeats
		 * onActivityCreated's tier-based hiding, sets the tier's purchased flag, and reloads the
		 * list so the new tick icon appears.
		 */
		protected void onPostExecute(Boolean result) {
			dialog.cancel();
			ShowToast("\"" + cityname + "\" map pack has now been added to your app.");
			if(AppSettings.getCurrentVersion(ctx) == LITE)
			{
				AppClass.purchasedMapPack = true;
				((Activity)ctx).findViewById(R.id.buy).setVisibility(View.GONE);
				((Activity)ctx).findViewById(R.id.description).setVisibility(View.GONE);
				((Activity)ctx).findViewById(R.id.info).setVisibility(View.GONE);
				((Activity)ctx).findViewById(R.id.liteView).setVisibility(View.GONE);
				Titletext.setText(ctx.getResources().getString(R.string.mappacks_lite_title));	
				
				// Setting the purchased flag here is what makes later PURCHASED callbacks for this
				// tier skip fetching the current city again.
				AppSettings.setLitePurchased(ctx, true);
			}
			else if(AppSettings.getCurrentVersion(ctx) == PRO)
			{
				AppClass.purchasedMapPack = true;
				((Activity)ctx).findViewById(R.id.buy).setVisibility(View.GONE);
				((Activity)ctx).findViewById(R.id.description).setVisibility(View.GONE);
				((Activity)ctx).findViewById(R.id.info).setVisibility(View.GONE);
				
				((Activity)ctx).findViewById(R.id.buy2).setVisibility(View.GONE);
				((Activity)ctx).findViewById(R.id.description2).setVisibility(View.GONE);
				((Activity)ctx).findViewById(R.id.info).setVisibility(View.GONE);
				
				((Activity)ctx).findViewById(R.id.liteView).setVisibility(View.GONE);
				((Activity)ctx).findViewById(R.id.proView).setVisibility(View.GONE);
				Titletext.setText(ctx.getResources().getString(R.string.mappacks_pro_title));	
				
				AppSettings.setProPurchased(ctx, true);
			}
			else if(AppSettings.getCurrentVersion(ctx) == UNLIMITED)
			{
				AppClass.purchasedMapPack = true;
				((Activity)ctx).findViewById(R.id.buy).setVisibility(View.GONE);
				((Activity)ctx).findViewById(R.id.description).setVisibility(View.GONE);
				((Activity)ctx).findViewById(R.id.info).setVisibility(View.GONE);
				
				((Activity)ctx).findViewById(R.id.buy2).setVisibility(View.GONE);
				((Activity)ctx).findViewById(R.id.description2).setVisibility(View.GONE);
				((Activity)ctx).findViewById(R.id.info).setVisibility(View.GONE);
				
				((Activity)ctx).findViewById(R.id.liteView).setVisibility(View.GONE);
				((Activity)ctx).findViewById(R.id.proView).setVisibility(View.GONE);
				Titletext.setText(ctx.getResources().getString(R.string.mappacks_unlimited_title));
				Button but = (Button) ((Activity)ctx).findViewById(R.id.buy3);
				but.setText("Purchased");
				but.setClickable(false);
				AppSettings.setUnlimitedPurchased(ctx, true);
			}
			
			// A new map is assigned rather than cleared; AdapterBtnTxt reads this field, not its
			// own mylist, so notifyDataSetChanged shows the reloaded rows.
			contentsArrayList = new LinkedHashMap<Integer, MapPacksActivityForTablet.ArrayStructure>();
			DBConnector connect = new DBConnector(mActivity);
			connect.open();
			ArrayStructure content;
			Cursor c = connect.fetchvalue("select * from DB000 ORDER BY CN");
			
			if(c != null)
			{
				while (c.moveToNext())
				{
					content = new ArrayStructure();
					content.id = c.getInt(c.getColumnIndex("ID"));
					content.CityName = c.getString(c.getColumnIndex("CN"));
					content.Number = c.getString(c.getColumnIndex("Number"));
					content.CityId = c.getString(c.getColumnIndex("CID"));
					if (connect.is_city_downloaded(content.CityName))
						content.isDwonloaded = true;
					else
						content.isDwonloaded = false;
					if(!content.CityName.equalsIgnoreCase(properties.getProperty("current_city")))
					{
						contentsArrayList.put(content.id, content);
					}
					
				}
				c.close();
			}
			connect.close();
			adapter.notifyDataSetChanged();
		}
	}
	/**
	 * Adapter over the city map; it inflates a new row on every getView call and ignores
	 * convertView.
	 */
	public class AdapterBtnTxt extends BaseAdapter
	{
		Context mcontext;
		LayoutInflater mLayoutInflater;

		LinkedHashMap<Integer, ArrayStructure> mylist;

		public AdapterBtnTxt(Context context,LinkedHashMap<Integer, ArrayStructure> contentsArrayList)
		{
			mcontext = context;
			mLayoutInflater = LayoutInflater.from(mcontext);
			this.mylist = contentsArrayList;
		}
		@Override
		public int getCount()
		{
			// Counts the fragment's current contentsArrayList field, so it always matches the map
			// that getView indexes.
			return contentsArrayList.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns no item; the click handler gets the row's data from the view tag instead.
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return position;

		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			
			View view = mLayoutInflater.inflate(R.layout.map_packs_list_adapter, null);
			TextView tv = (TextView) view.findViewById(R.id.description);
			TextView btn = (TextView) view.findViewById(R.id.button);
			ImageView iv = (ImageView) view.findViewById(R.id.imageview);
			RelativeLayout ListConvertView = (RelativeLayout) view.findViewById(R.id.convertView);
			
			// Turns the position into the nth key in insertion order; for keys [7, 3, 12],
			// position 1 gives key 3. The key array is rebuilt for every row.
			Object[] keys = contentsArrayList.keySet().toArray();
			ArrayStructure contents = contentsArrayList.get(keys[position]);
			
			ListConvertView.setTag(contents);
			tv.setText(contents.CityName);
			btn.setText(contents.Number);
			if (contents.isDwonloaded == true)
				iv.setVisibility(View.VISIBLE);
			else
				iv.setVisibility(View.INVISIBLE);
			
			view.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_plane));
			return view;
		}
	}
	/**
	 * One DB000 row: ID, CN, Number and CID, plus whether that city is downloaded yet.
	 */
	class ArrayStructure
	{
		public int id;
		public String CityName;
		public String Number;
		public String CityId;
		public boolean isDwonloaded = false;
	}
	/**
	 * Receives billing callbacks while registered with ResponseHandler between onStart and onStop.
	 */
	private class DungeonsPurchaseObserver extends PurchaseObserver {
		public DungeonsPurchaseObserver(Handler handler) {
			super(mActivity, handler);
		}
		@Override
		public void onBillingSupported(boolean supported) {
			Log.i(TAG, "supported: " + supported);
			if (supported) {
				restoreDatabase();
			} else {
				mActivity.showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
			}
		}
		@Override
		public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
				int quantity, long purchaseTime, String developerPayload) {
			Log.i(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
			
			// The developer payload is added to the log line only when one was returned.
			if (developerPayload == null) {
				logProductActivity(itemId, purchaseState.toString());
			} else {
				logProductActivity(itemId, purchaseState
						+ "\n\t" + developerPayload);
			}			
			// Raises the stored tier only if no tier at or above it is flagged purchased. For
			// example, a Lite PURCHASED callback while Pro is flagged sets currentPurchase to LITE
			// but leaves the version at PRO. The Unlimited branch checks only its own flag.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				mOwnedItems.add(itemId);
				System.out.println("================"+itemId+"");
				System.out.println("================"+itemId+"");
				if (itemId.equalsIgnoreCase(properties.getProperty("inapp_purchase_unlimited_id"))) {
					System.out.println("================"+currentPurchase+"="+UNLIMITED+"================");
					currentPurchase = UNLIMITED;
					if(AppSettings.getUnlimitedPurchased(ctx)==false)
						AppSettings.setCurrentVersion(ctx, currentPurchase);
				}
				else if (itemId.equalsIgnoreCase(properties.getProperty("inapp_purchase_pro_id"))) {
					System.out.println("================"+currentPurchase+"="+PRO+"================");
					currentPurchase = PRO;
					if(AppSettings.getUnlimitedPurchased(ctx)==false && AppSettings.getProPurchased(ctx)==false)
						AppSettings.setCurrentVersion(ctx, currentPurchase);
				}
				else if (itemId.equalsIgnoreCase(properties.getProperty("inapp_purchase_lite_id"))) {
					System.out.println("================"+currentPurchase+"="+LITE+"================");
					currentPurchase = LITE;
					if(AppSettings.getUnlimitedPurchased(ctx)==false && AppSettings.getProPurchased(ctx)==false && AppSettings.getLitePurchased(ctx)==false)
						AppSettings.setCurrentVersion(ctx, currentPurchase);
				}
				// The index in Load_syncIndex.line must parse as a long. When it is newer than the
				// stored one, it is saved first, then every RECORD in the XML feed is read as
				// cityid, cityname and nummaps and written with UpdateCityDetails.
				Load_syncIndex ls = new Load_syncIndex(ctx);
				long syncIndex = Long.parseLong(ls.line);
				if(AppSettings.getSyncIndex(ctx) < syncIndex)
				{
					AppSettings.setSyncIndex(ctx, syncIndex);
					ArraylistDataStructure map;
					ArrayList<ArraylistDataStructure> mylist = new ArrayList<ArraylistDataStructure>();
					new XMLfunctions(ctx);
					String xml = XMLfunctions.getXML();
					Document doc = XMLfunctions.XMLfromString(xml);
					NodeList nodes = doc.getElementsByTagName("RECORD");

					for (int i = 0; i < nodes.getLength(); i++) {
						map = new ArraylistDataStructure();
						Element element = (Element) nodes.item(i);

						map.cityid = XMLfunctions.getValue(element, "cityid");
						map.cityname = XMLfunctions.getValue(element, "cityname");
						map.nummaps = XMLfunctions.getValue(element, "nummaps");
						mylist.add(map);

					}
					DBConnector connect = new DBConnector(ctx);
					connect.open();
					connect.UpdateCityDetails(mylist);
				}
				
				// For the first purchase of a tier (its flag and any higher flag still false),
				// fetches the current_city pack, looking up its id by name; LoadCityDetails then
				// sets the flag.
				if (AppSettings.getCurrentVersion(ctx)==LITE)
				{
					if(AppSettings.getUnlimitedPurchased(ctx)==false && AppSettings.getProPurchased(ctx)==false && AppSettings.getLitePurchased(ctx)==false)
					{
						DBConnector connect = new DBConnector(ctx);
						String param[] = {"", properties.getProperty("current_city"), "no"};
						connect.open();
						param[0] = connect.getCityIdFromCityName(properties.getProperty("current_city"));
						connect.close();
						new LoadCityDetails().execute(param);	
					}
				}
				else if (AppSettings.getCurrentVersion(ctx)==PRO)
				{
					if(AppSettings.getUnlimitedPurchased(ctx)==false && AppSettings.getProPurchased(ctx)==false)
					{
						DBConnector connect = new DBConnector(ctx);
						String param[] = {"", properties.getProperty("current_city"), "no"};
						connect.open();
						param[0] = connect.getCityIdFromCityName(properties.getProperty("current_city"));
						connect.close();
						new LoadCityDetails().execute(param);
					}
				}
				else if (AppSettings.getCurrentVersion(ctx)==UNLIMITED)
				{
					// A first Unlimited purchase also hides the lower tier rows and marks the
					// Unlimited button as purchased, so it can no longer be clicked.
					if(AppSettings.getUnlimitedPurchased(ctx)==false)
					{
						((Activity)ctx).findViewById(R.id.buy).setVisibility(View.GONE);
						((Activity)ctx).findViewById(R.id.description).setVisibility(View.GONE);
						((Activity)ctx).findViewById(R.id.info).setVisibility(View.GONE);
						
						((Activity)ctx).findViewById(R.id.buy2).setVisibility(View.GONE);
						((Activity)ctx).findViewById(R.id.description2).setVisibility(View.GONE);
						((Activity)ctx).findViewById(R.id.info).setVisibility(View.GONE);
						
						((Activity)ctx).findViewById(R.id.liteView).setVisibility(View.GONE);
						((Activity)ctx).findViewById(R.id.proView).setVisibility(View.GONE);
						Button but = (Button) ((Activity)ctx).findViewById(R.id.buy3);
						but.setTypeface(AppClass.FONT,1);
						but.setText("Purchased");
						but.setClickable(false);
						Titletext.setText(ctx.getResources().getString(R.string.mappacks_unlimited_title));
						
						DBConnector connect = new DBConnector(ctx);
						connect.open();
						String param[] = {"", properties.getProperty("current_city"), "no"};
						param[0] = connect.getCityIdFromCityName(properties.getProperty("current_city"));
						connect.close();
						new LoadCityDetails().execute(param);
					}
				}
				Log.i(TAG, "************** Purchase ***************** " + purchaseState);
			}
		}
		/**
		 * Only logs the outcome; a successful request still waits for onPurchaseStateChange to
		 * change any state.
		 */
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
		/**
		 * On success, flags the tier held in currentPurchase. That field starts at 0, which is
		 * LITE, until a dialog or PURCHASED callback sets it.
		 */
		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				Log.d(TAG, "completed RestoreTransactions request");
				if (currentPurchase==LITE)
					AppSettings.setLitePurchased(ctx, true);
				else if (currentPurchase==PRO)
					AppSettings.setProPurchased(ctx, true);
				else if (currentPurchase==UNLIMITED)
					AppSettings.setUnlimitedPurchased(ctx, true);
			} else {
				Log.d(TAG, "RestoreTransactions error: " + responseCode);
			}
		}
	}
	/**
	 * Replaces the placeholders with the default locale in lower case; "help_%lang%_%region%"
	 * under an en_US locale becomes "help_en_us". Strings without either placeholder are returned
	 * as they are.
	 */
	private String replaceLanguageAndRegion(String str) {
		if (str.contains("%lang%") || str.contains("%region%")) {
			Locale loc = Locale.getDefault();
			String lang = loc.getLanguage().toLowerCase();
			String region = loc.getCountry().toLowerCase();
			str = str.replace("%lang%", lang);
			str = str.replace("%region%", region);
		}
		return str;
	}
	/**
	 * Builds a copy of the entry with a trailing newline in a local builder.
	 */
	private void prependLogEntry(CharSequence cs) {
		SpannableStringBuilder contents = new SpannableStringBuilder(cs);
		contents.append('\n');
	}
	/**
	 * Formats the entry as the product in bold, a colon, then the activity text.
	 */
	private void logProductActivity(String product, String activity) {
		SpannableStringBuilder contents = new SpannableStringBuilder();
		contents.append(Html.fromHtml("<b>" + product + "</b>: "));
		contents.append(activity);
		prependLogEntry(contents);
	}
	/**
	 * Requests restored transactions from BillingService; the reply arrives at
	 * onRestoreTransactionsResponse.
	 */
	private void restoreDatabase() {
		mActivity.getPreferences(Context.MODE_PRIVATE);
		mBillingService.restoreTransactions();
	}
	/**
	 * Reads owned products on a worker thread so the database query stays off the main thread.
	 */
	private void initializeOwnedItems() {
		new Thread(new Runnable() {
			public void run() {
				doInitializeOwnedItems();
			}
		}).start();
	}
	
	private void doInitializeOwnedItems() {
		Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
		// A null cursor leaves mOwnedItems unchanged.
		if (cursor == null) {
			return;
		}
		final Set<String> ownedItems = new HashSet<String>();
		try {
			int productIdCol = cursor.getColumnIndexOrThrow("_id");
			while (cursor.moveToNext()) {
				String productId = cursor.getString(productIdCol);
				ownedItems.add(productId);
			}
		} finally {
			cursor.close();
		}
		// mHandler was created on the main thread in onActivityCreated, so the merge into
		// mOwnedItems runs there.
		mHandler.post(new Runnable() {
			public void run() {
				mOwnedItems.addAll(ownedItems);
			}
		});
	}
	/**
	 * Keeps the Unlimited button disabled and labelled "Purchased" whenever the fragment comes
	 * back to the foreground.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (AppSettings.getCurrentVersion(ctx)==UNLIMITED)
		{
			Button but = (Button) ((Activity)ctx).findViewById(R.id.buy3);
			but.setText("Purchased");
			but.setClickable(false);
		}
	}
	@Override
	public void onStart() {
		super.onStart();
		ResponseHandler.register(mDungeonsPurchaseObserver);
		initializeOwnedItems();
	}
	@Override
	public void onStop() {
		super.onStop();
		ResponseHandler.unregister(mDungeonsPurchaseObserver);
		Log.d("left pane", " stop");
	}
	/**
	 * The null check means closing and unbinding only happen if onActivityCreated created the
	 * purchase database.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mPurchaseDatabase != null) {
			mPurchaseDatabase.close();
			mBillingService.unbind();
		}
		Log.d("left pane", " destroy");
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	private enum Managed { MANAGED, UNMANAGED }
	
	/**
	 * Info views open InfoDialog with that tier's text as the "info" extra; buy and description
	 * views open the same purchase confirmation, passing the tier's product id and price.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.info:
			Intent infointent = new Intent(mActivity, InfoDialog.class);
			infointent.putExtra("info",getResources().getString(R.string.info));
			startActivity(infointent);
			break;
		case R.id.info2:
			Intent i2 = new Intent(mActivity, InfoDialog.class);
			i2.putExtra("info",getResources().getString(R.string.info2));
			startActivity(i2);
			break;
		case R.id.info3:
			Intent i3 = new Intent(mActivity, InfoDialog.class);
			i3.putExtra("info",getResources().getString(R.string.info3));
			startActivity(i3);
			break;
		case R.id.buy:
			showConfirmationDialog(getResources().getString(R.string.buylitemsg) + " " + properties.getProperty("lite_version_price") + " ?",properties.getProperty("inapp_purchase_lite_id"), LITE);
			break;
		case R.id.buy2:
			showConfirmationDialog(getResources().getString(R.string.buypromsg)+ " " + properties.getProperty("pro_version_price") + " ?",properties.getProperty("inapp_purchase_pro_id"), PRO);
			break;
		case R.id.buy3:
			showConfirmationDialog(getResources().getString(R.string.buyunlimitedmsg)+ " " + properties.getProperty("unlimited_version_price") + " ?",properties.getProperty("inapp_purchase_unlimited_id"), UNLIMITED);
			break;
		case R.id.description:
			showConfirmationDialog(getResources().getString(R.string.buylitemsg) + " " + properties.getProperty("lite_version_price") + " ?",properties.getProperty("inapp_purchase_lite_id"), LITE);
			break;
		case R.id.description2:
			showConfirmationDialog(getResources().getString(R.string.buypromsg)+ " " + properties.getProperty("pro_version_price") + " ?",properties.getProperty("inapp_purchase_pro_id"), PRO);
			break;
		case R.id.description3:
			showConfirmationDialog(getResources().getString(R.string.buyunlimitedmsg)+ " " + properties.getProperty("unlimited_version_price") + " ?",properties.getProperty("inapp_purchase_unlimited_id"), UNLIMITED);
			break;
		}
	}
	/**
	 * Four-argument form: also stores the update flag and passes all three values to
	 * LoadCityDetails. For PRO it counts the city on Yes, which is how getCityCountForPro moves
	 * toward its limit.
	 */
	public void showDownloadDataConfirmationDialog(String message, String cityid, String cityName, String update){
		AlertDialog.Builder alertbox = new AlertDialog.Builder(mActivity);
		alertbox.setTitle("Add Map");
		globalCityid = cityid;
		globalCityName = cityName;
		globalUpdate = update;
		alertbox.setMessage(message);
		alertbox.setCancelable(false).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,	int which) {
						dialog.cancel();
					}
				}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String param[] = {globalCityid, globalCityName, globalUpdate};
								if (AppSettings.getCurrentVersion(ctx)==PRO)
								{
									int countryCount = AppSettings.getCityCountForPro(ctx);
									AppSettings.setCityCountForPro(ctx, countryCount+1);
								}
								
								new LoadCityDetails().execute(param);
								dialog.cancel();
							}
						});
		alertbox.show();	
	}
	/**
	 * Confirms re-fetching a pack that is already downloaded; it does not touch the PRO city
	 * count, so updates never use up the limit.
	 */
	public void showAlreadyDownloadedDataConfirmationDialog(String message, String cityid, String cityName, String update){
		AlertDialog.Builder alertbox = new AlertDialog.Builder(mActivity);
		alertbox.setTitle("Update Map Pack");
		globalCityid = cityid;
		globalCityName = cityName;
		globalUpdate = update;
		alertbox.setMessage(message);
		alertbox.setCancelable(false).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String param[] = {globalCityid, globalCityName, globalUpdate};
								new LoadCityDetails().execute(param);
								dialog.cancel();
							}
						});	
		alertbox.show();
	}
}
