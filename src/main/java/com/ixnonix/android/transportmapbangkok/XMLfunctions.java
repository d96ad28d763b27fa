package com.ixnonix.android.transportmapbangkok;

import android.content.Context;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fetches and reads the service's city list: RECORD elements with cityid, cityname and nummaps.
 */
public class XMLfunctions {

	/**
	 * Kept by the constructor for getXML, which is static.
	 */
	static Context ctx;

	public XMLfunctions(Context context) {
		// Each new instance replaces the shared context; getXML uses the last one, so one must be
		// made first.
		ctx = context;
	}

	/**
	 * GETs the url_for_cityList service property and returns the body, or null when the request
	 * fails with an IOException.
	 */
	public static String getXML() {
		String line = null;
		try {
			DefaultHttpClient mHttpClient = new DefaultHttpClient();
			Properties properties = AppSettings.getServiceProperties(ctx);
			HttpGet httpGet = new HttpGet(properties.getProperty("url_for_cityList"));
			HttpResponse httpResponse = mHttpClient.execute(httpGet);
			HttpEntity respEntity = httpResponse.getEntity();
			// The body is returned whatever the status code; UTF-8 applies when the response names
			// no charset.
			line = EntityUtils.toString(respEntity, "UTF-8");
			mHttpClient.getConnectionManager().shutdown();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return line;
	}

	/**
	 * Parses the xml text into a Document, or returns null when it cannot be parsed.
	 */
	public static Document XMLfromString(String xml) {
		Document doc = null;
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			doc = db.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}

	/**
	 * The text of the first child element named str, or "" when there is none.
	 */
	public static String getValue(Element item, String str) {
		// getElementsByTagName looks through all descendants in document order, not only direct
		// children.
		NodeList n = item.getElementsByTagName(str);
		if (n.getLength() == 0)
			return "";
		return n.item(0).getTextContent();
	}
}
