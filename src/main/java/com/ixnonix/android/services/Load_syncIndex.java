/*
 * Fetches a sync-index response over HTTP as soon as it is constructed. The constructor reads the
 * "url_for_syncIndexCity" entry from the service properties, sends an empty POST to that address
 * and keeps the response body as text in line.
 */
package com.ixnonix.android.services;

import android.content.Context;

import com.ixnonix.android.transportmapbangkok.AppSettings;

import java.io.IOException;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class Load_syncIndex{


	/**
	 * Holds the response body once the constructor returns. It keeps its initial "" when the
	 * request or the body read throws IOException, so callers read it straight after new.
	 */
	public String line = "";
	public Load_syncIndex(Context cxt)
	{
		
		try {
			String servicecall = "";
			DefaultHttpClient mHttpClient = new DefaultHttpClient();
			Properties properties = AppSettings.getServiceProperties(cxt);
			
				servicecall = properties.getProperty("url_for_syncIndexCity");
           		
			HttpPost httpPost  = new HttpPost(servicecall);
			
			HttpResponse httpResponse =mHttpClient.execute(httpPost); 
			HttpEntity respEntity = httpResponse.getEntity();
			line = EntityUtils.toString(respEntity);
			mHttpClient.getConnectionManager().shutdown();
		    System.out.println("sync index========="+ line);

		} catch (IOException e) {
			e.printStackTrace();
		}
		
	
	}

}
