/*
 * Downloads a map PDF, cuts every page into JPEG tiles of a size read from the app settings, and
 * records each page's size in the database. The constructor does the whole job: it creates the
 * base folder, reads the tile size, then runs DownloadFile and waits for its result. DownloadFile
 * fetches the file, opens it with MuPDFCore, and calls converttotiles once per page. While it
 * works, it writes page and progress counters into the Splash task.
 */
package com.ixnonix.android.transportmapbangkok;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Environment;

import com.artifex.mupdf.MuPDFCore;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

/**
 *  Downloads a map pdf, splits each of its pages into jpg tiles on the sdcard
 *    and stores the page details in the database.
 * */
public class Download_Map{

	String pdfFolderName;
	Properties properties;
	String baseFolderPath;
	/**
	 * Page counters; the loop reports page numbers to splashObj instead of setting these fields.
	 */
	public int totalPages, currentPage;
	/**
	 * Percentage of the current page's tiles written, from 0 to 100; it starts again at 0 for each
	 * page.
	 */
	public int progress =0; 
	private MuPDFCore core;
	int height=0, width=0, bitmapHeight=0, bitmapWidth=0;
	public int returnValue=0;
	/**
	 * Result codes: 1 means the download succeeded, and 6 is returned when anything in
	 * doInBackground throws.
	 */
	private static int SUCCESSFULLY_DOWNLOADED = 1, EXCEPTION = 6;
	int downloadResult=0;
	String URL;
	Context ctx;
	Splash.DownloadFile1 splashObj;
	LondonApplication Appclass;
	/**
	 * @method      : Download_Map
	 */
	public Download_Map() {
		progress=0;
	}
	/**
	 * @method      : Download_Map
	 * @params      : Context context
	 */
	public Download_Map(Context context, String URL, String baseFolerPath, Splash.DownloadFile1 splash) {

		this.ctx = context;
		this.URL = URL;
		properties=AppSettings.getProperties(ctx);
		Appclass = (LondonApplication)ctx.getApplicationContext();
		// Keeps the last URL path segment and drops ".pdf" from it, so ".../maps/city.pdf" gives
		// "city". This name is used for the folder, the file and the database key.
		this.pdfFolderName = Appclass.extractPdfName(URL).replace(".pdf","");
		this.splashObj = splash;
		this.baseFolderPath = baseFolerPath;
		File f1 = new File(baseFolderPath);
		f1.mkdir();
		// parseInt throws NumberFormatException if "tile_height" or "tile_width" is missing or not
		// a number.
		bitmapHeight = Integer.parseInt(properties.getProperty("tile_height"));
		bitmapWidth = Integer.parseInt(properties.getProperty("tile_width"));
		try {
			// The constructor blocks on get() until the background task finishes, and returnValue
			// is then doInBackground's result (onPostExecute runs later on the main thread). The
			// task runs on the thread pool: Splash calls this from its own AsyncTask, and execute()
			// would queue it behind that one on the serial executor, so neither would ever end.
			returnValue = new DownloadFile().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}

	}

	/**
	 * @method      : openFile
	 * @params      : void
	 * @description : To open the downloaded file.
	 */
	public MuPDFCore openFile() {
		MuPDFCore core = null;
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			// Builds the path by plain concatenation, so baseFolderPath must already end with a
			// separator.
			String mPath = baseFolderPath + pdfFolderName + ".pdf";
			try {
				core = new MuPDFCore(mPath);
			}
			catch (Exception e) {
				System.out.println(e);
				core = null;
			}
		}
		return core;
	}
	/**
	 * @class       : DownloadFile
	 */
	class DownloadFile extends AsyncTask<Integer, String, Integer> {
		int count=0;

		protected void onPreExecute() {}
		/**
		 * Download file in background thread.
		 **/
		@Override
		protected Integer doInBackground(Integer... params) {

			try {
				DownloadManager download = new DownloadManager();
				// The result is compared to SUCCESSFULLY_DOWNLOADED; any other code is passed back
				// unchanged.
				downloadResult = download.downloadFile(URL, pdfFolderName, baseFolderPath);
				if (downloadResult == SUCCESSFULLY_DOWNLOADED) {
					if (core == null)
						core = openFile();
					if (core != null) {
						if( splashObj != null) splashObj.TotalPages = core.numPages;
						for (int i =0;i<core.numPages;i++) {
							core.gotoPage(i);
							if( splashObj != null) splashObj.currentPage =  i+1;
							// Resets the per-page progress so the Splash bar starts again for each
							// page.
							progress = 0;
							converttotiles("page"+i,i);
							count++;
							DBConnector connect = new DBConnector(ctx);
							connect.open();
							// Stores one row per page, holding its index, height, width and page
							// count, all as strings.
							connect.insertPdfDetails(pdfFolderName, ""+i, Float.toString(core.pageHeight), Float.toString(core.pageWidth), Float.toString(core.numPages));
							System.out.println("inserted in to db ="+pdfFolderName);
							connect.close();
						}
						return  downloadResult;
					}
				} else
					return downloadResult;
			} catch (Exception e) {
				e.printStackTrace();
				return EXCEPTION;
			}
			// Reached only when the download succeeded but the PDF could not be opened.
			return 0;
		}

		/**
		 * Deletes the downloaded pdf once all its pages are tiled, or after a failed download.
		 **/
		protected void onPostExecute(Integer result) {
			if (downloadResult == SUCCESSFULLY_DOWNLOADED) {
				// Deletes the PDF only when every page has been tiled; count goes up once for each
				// finished page.
				if (core != null && core.numPages == count){
					String filePath = baseFolderPath + pdfFolderName + ".pdf";// Creating
																				// full
																				// path
																				// to
																				// pdf
					File file = new File(filePath);
					file.delete();
					Download_Map.this.returnValue = SUCCESSFULLY_DOWNLOADED;
				}
			}else{
				Download_Map.this.returnValue = downloadResult;
				String filePath = baseFolderPath + pdfFolderName + ".pdf";
				File file = new File(filePath);
				file.delete();
			}
		}
		/**
		 * @method      : converttotiles
		 * @param       : String pageNo
		 * @param       : int pageNo1
		 * @description : Creates individual jpg files of each tile.
		 */
		public boolean converttotiles (String pageNo,int pageNo1) {
			String[] params = new String[] {"page",pageNo1+""};
			float pageWidth  = core.pageWidth;
			float pageHeight = core.pageHeight;
			int x1=0,y1=0;
			// Counts the whole tiles per axis, and x1/y1 hold the leftover width and height. For
			// example, a 1000x700 page with 256x256 tiles gives wcount=3, hcount=2, x1=232 and
			// y1=188.
			int wcount = (int) (pageWidth /bitmapWidth);
			int hcount = (int) (pageHeight /bitmapHeight);

			if ((bitmapWidth *wcount) !=pageWidth ) {
				x1 =(int) (pageWidth%bitmapWidth);
			}
			if ((bitmapHeight *hcount) !=pageHeight ) {
				y1 = (int) (pageHeight%bitmapHeight);
			}
			File f1 = new File(baseFolderPath+"/"+pdfFolderName+"/");
			if(!f1.exists()) f1.mkdirs();
			float temp=0.0f;
			// Each tile adds this share of 100. The loops run over (wcount+1)*(hcount+1) tiles, so
			// the example above has 12 tiles at about 8.33 each.
			float count1 = 100.0f/(float)((wcount+1) * (hcount+1));
			System.out.println("count "+ count1);
			for(int height1 =0;height1<=hcount;height1++) {
				for(int width1=0;width1<=wcount;width1++){
					if(progress<100){
						temp +=count1;
						System.out.println("temp = "+temp);
						progress =(int) temp;
						if( splashObj != null) splashObj.progress =progress;
						publishProgress(params);
					}
					try{
						Bitmap bit=null;
						// The last column and last row use the leftover sizes x1 and y1, so the
						// corner tile is x1 by y1. The corner tile also forces progress to 100, to
						// cover rounding loss.
						if(width1 ==wcount && height1==hcount) {
							bit =  Bitmap.createBitmap( x1, y1, Bitmap.Config.ARGB_8888 ); 
							bit.setDensity(1);
							// Draws the region of the full page that starts at this tile's pixel
							// offset, in a patch the size of the bitmap.
							MuPDFCore.drawPage(bit,(int)pageWidth,(int)pageHeight,bitmapWidth*width1,bitmapHeight*height1, x1, y1);
							progress =100;
							if( splashObj != null) splashObj.progress =progress;
							publishProgress(params);
						}else if(height1==hcount) {
							bit =  Bitmap.createBitmap( bitmapWidth, y1, Bitmap.Config.ARGB_8888 ); 
							bit.setDensity(1);
							MuPDFCore.drawPage(bit,(int)pageWidth,(int)pageHeight,width1*bitmapWidth,height1*bitmapHeight, bitmapWidth, y1);
						}else if(width1==wcount) {
							bit =  Bitmap.createBitmap( x1, bitmapHeight, Bitmap.Config.ARGB_8888 ); 
							bit.setDensity(1);
							MuPDFCore.drawPage(bit,(int)pageWidth,(int)pageHeight,width1*bitmapWidth,height1*bitmapHeight, x1, bitmapHeight);
						}else {
							bit =  Bitmap.createBitmap( bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888 ); 
							bit.setDensity(1);
							MuPDFCore.drawPage(bit,(int)pageWidth,(int)pageHeight,width1*bitmapWidth,height1*bitmapHeight, bitmapWidth, bitmapHeight);
						}
						new File(baseFolderPath+pdfFolderName+"/"+pageNo+"/").mkdirs();
						// Each tile is saved as bitmap_<column>_<row>.jpg in a folder for its page
						// under the PDF's name.
						File f=new File(baseFolderPath+ pdfFolderName+ "/"+pageNo+"/" +"bitmap_"+width1+"_"+height1+".jpg");
						f.createNewFile();
						FileOutputStream fo;
						fo = new FileOutputStream(f);
						// Saves at JPEG quality 60, then recycles the bitmap to free its pixels
						// before the next tile.
						bit.compress(Bitmap.CompressFormat.JPEG, 60, fo);  
						fo.flush();
						fo.close();
						bit.recycle();
					}catch(Exception e){
						e.printStackTrace();
					}
				}
			} 
			return true;
		}
	}
}
