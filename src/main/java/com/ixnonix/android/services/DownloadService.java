package com.ixnonix.android.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import com.artifex.mupdf.MuPDFCore;
import com.iauro.logger.Logger;
import com.ixnonix.android.transportmapbangkok.AppSettings;
import com.ixnonix.android.transportmapbangkok.DBConnector;
import com.ixnonix.android.transportmapbangkok.DownloadInterface;
import com.ixnonix.android.transportmapbangkok.DownloadManager;
import com.ixnonix.android.transportmapbangkok.LondonApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Properties;

public class DownloadService  extends Service  {
	
	/** 
	 * serves to download and save the map related files into the sdcard 
	 * @param DownloadInterface  is used to inform the total size and progress dynamically to the listener 
	 * @param DownloadManager is a class manages  the download related process 
	 * @param properties holds the tile size related information
	 * @param Appclass  holds the files related  information
	 * @param core is used to access the methods from the muPdfCore class 
	 * @param download  is the object for DownloadManager class
	 * @param totalPages holds the total number of pages in a pdf file
	 * @param currentPage holds the currently accessed page number
	 * @param isDownloading is a boolean used to indicate whether the map is currently downloading or not
	 * @param progress  holds the progress of map currently being downloaded
	 *  */  
	
	LondonApplication Appclass;  
	Runnable UpdateTimer1;
	private MuPDFCore core;
	DownloadManager download;  
	public  MydownloadInterface  downloadinterface;   
	Properties properties;
	int totalPages ; 
	int currentPage;
	boolean isDownloading = false;
	int progress = 0, downLoadProgress ; 
	int  height =  0, width =  0;
	int bitmapHeight = 0, bitmapWidth  =0;
	 public int returnValue = 0;
	Handler handlerTimer1;
	int downloadResult = 0;	
	public int flag = 0;
	public String globalURL = "";
	public String globalFolderName ="";
	public String CityName="";

	/** 
	 * binding is not supported, always returns null  
	 */  
	public IBinder onBind(Intent intent) 
	{
		return null;
	}

	/** 
	 * called on creation of service 
	 */  
	public void onCreate() {

		// The application object holds the download state that is shared with the rest of the app.
		Appclass = ((LondonApplication)getApplicationContext());
		isDownloading = true;
		Appclass.appIsDownloading = isDownloading;

		File getpdf = new File( Appclass.AppFolderPath);

		if(!getpdf.exists()){
			getpdf.mkdirs();
		}
	}

	/** 
	 * called while exiting the service  
	 */  
	public void onDestroy() {
		// This resets the shared state to idle values, with page counts at 1 and progress at 0.
		isDownloading = false;
		Appclass.appIsDownloading = isDownloading;
		progress = 0;
		Appclass.appProgress = progress;
		currentPage = 1; 
		Appclass.appCurrentPage = currentPage;
		totalPages = 1;
		Appclass.appTotalPages = totalPages;
		flag = 0;
		Appclass.appFlag = flag;

	}

	/** 
	 * called while for initialising the data 
	 */  
	public void onStart(Intent intent, int startid) {

		download = new DownloadManager(); 
		download.setDownloadinterface( new MydownloadInterface());
		handlerTimer1 = new Handler();
		// The download and tiling run off the main thread, and progress is published through
		// fields on the application object.
		Thread update_track_thread = new Thread(new Runnable(){
			/** 
			 * serves to download and save the map related files into the sdcard  
			 */  
			public void run() {
				
				globalURL = AppSettings.getDownloadFileURL(DownloadService.this);
				globalFolderName = AppSettings.getDownloadFileName(DownloadService.this);
				CityName = AppSettings.getDownloadFileCity(DownloadService.this);

				int tiledPages=0;

				isDownloading = true;
				Appclass.appIsDownloading = isDownloading;

				try{	

					// tile_height and tile_width must be numeric. Otherwise parseInt throws, and
					// the catch below rolls back.
					properties = AppSettings.getProperties(DownloadService.this);

					Appclass = (LondonApplication)getApplicationContext();
					bitmapHeight = Integer.parseInt(properties.getProperty("tile_height"));
					bitmapWidth = Integer.parseInt(properties.getProperty("tile_width"));

					flag = 0;
					Appclass.appFlag = flag;

					/** 
					 * calls the downloadFile in DownloadManager and call  back  indicates  whether  it is successfully  downloaded  or not 
					 */  
					downloadResult  = download.downloadFile(globalURL, globalFolderName,CityName );
					Appclass.appDownloadResult = downloadResult ;

					// A downloadFile result of 1 means the pdf is ready to be split into tiles.
					// Any other value resets state and stops the service.
					if(downloadResult == 1){
						Appclass.appDownloadResult = downloadResult;

						Appclass.appDownLoadProgress = 0;
						flag = 1;
						Appclass.appFlag = flag;

						/**uses openFile()  method to open the file which was just downloaded  */  
						core = openFile();
						totalPages = core.numPages; 
						Appclass.appTotalPages = totalPages;

						// Pages are zero-based for MuPDF and the database, but currentPage is
						// published one-based.
						for(int currentPageCount=0 ; currentPageCount < core.numPages ; currentPageCount++){
							core.gotoPage(currentPageCount);  
							progress = 0;
							currentPage = currentPageCount + 1;
							Appclass.appCurrentPage = currentPage;

							DBConnector connect = new DBConnector(DownloadService.this);
							connect.open();
							// One row per page records its height, width and page count, which is
							// keyed by globalFolderName.
							connect.insertPdfDetails(globalFolderName,""+currentPageCount,Float.toString(core.pageHeight),Float.toString(core.pageWidth),Float.toString(core.numPages));
							System.out.println("inserted in to db ="+globalFolderName);
							connect.close();	

							/**calls converttotiles for converting a page into a grid of tiles; a failed tile has rolled the job back, so no later page is tiled */  
							if(!converttotiles("page"+currentPageCount,currentPageCount)){
								break;
							}

							tiledPages =tiledPages+1;
						}

						// The pdf is deleted once every page has been tiled; a failed tile has removed it already.
						if(core.numPages==tiledPages){

							String filename = CityName+globalFolderName+".pdf";
							File file = new File(filename);
							file.delete(); 

							isDownloading = false;
							Appclass.appIsDownloading = isDownloading;
							progress = 0 ;
							Appclass.appProgress = progress ;
							currentPage = 1;
							Appclass.appCurrentPage = currentPage;
							totalPages = 1;
							Appclass.appTotalPages = totalPages;
							flag = 0;
							Appclass.appFlag = flag;

							stopSelf();

						}

					}
					else{
						isDownloading = false;
						Appclass.appIsDownloading = isDownloading;
						progress = 0 ;
						Appclass.appProgress = progress ;
						currentPage = 1;
						Appclass.appCurrentPage = currentPage;
						totalPages = 1;
						Appclass.appTotalPages = totalPages;
						Appclass.appDownLoadProgress = 0;

						stopSelf();
					}

				}catch(Exception e){
					
					File getpdf = null; 
					String filename = CityName+"/"+globalFolderName+".pdf";
					getpdf = new File(filename);
					getpdf.delete(); 
					
					DBConnector connect = new DBConnector(DownloadService.this);
					connect.open();
					connect.deleteFromPdfDetails(globalFolderName);
					System.out.println("deleted from db ="+globalFolderName);
					connect.close();
					// 6 (EXCEPTION) replaces the download's 1, so the screens report a failure
					Appclass.appDownloadResult = 6;
					isDownloading = false;
					Appclass.appIsDownloading = isDownloading;
					progress = 0 ;
					Appclass.appProgress = progress ;
					currentPage = 1;
					Appclass.appCurrentPage = currentPage;
					totalPages = 1;
					Appclass.appTotalPages = totalPages;
					flag = 0;
					Appclass.appFlag = flag;
					Appclass.appDownLoadProgress = 0;
					e.printStackTrace();
					stopSelf();
				}

			}
		});

		update_track_thread.start(); 
		// This is set again after start because onDestroy clears it. The worker thread may not yet
		// have set it.
		isDownloading = true; 
		Appclass.appIsDownloading = isDownloading;
	}

	/** 
	 * class inherits the downloadInterface and gives the progress(in percentage) and total size(in bytes)of the file being downloaded 
	 */  
	public class MydownloadInterface implements DownloadInterface{

		/* 
		 * call back function
		 * this is used upadage the progress dynamically 
		 * @param progress holds value in percentage of the progress done so far in downloading
		 * @param totalSize holds the total size of the map file currently being downloaded
		 */
		@Override
		public void getprogress(int progress,double totalSize) {
			downLoadProgress = progress; 

			download.totalsize = totalSize;

			// The total-size flag is updated only while progress is below 100. In both branches
			// the percentage is copied from the DownloadManager rather than from the progress
			// argument.
			if(download.progress != 100){	
				// A total size of -1 means the size is unknown.
				if(download.totalsize != -1){
					Appclass.appGotTotalSize = true;
				}else{
					Appclass.appGotTotalSize = false;
				}

				Appclass.appDownLoadProgress = download.progress;
			}else{
				Appclass.appDownLoadProgress = download.progress;
			}

		}
	}

	/** 
	 * method used for open a file
	 */  
	public MuPDFCore openFile(){

		String state = Environment.getExternalStorageState();
		File file;
		// Both read/write and read-only media are accepted, since the pdf only has to be read.
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			System.out.println("Media mounted read/write");
		}
		else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
		{
			System.out.println("Media mounted read only");
		}
		else
		{
			System.out.println("No media at all!\n");
			return null;
		}

		globalFolderName = AppSettings.getDownloadFileName(DownloadService.this);
		CityName = AppSettings.getDownloadFileCity(DownloadService.this);

		String filename = CityName+globalFolderName+".pdf";

		MuPDFCore mcore;
		try
		{
			System.out.println("Trying to open "+filename);
			mcore = new MuPDFCore(filename);			
		}
		catch (Exception e)
		{
			filename = CityName+globalFolderName+".pdf";
			file = new File(filename);  
			file.delete();
			Logger.sendEventLog("LondonMapPDF",Appclass.getdevid(), "open file catch", e.toString());
			return null;
		}
		return mcore;
	}

	/** 
	 * converts the page to tiles, each has the bitmapHeight and bitmapWidth
	 */  
	public boolean converttotiles(String page , int pageCount){

		float width =core.pageWidth; 
		float height =core.pageHeight;

		boolean downloadstatus = false;

		int missWidth=0,missHeight=0,wCount=0,hCount=0;
		float temp=0;

		// Number of whole tiles across and down; the fractional remainder is handled by the extra
		// last column and row. For example, a 1000x700 page with 256x256 tiles gives wCount 3 and
		// hCount 2.
		wCount = (int)(width/bitmapWidth);
		hCount = (int)(height/bitmapHeight);

		// Remainder width for the last column. With 1000 / 256 this is 1000 % 256 = 232. When the
		// page divides evenly there is none, and the last whole column is the last column.
		if( (bitmapWidth*(wCount))!=width ){
			missWidth=(int)(width%bitmapWidth);
		}
		if(missWidth==0){
			wCount--;
			missWidth=bitmapWidth;
		}
		// Remainder height for the last row. With 700 / 256 this is 700 % 256 = 188; likewise
		// the last whole row when none.
		if( (bitmapHeight*(hCount))!=height ){
			missHeight=(int)(height%bitmapHeight);
		}
		if(missHeight==0){
			hCount--;
			missHeight=bitmapHeight;
		}

		File folder_name;
		folder_name = new File(CityName+"/"+globalFolderName+"/");  
		if(!folder_name.exists()){
			folder_name.mkdirs();
		}

		// share of the page progress that one tile represents
		float count = 100f/((float)(wCount+1)*(hCount+1));
		// Both loops use <=, so the last row and column, hCount and wCount, are sized from
		// missHeight and missWidth.
		for( int h = 0; h <= hCount; h++)
		{ 
			for ( int w = 0; w <= wCount; w++)
			{ 
				Bitmap bitmap = null;						
				// Progress accumulates as a float and is truncated to an int for display. It only
				// grows while it is below 100.
				if(progress<100){
					temp += count;
					progress = (int)temp;
					Appclass.appProgress = progress ; 
				}

				try{
					// The bottom-right corner tile uses both remainders. Its completion sets
					// progress to exactly 100, which absorbs any rounding shortfall.
					if( w == wCount && h == hCount)
					{
						bitmap = Bitmap.createBitmap(missWidth, missHeight, Bitmap.Config.ARGB_8888);
						bitmap.setDensity(1);
						MuPDFCore.drawPage(bitmap,(int)width,(int)height,w*bitmapWidth,h*bitmapHeight,missWidth,missHeight); 
						progress = 100;
						Appclass.appProgress = progress ;

					}

					else if(h == hCount)
					{	
						bitmap = Bitmap.createBitmap(bitmapWidth, missHeight, Bitmap.Config.ARGB_8888);
						bitmap.setDensity(1);
						MuPDFCore.drawPage(bitmap,(int)width,(int)height,w*bitmapWidth,h*bitmapHeight,bitmapWidth,missHeight); 				
					}
					else if(w == wCount)
					{
						bitmap = Bitmap.createBitmap(missWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
						bitmap.setDensity(1);
						MuPDFCore.drawPage(bitmap,(int)width,(int)height,w*bitmapWidth,h*bitmapHeight,missWidth,bitmapHeight); 				
					}				
					else
					{ 
						bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
						bitmap.setDensity(1);
						MuPDFCore.drawPage(bitmap,(int)width,(int)height,w*bitmapWidth,h*bitmapHeight,bitmapWidth,bitmapHeight);	 	
					}
					// Tiles are saved as CityName/globalFolderName/pageN/bitmap_w_h.jpg at JPEG
					// quality 70.
					File folder_name1 = new File(CityName+"/"+globalFolderName+"/"+page+"/");  
					folder_name1.mkdirs();

					File temp_bitmapFile=new File(CityName+"/"+globalFolderName+"/"+page+"/"+"bitmap_"+w+"_"+h+".jpg");				
					temp_bitmapFile.createNewFile();
					FileOutputStream fos = new FileOutputStream(temp_bitmapFile); 		
					try{
						bitmap.compress(Bitmap.CompressFormat.JPEG, 70, fos);
						fos.flush(); 
					}finally{
						fos.close();		
						// Each bitmap is recycled once written, or failing, so only one tile's
						// pixels are held at a time.
						bitmap.recycle();
					}

					downloadstatus=true;

				}catch (Exception e) {

					File getpdf = null;  
					String filename = CityName+"/"+globalFolderName+"/";
					getpdf = new File(filename);
					System.out.println("----path"+ getpdf.getPath());	
					// Only an empty folder can be deleted, so the page folders' tiles go first.
					File[] pageFolders = getpdf.listFiles();
					for(int i = 0; pageFolders != null && i < pageFolders.length; i++){
						for(File tile : pageFolders[i].listFiles()){
							tile.delete();
						}
						pageFolders[i].delete();
					}
					getpdf.delete();
					new File(CityName+globalFolderName+".pdf").delete();
					
					DBConnector connect = new DBConnector(DownloadService.this);
					connect.open();
					connect.deleteFromPdfDetails(globalFolderName);
					System.out.println("deleted from db ="+globalFolderName);
					connect.close();
					// 5 (IO_EXCEPTION) replaces the download's 1, so the screens report a failure
					Appclass.appDownloadResult = 5;
					isDownloading = false;
					Appclass.appIsDownloading = isDownloading;
					progress = 0 ;
					Appclass.appProgress = progress ;
					currentPage = 1;
					Appclass.appCurrentPage = currentPage;
					totalPages = 1;
					Appclass.appTotalPages = totalPages;
					flag = 0;
					Appclass.appFlag = flag;
					Appclass.appDownLoadProgress = 0;
					e.printStackTrace();
					stopSelf();
					downloadstatus=false;
					return downloadstatus;
				}
			}

		}
		return downloadstatus;
	}
}
