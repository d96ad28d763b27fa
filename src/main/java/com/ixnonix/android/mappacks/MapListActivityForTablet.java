/*
 * Shows a sectioned list of map PDFs grouped by city, read from table DB001, and marks a map as
 * downloaded when its folder exists and the database knows it. A tap on a downloaded map calls the
 * host's changeMap. A tap on any other map asks to download it; Yes stores the target in
 * AppSettings, sets the app-wide downloading flag, starts DownloadService and calls the host's
 * startHandler. The fragment and its inner adapter share contentsArrayList and mSeparatorsSet,
 * where separator positions are indices into that list. onAttach must run before onActivityCreated
 * because ctx is taken from mActivity.
 */
package com.ixnonix.android.mappacks;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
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
import com.ixnonix.android.tiledscrollview.TiledScrollView;
import com.ixnonix.android.transportmapbangkok.AppSettings;
import com.ixnonix.android.transportmapbangkok.DBConnector;
import com.ixnonix.android.transportmapbangkok.DownloadManager;
import com.ixnonix.android.transportmapbangkok.LondonApplication;
import com.ixnonix.android.transportmapbangkok.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;
import java.util.TreeSet;

public class MapListActivityForTablet extends Fragment{
	/**
	 * Set in onAttach by a cast, so attaching to any other activity type throws
	 * ClassCastException.
	 */
	MapPDFActivityForTablet mActivity;
	/**
	 * Indices in contentsArrayList that hold city header rows; getItemViewType decides a row's
	 * type by looking its position up here.
	 */
	TreeSet<Integer> mSeparatorsSet;
	MyCustomAdapter customAdapter;
	Context ctx;
	private TiledScrollView tsv;
	/**
	 * Header and map rows mixed in display order, so a ListView position is an index into this
	 * list.
	 */
	ArrayList<ArrayStructure> contentsArrayList;
	LondonApplication AppClass;
	Properties properties;
	DownloadManager dm;
	/**
	 * FOLDER, FILEURL and CITY are written when the confirmation dialog opens and read by its Yes
	 * handler, so they always hold the values of the last dialog shown.
	 */
	String FOLDER = "";
	String FILEURL = "";
	String CITY = "";
	int currentDownloadPosition;
	String CurrentDownload = "";
	/**
	 * True only between onResume and onPause.
	 */
	boolean isOnScreen=false;
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		contentsArrayList = new ArrayList<ArrayStructure>();	
		// ctx is the host activity, which onAttach has already stored.
		ctx=mActivity;
		AppClass=(LondonApplication)ctx.getApplicationContext();
		properties=AppSettings.getProperties(ctx);
		tsv = (TiledScrollView)mActivity.findViewById(R.id.scrollView);
		ListView maplist =(ListView)getActivity().findViewById(R.id.maplist);		
		// A zero cache colour hint makes the scroll cache transparent, so the row backgrounds stay
		// visible while the list flings.
		maplist.setCacheColorHint(0);
		mSeparatorsSet = new TreeSet<Integer>();
		customAdapter = new MyCustomAdapter(ctx);
		maplist.setAdapter(customAdapter);	
		// fillArrayList builds a second adapter and puts it on the list in place of the one set
		// just above.
		fillArrayList();
		customAdapter.notifyDataSetChanged();
		maplist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// Header rows are disabled by isEnabled, so taps reach this handler only for map
				// rows.
				ArrayStructure content = contentsArrayList.get(position);
				File src = new File(AppClass.AppFolderPath + content.City+"/"+AppClass.extractPdfName(content.URL).replace(".pdf", ""));
				try {				
					// While a download runs, a tap on the map being downloaded gets a wait dialog.
					// Other undownloaded maps still get the confirmation, and its Yes handler
					// refuses to start a second download.
					if(AppClass.appIsDownloading){
						String currentUrl=AppSettings.getDownloadFileURL(ctx);
						 if(content.URL.equals(currentUrl)){
								showErrorDialog("Processing this map please wait.","Download in progress","Ok");
								return;									
						 }
						if(!content.isDownloaded){
							showDownloadConfirmationDialog("Download and save " +AppClass.extractPdfName(content.URL)+" ?",content.URL,content.City);
						return;
						}else{
							mActivity.changeMap(content.URL,content.City);
							return;
						}
							 
					}else{
						if(!content.isDownloaded){					
							currentDownloadPosition=position;
							showDownloadConfirmationDialog("Download and save " +AppClass.extractPdfName(content.URL)+" ?",content.URL,content.City);
							return;
						 }else{
							mActivity.changeMap(content.URL,content.City);
							return;
						 }						 
					}
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		maplist.setOnScrollListener(new AbsListView.OnScrollListener(){
			// Looked up once when the listener is built; it acts as a floating header above the
			// list.
			TextView headerText =(TextView)getActivity().findViewById(R.id.header_text);
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {				
				// Both branches show the city of the top row, because a header's MapName holds its
				// city name. For example, with rows [A header, A1, B header] and B header at the
				// top, the text shows "B". The header is hidden while row 0 is the top row.
				ArrayStructure content = contentsArrayList.get(firstVisibleItem);
				
				if(firstVisibleItem>0){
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
    }
	/**
	 * Rebuilds the flat row list from DB001 sorted by CN, putting one separator row before each
	 * run of rows that share a city. The adapter created here takes the old one's place on the
	 * ListView, so the notifications below reach the list.
	 */
	public void fillArrayList(){
		contentsArrayList =new  ArrayList<ArrayStructure>();
		mSeparatorsSet = new TreeSet<Integer>();
		customAdapter = new MyCustomAdapter(ctx);
		((ListView)getActivity().findViewById(R.id.maplist)).setAdapter(customAdapter);
		// placeholder that matches no city, so the first row starts a new section
		String tempCity = "asdfghjkl";
		DBConnector connect = new DBConnector(ctx);
		ArrayStructure content ;
		File d;
		connect.open();
			String query = "select * from DB001 ORDER BY CN";
			Cursor cur = connect.fetchvalue(query);
			if (cur!=null) {
			cur.moveToFirst();
			if (cur.getCount()>0) {			
				while (!cur.isAfterLast()) {
					content = new ArrayStructure();
					// The query orders rows by CN, so maps of one city come in a run. Each pass
					// either adds a header without moving the cursor, or adds the map row and
					// advances. For cities A, A, B this gives rows [A header, A1, A2, B header,
					// B1] and separators {0, 3}.
					if (cur.getString(cur.getColumnIndex("CN")).equals(tempCity)) {	
						content.id=cur.getInt(cur.getColumnIndex("ID"));
						content.MapName=cur.getString(cur.getColumnIndex("LN"));
						content.URL=cur.getString(cur.getColumnIndex("FP"));
						content.City=cur.getString(cur.getColumnIndex("CN"));
						content.FolderName=(AppClass.extractPdfName(content.URL)).replace(".pdf", "");
						d=new File(AppClass.AppFolderPath + content.City+"/"+content.FolderName);
						// A map counts as downloaded only when its folder exists and isPdfInDb
						// also reports its folder name.
						if(d.exists()){
							if(!connect.isPdfInDb(content.FolderName)){
								content.isDownloaded=false;						
							}else{
								content.isDownloaded=true;									
							}				 
						 }else{
							content.isDownloaded=false;		 
						 }
						content.isSeprator=false;
						customAdapter.addItem(content);
						cur.moveToNext();
					} else {
						// new city: add a header; the cursor stays so this row is added as an item next
						tempCity=cur.getString(cur.getColumnIndex("CN"));
						content.MapName=tempCity;
						content.isSeprator=true;
						// addSeparatorItem records the index it just appended, so mSeparatorsSet
						// must be rebuilt whenever contentsArrayList is.
						customAdapter.addSeparatorItem(content);	
					}
				}
			}					
			cur.close();
		}		
		connect.close();
		customAdapter.notifyDataSetChanged();	
	}
	/**
	 * Shows nothing for a null or empty message.
	 */
	public void ShowToast(String message){		
		if (message==null || message.equals("")) {		
		}else {
			Toast t=Toast.makeText(ctx, message, Toast.LENGTH_LONG);
			t.show();
		}		
	}
	/**
	 * The dialog cannot be dismissed with Back, so the user must answer Yes or No.
	 */
	public void showDownloadConfirmationDialog(String message,String URL,String cityName)
	{
		AlertDialog.Builder alertbox = new AlertDialog.Builder(ctx);
		alertbox.setTitle("Save PDF");
		alertbox.setMessage(message);
        FOLDER=(AppClass.extractPdfName(URL)).replace(".pdf", "");
        CITY=AppClass.AppFolderPath+cityName+"/";
        FILEURL=URL;
		alertbox.setCancelable(false)
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
		})
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {					
						// The dialog is also offered while a download runs, so Yes checks the flag
						// again and shows an error instead of starting a second download.
						if (!AppClass.appIsDownloading) {							
							// The target is stored before the service starts; the click handler
							// later compares taps with getDownloadFileURL to spot the map in
							// progress.
							AppSettings.setDownloadFileName(ctx,FOLDER);
							AppSettings.setDownloadFileCity(ctx,CITY);
							AppSettings.setDownloadFileURL(ctx,FILEURL);
							// Set here as well as by the service, so the poll started below keeps
							// running until the service has started.
							AppClass.appIsDownloading=true;
							Intent intent = new Intent(mActivity,DownloadService.class);
							mActivity.startService(intent);
							mActivity.startHandler();
						} else {
							showErrorDialog("Can not start new process untill current process finishes","","Cancel");
						}
						dialog.cancel();
					}
		});
		alertbox.show();
	}
	/**
	 * Shows a dialog with one neutral button that only closes it; it cannot be dismissed with
	 * Back.
	 */
	public void showErrorDialog(String msg,String title,String buttonText)
	{
		AlertDialog.Builder alertbox = new AlertDialog.Builder(ctx);
		alertbox.setTitle(title);
		alertbox.setMessage(msg);	
		alertbox.setCancelable(false);
		alertbox.setNeutralButton(buttonText, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
		});
		alertbox.show();
	}
	/**
	 * One list row. For a header only MapName, which holds the city name, and isSeprator are set.
	 */
	class ArrayStructure{
		String MapName,City,URL,FolderName;
		int id;
		boolean isSeprator,isDownloaded;
	}
	/**
	 * It declares two view types, so ListView recycles header and map views in separate pools.
	 * getView depends on this because header styling (white text, fixed height, bar background) is
	 * never reset for map rows.
	 */
	class MyCustomAdapter extends BaseAdapter{
		Context mContext;
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
		private LayoutInflater mInflater;     
		/**
		 * Read through the fragment's getResources when the adapter is built, so the adapter must
		 * be created while the fragment is attached.
		 */
		float scale = getResources().getDisplayMetrics().scaledDensity;	
		String imgPath;
		public MyCustomAdapter(Context context) {
			mContext = context;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		public void addItem(final ArrayStructure item) {		
			contentsArrayList.add(item);
		}	
		/**
		 * Unlike addItem, this notifies at once; fillArrayList sends a final notification after
		 * the last map row.
		 */
		public void addSeparatorItem(final ArrayStructure item) {
			contentsArrayList.add(item);
			mSeparatorsSet.add(contentsArrayList.size() - 1);
			notifyDataSetChanged();
		}
		@Override
		public int getItemViewType(int position) {
			return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
		}
		@Override
		public int getViewTypeCount() {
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
		/**
		 * Header rows return false, so they cannot be tapped or selected.
		 */
		public boolean isEnabled(int position) {
			boolean enabled = false;
			int type = getItemViewType(position);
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
			if (convertView == null) {				
				// Both row types inflate the same layout; the switch below shows or hides its
				// parts by type.
				convertView = ((LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.map_list_list_adapter, null);			
				
			}
			TextView tv = (TextView)convertView.findViewById(R.id.map_country_name);
			TextView tv1 = (TextView)convertView.findViewById(R.id.pdf_url);
			ImageView iv=(ImageView)convertView.findViewById(R.id.imageview);
			ImageView iv1=(ImageView)convertView.findViewById(R.id.imageview1);
			int type = getItemViewType(position);
			ArrayStructure contents = contentsArrayList.get(position);
			switch(type){
				case TYPE_ITEM:
					iv.setVisibility(View.VISIBLE);
					iv1.setVisibility(View.VISIBLE);
					tv1.setVisibility(View.VISIBLE);
					tv.setText(contents.MapName);
					tv1.setText(contents.URL);
					// The downloaded marker is imageview1. INVISIBLE keeps its space, so text
					// positions match between downloaded and undownloaded rows.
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
					LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.linearLayout);
					// The header height is 30 scaled pixels; for example, a scaledDensity of 1.5
					// gives 45 px.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, (int)(30 * scale));		
					layout.setLayoutParams(params);
					layout.setPadding(5, 0, 5, 0);
					layout.setBackgroundResource(R.drawable.bluebar);
					break;
			}			
			// Every row, header or map, gets the same selected_plane background.
			convertView.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_plane));
			return convertView;
		}
		
	}	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MapPDFActivityForTablet) activity;
		Log.d("left pane"," attach");
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.map_list_layout_tablet, container,false);
		
		return view;
	}
	@Override
	public void onPause() {
		super.onPause();
		isOnScreen=false;	
		Log.d("left pane"," pause");
	}
	@Override
	public void onStop() {
		super.onStop();
		Log.d("left pane"," stop");
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("left pane"," destroy");
	}
	@Override
	public void onDetach() {
		super.onDetach();
		Log.d("left pane"," detach");
	}
	@Override
	public void onResume() {
		super.onResume();
		isOnScreen=true;
		// Redraws rows, for example after returning from the map view.
		customAdapter.notifyDataSetChanged();
		boolean appIsDownloading =AppClass.appIsDownloading;		
		// The purchase flag is read once and cleared after the rebuild, so later resumes do not
		// reload the list.
		if(AppClass.purchasedMapPack){
			mSeparatorsSet = new TreeSet<Integer>();
			contentsArrayList = new ArrayList<ArrayStructure>();
			fillArrayList();
			AppClass.purchasedMapPack=false;
			customAdapter.notifyDataSetChanged();
		}
		if(!AppClass.appIsDownloading){
			// This stops a service that is still running when the app is not downloading.
			if(isMyServiceRunning()){
				getActivity().stopService(new Intent(getActivity(),DownloadService.class));
			}	
		}
	}
	/**
	 * Passing Integer.MAX_VALUE asks for all running services; the check matches DownloadService
	 * by its fully qualified class name.
	 */
	private boolean isMyServiceRunning() {
	    ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
	    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
	        if ("com.ixnonix.android.services.DownloadService".equals(service.service.getClassName())) {
	            return true;
	        }
	    }
	    return false;
	}
}
