/*
 * Pulls map-pack data for one city from the API through ServiceConnection, parses the JSON reply
 * and writes it into the local database through DBConnector. getResponseFromApiService is the
 * entry point: it requests a fetch path, then walks each item in "Data" and each entry in that
 * item's "Locale" array. For each locale entry it inserts or updates a MapPack row, then stores
 * the server's sync index for the city. responceStatus and updateflag are reset on every call, but
 * count lives for the whole instance.
 */
package com.ixnonix.android.services;

import android.content.Context;

import com.ixnonix.android.transportmapbangkok.AppSettings;
import com.ixnonix.android.transportmapbangkok.DBConnector;

import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseParser 
{
	/**
	 * Number of MapPack rows inserted through the "transport" target in the LITE version and
	 * through the "city" target. It is never reset, so the LITE cap from
	 * AppSettings.getCityLimitForPro applies across all calls on the same instance.
	 */
	int count =0;
	Context cxt;
	 /**
	  * Value returned by getResponseFromApiService: 1 once a reply with a non-empty "Data" array
	  * is being processed, and 0 otherwise.
	  */
	 int responceStatus;
	/**
	 * True only on a full fetch (allFlag) that returned data. It selects the gated insert path;
	 * when false, every locale entry is upserted with no version or limit check.
	 */
	boolean  updateflag = true;
	
	/**
	 * Values compared with AppSettings.getCurrentVersion under the "transport" target. A version
	 * equal to FREE, or to anything other than LITE, PRO or UNLIMITED, writes no row on that path.
	 */
	private static int  FREE=-1;
	private static int  LITE =0;
	private static int  PRO  = 1;
	private static int  UNLIMITED  =2;

	public ResponseParser(Context ctx)
	{
		cxt = ctx;
		responceStatus = 0 ;
	}

	/**
	 * Builds the request path from the arguments and returns responceStatus. For example, cityID
	 * 12 with allFlag false and syncIndex 40 requests "/12/40/fetch", while allFlag true requests
	 * "/12/all/fetch" and ignores syncIndex.
	 */
	public  int getResponseFromApiService(int cityID,boolean allFlag,long syncIndex,String cityname) 
	{
		// The status and flag are reset here because the same instance can be called again after
		// an earlier run changed them.
		responceStatus = 0;
		updateflag	 = true;
		
		DBConnector connect = new DBConnector(cxt);
		
		try 
		{
			connect.open();

			String responce = "";
			ServiceConnection Service = new ServiceConnection(cxt);
			
			if(allFlag)
			{
				responce = Service.requestService("/"+cityID+"/all"+"/fetch");
			} else {
				responce = Service.requestService("/"+cityID+"/"+syncIndex+"/fetch");
			}

					System.out.println("responce = "+responce);

					String locale_title;  
					String locale_summary;
					String locale_url_for_pdf; 
					
					int LocaleIdentity=0  ,LocaleID=0 ;
					
					String Thumbnail_url = "";
					int FileOptions  = 0;

			// A null or empty reply skips parsing and the sync-index write, so the method returns
			// 0 without touching the database.
			if(responce!=null && !responce.equals("")){
				
				JSONObject	obj_response = new JSONObject(responce);		  		                 				
				JSONObject	SyncIndex_obj = obj_response.getJSONObject("SyncIndex");   
				int offlineguides_data_sync_index = SyncIndex_obj.getInt("offlineguides_data_sync_index");
				int sync_index = connect.retrive_SyncIndexCount(); 
				int sno = sync_index+1;
				JSONArray	data_array = obj_response.getJSONArray("Data");	
				System.out.println("data ="+data_array);

				if(data_array.length() > 0)
				{
					responceStatus = 1;
					// Ids continue from the current MapPack count. With 10 stored rows, the first
					// item uses 11 and the second 12, and every locale entry of an item shares
					// that item's id.
					int Mapack_id = connect.retrive_SyncMapPackCount(); 

					for(int data_loop =0;data_loop< data_array.length();data_loop++)
					{
						Mapack_id=Mapack_id+1;
						JSONObject	obj_data = data_array.getJSONObject(data_loop);						  		  

						int    Identity = obj_data.getInt("Identity");            
						double Latitude = obj_data.getDouble("Latitude");        
						double Longitude = obj_data.getDouble("Longitude");  
						int CountryCode; 
						if(obj_data.isNull("CountryCode"))
							CountryCode = 0;
						else
							CountryCode = obj_data.getInt("CountryCode");         
						int CatID = obj_data.getInt("CatID");           
						int TypeID = obj_data.getInt("TypeID");            
						int PublishID = obj_data.getInt("PublishID");        
						int ProcessingID = obj_data.getInt("ProcessingID");  
						int DownloadableMapsID = obj_data.getInt("DownloadableMapsID"); 
						
						// An incremental fetch sends every item to the else branch below, which
						// updates the row when DownloadableMapsID is already stored and inserts it
						// otherwise.
						if(allFlag == false )
							updateflag = false;

                        	JSONArray	locale_array ;

						// Thumbnail_url and FileOptions are declared outside the loop, so they are reset
						// here: an item that lacks them gets "" and 0, not the previous item's values.
						Thumbnail_url = "";
						FileOptions = 0;
						if(!obj_data.isNull("Thumbnail"))
						{
							Thumbnail_url  =  obj_data.getString("Thumbnail");           	

						}  

						if(!obj_data.isNull("MetaData"))
						{
							JSONObject	MetaData_obj = obj_data.getJSONObject("MetaData");   
							FileOptions  = MetaData_obj.getInt("FileOptions"); 

						}  

						if(!obj_data.isNull("Locale"))
						{
							locale_array = obj_data.getJSONArray("Locale");
							System.out.println("locale data="+locale_array);
 				            
							if(locale_array.length() > 0)
							{

								int itemsLocArray[] = new int[locale_array.length()];
								int itemsLocIDArray[] = new int[locale_array.length()];
								String itemsLocTitleArray[] = new String[locale_array.length()];
								String itemsLocSummaryArray[] = new String[locale_array.length()];
								String itemsLocUrlArray[] = new String[locale_array.length()];

								// The locale counter is read again from the database for each
								// item, so its ids follow the rows already stored at that point.
								int Maplocale_id = connect.retrive_LocaleCount(); 
								
								for(int loop_locale =0 ;loop_locale < locale_array.length();loop_locale++)
								{
									Maplocale_id=Maplocale_id+1;
									JSONObject	obj_locale = locale_array.getJSONObject(loop_locale);

							
									LocaleIdentity= obj_locale.getInt("LocaleIdentity");
									itemsLocArray[loop_locale]=LocaleIdentity;

									LocaleID = obj_locale.getInt("LocaleID");
									itemsLocIDArray[loop_locale]=LocaleID;

									locale_title     = obj_locale.getString("Title");
									itemsLocTitleArray[loop_locale]=locale_title;

									locale_summary     = obj_locale.getString("Summary");   
									itemsLocSummaryArray[loop_locale]=locale_summary;
									
									locale_url_for_pdf = obj_locale.getString("Url");  
									itemsLocUrlArray[loop_locale]=locale_url_for_pdf;
									
									// On a full fetch a row is written only when its
									// DownloadableMapsID is not stored yet. It is then inserted
									// when its Url is unknown and updated when the Url is already
									// present.
									if(updateflag)
									{
										String t = "transport";
										String c = "city";
										Properties p = AppSettings.getProperties(cxt);
										String defaultTarget = p.getProperty("default_target");

										if(defaultTarget.equals(t))
										{
											if(AppSettings.getCurrentVersion(cxt)==LITE)
											{
												// The LITE version stops adding rows once count
												// reaches the city limit. Rows whose Url is already
												// known are updated rather than inserted and do not
												// raise count.
												if(count < AppSettings.getCityLimitForPro(cxt) && (! connect.is_downloadable_Map_id(DownloadableMapsID)))   
												{
													if(! connect.is_Map_downloadable(obj_locale.getString("Url")))
													{
														connect.Insert_MapPack(Mapack_id,cityID,cityname,Identity, Latitude, Longitude, CountryCode, CatID, TypeID, PublishID, ProcessingID, DownloadableMapsID, Thumbnail_url, FileOptions,Maplocale_id,obj_locale.getInt("LocaleIdentity"), obj_locale.getInt("LocaleID"),obj_locale.getString("Title"),obj_locale.getString("Summary"),obj_locale.getString("Url"));
														count++;

													}
													else
													{
														connect.Update_MapPack(Mapack_id,cityID,cityname,Identity, Latitude, Longitude, CountryCode, CatID, TypeID, PublishID, ProcessingID, DownloadableMapsID, Thumbnail_url, FileOptions,Maplocale_id,obj_locale.getInt("LocaleIdentity"), obj_locale.getInt("LocaleID"),obj_locale.getString("Title"),obj_locale.getString("Summary"),obj_locale.getString("Url"));

													}

												}

											}
											else if(AppSettings.getCurrentVersion(cxt)==PRO ||AppSettings.getCurrentVersion(cxt)==UNLIMITED)
											{
												if(! connect.is_downloadable_Map_id(DownloadableMapsID))
												{
													if(! connect.is_Map_downloadable(obj_locale.getString("Url")))
													{
														connect.Insert_MapPack(Mapack_id,cityID,cityname,Identity, Latitude, Longitude, CountryCode, CatID, TypeID, PublishID, ProcessingID, DownloadableMapsID, Thumbnail_url, FileOptions,Maplocale_id,obj_locale.getInt("LocaleIdentity"), obj_locale.getInt("LocaleID"),obj_locale.getString("Title"),obj_locale.getString("Summary"),obj_locale.getString("Url"));
														
													}
													else
													{
														connect.Update_MapPack(Mapack_id,cityID,cityname,Identity, Latitude, Longitude, CountryCode, CatID, TypeID, PublishID, ProcessingID, DownloadableMapsID, Thumbnail_url, FileOptions,Maplocale_id,obj_locale.getInt("LocaleIdentity"), obj_locale.getInt("LocaleID"),obj_locale.getString("Title"),obj_locale.getString("Summary"),obj_locale.getString("Url"));

													}

												}
											}
										}
										else if(defaultTarget.equals(c))
										{
											if(! connect.is_downloadable_Map_id(DownloadableMapsID))
											{
												if(! connect.is_Map_downloadable(obj_locale.getString("Url")))
												{
													connect.Insert_MapPack(Mapack_id,cityID,cityname,Identity, Latitude, Longitude, CountryCode, CatID, TypeID, PublishID, ProcessingID, DownloadableMapsID, Thumbnail_url, FileOptions,Maplocale_id,obj_locale.getInt("LocaleIdentity"), obj_locale.getInt("LocaleID"),obj_locale.getString("Title"),obj_locale.getString("Summary"),obj_locale.getString("Url"));
													count++;

												}
												else
												{
													connect.Update_MapPack(Mapack_id,cityID,cityname,Identity, Latitude, Longitude, CountryCode, CatID, TypeID, PublishID, ProcessingID, DownloadableMapsID, Thumbnail_url, FileOptions,Maplocale_id,obj_locale.getInt("LocaleIdentity"), obj_locale.getInt("LocaleID"),obj_locale.getString("Title"),obj_locale.getString("Summary"),obj_locale.getString("Url"));

												}

											}

										}


									}else
									{
										if(connect.is_downloadable_Map_id(DownloadableMapsID))
										{
											connect.Update_MapPack(Mapack_id,cityID,cityname,Identity, Latitude, Longitude, CountryCode, CatID, TypeID, PublishID, ProcessingID, DownloadableMapsID, Thumbnail_url, FileOptions,Maplocale_id,obj_locale.getInt("LocaleIdentity"), obj_locale.getInt("LocaleID"),obj_locale.getString("Title"),obj_locale.getString("Summary"),obj_locale.getString("Url"));

										}
										else
										{
											connect.Insert_MapPack(Mapack_id,cityID,cityname,Identity, Latitude, Longitude, CountryCode, CatID, TypeID, PublishID, ProcessingID, DownloadableMapsID, Thumbnail_url, FileOptions,Maplocale_id,obj_locale.getInt("LocaleIdentity"), obj_locale.getInt("LocaleID"),obj_locale.getString("Title"),obj_locale.getString("Summary"),obj_locale.getString("Url"));
										}
									}									

								}

							}
						}
					}  	
				} 
				else{
					// An empty "Data" array returns 0, but the sync index below is still written.
					responceStatus = 0 ;
					updateflag = false;
				}
				
				 // Both branches store the same value, so the server's
				 // offlineguides_data_sync_index is saved for cityID whatever updateflag holds.
				 if(updateflag)
		          {
		        	  connect.Insert_SyncIndex(offlineguides_data_sync_index,cityID);
		        
		          }
		        else{
		        	connect.Insert_SyncIndex(offlineguides_data_sync_index,cityID);
		       
		           }
			} 

			  	

		} 
		catch (Exception e) 
		{
			// Any failure, such as a missing JSON key, returns 0 even when rows were already
			// written and the status had been set to 1.
			responceStatus = 0;
			e.printStackTrace();
		}finally{
			// The database connection is closed on every path, including after an exception.
			connect.close();
		}

		return responceStatus ;
		
	}
	
	
	
	
}
