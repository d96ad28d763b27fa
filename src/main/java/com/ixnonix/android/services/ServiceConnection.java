/*
 * Sends application and device details to a web service as an OAuth-signed HTTP POST and returns
 * the response body as a string. The constructor loads the consumer key, secret and base URL from
 * a raw properties resource, then builds one signpost consumer and one thread-safe HTTP client
 * that every later call shares. requestService joins the base URL with a relative path and
 * attaches a hand-built OAuth header from getHeader, which uses generateNonce. It then sets a form
 * body, signs the request through the consumer and executes it. Caught failures are printed, and
 * the methods then return an empty or null string instead of throwing.
 */
package com.ixnonix.android.services;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.ixnonix.android.transportmapbangkok.R;
import com.ixnonix.android.util.Base64Coder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;

import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

/**
 * 
 * Instances of this Class are used to connect application with service
 * 
 */
public class ServiceConnection
{
	/**
	 * Signs each outgoing post; it is built from the same key and secret that getHeader uses.
	 */
	private CommonsHttpOAuthConsumer mConsumer;
	/**
	 * Shared by all calls; its thread-safe connection manager lets several threads call
	 * requestService on one instance.
	 */
	private HttpClient mClient;
	private String consumerKey;
	private String consumerSecret;
	/**
	 * Joined directly with the path given to requestService, so any separator must come from one
	 * of the two.
	 */
	private String base_url;
	private Context context;
	private Properties properties;

	/**
	 * Constructor
	 * 
	 * reads config file
	 * sets oauth
	 * sets connection properties
	 * 
	 * @param c
	 */
	public ServiceConnection(Context c)
	{
		// If the resource cannot be read, the exception is only printed, and the key, secret, URL,
		// consumer and client stay null.
		try {
			context = c;

			InputStream config_file = c.getResources().openRawResource(R.raw.citymap);
			properties = new Properties();
			properties.load(config_file);
			config_file.close();

			// Only the sandbox entries are read; a missing key yields null.
			consumerKey = properties.getProperty("consumerKeySandbox");
			consumerSecret = properties.getProperty("consumerSecretSandbox");
			base_url = properties.getProperty("base_urlSandbox");
			mConsumer = new CommonsHttpOAuthConsumer(consumerKey, consumerSecret);

			// Protocol settings shared by every request: HTTP/1.1, no Expect: 100-continue
			// handshake, TCP no-delay and 8 KB socket buffers.
			HttpParams parameters = new BasicHttpParams();
			HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(parameters, HTTP.ISO_8859_1);
			HttpProtocolParams.setUseExpectContinue(parameters, false);
			HttpConnectionParams.setTcpNoDelay(parameters, true);
			HttpConnectionParams.setSocketBufferSize(parameters, 8192);

			// Maps both schemes to socket factories and default ports, so base_url may start with
			// http or https.
			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schReg.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
			ClientConnectionManager tsccm = new ThreadSafeClientConnManager(parameters, schReg);
			mClient = new DefaultHttpClient(tsccm, parameters);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * Performs service request with url passed
	 * 
	 * details of application passed with HttpPost
	 * 
	 * @param url
	 * @return
	 */
	public String requestService(String url)
	{
		// Stays empty unless the request completes; any caught exception below leaves it as the
		// return value.
		String str = "";
		try {
			HttpPost httpPost = new HttpPost(base_url + url);
			System.out.println("Url=" + base_url + url);

			// The header is signed over the full URL, so it must be joined exactly as in the
			// HttpPost.
			String hdrstr = getHeader(base_url + url);
			StringEntity se = new StringEntity(hdrstr);

			// The form entity set further down replaces this one, so only the last setEntity
			// reaches the server.
			httpPost.setEntity(se);

			// container for parameters to the post.
			List<BasicNameValuePair> paramsList = new LinkedList<BasicNameValuePair>();

            // Add information about application and device.
            String android_id = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

			// Bundle, agent type, locale and system name are fixed; AGENTID and the device fields
			// are read at call time, and each pair is also printed.
			paramsList.add(new BasicNameValuePair("BUNDLEID", "mappack-android"));
			System.out.println("BUNDLEID=" + "mappack-android");
			paramsList.add(new BasicNameValuePair("BUNDLEVERSION", "1.0.0"));
			System.out.println("BUNDLEVERSION=" + "1.0.0");
			paramsList.add(new BasicNameValuePair("AGENTID", android_id));
			System.out.println("AGENTID=" + android_id);
			paramsList.add(new BasicNameValuePair("AGENTTYPE", "2"));
			System.out.println("AGENTTYPE=" + "2");
			paramsList.add(new BasicNameValuePair("DEVICEMODEL", Build.MODEL));
			System.out.println("DEVICEMODEL=" + Build.MODEL);
			paramsList.add(new BasicNameValuePair("DEVICELOCALE", "en-us"));
			System.out.println("DEVICELOCALE=" + "en-us");
			paramsList.add(new BasicNameValuePair("SYSTEMNAME", "Android"));
			System.out.println("SYSTEMNAME=" + "Android");
			paramsList.add(new BasicNameValuePair("SYSTEMVERSION", Build.VERSION.RELEASE));
			System.out.println("SYSTEMVERSION=" + Build.VERSION.RELEASE);

            // Setting the parameters.
            httpPost.setParams(getParams());
            // Form-encode the name value pairs as the entity.
            httpPost.setEntity(new UrlEncodedFormEntity( paramsList, HTTP.UTF_8
                    ));
            // Must follow setEntity, because the consumer signs the request as it stands at this
            // point.
            mConsumer.sign(httpPost);
            // BasicResponseHandler returns the body and throws for a status of 300 or above, which
            // lands in the ClientProtocolException branch and leaves the empty result.
            str = mClient.execute(httpPost, new BasicResponseHandler());
            Log.d("Responce",""+str);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (OAuthMessageSignerException e) {
            e.printStackTrace();
        } catch (OAuthExpectationFailedException e) {
            e.printStackTrace();
        } catch (OAuthCommunicationException e) {
            e.printStackTrace();
        }

		return str;
	}

	/**
	 * 
	 * Creates HttpParams
	 * 
	 * needed to set using the expect continue handshake on or not
	 * 
	 * @return
	 */
	public HttpParams getParams()
	{
		// A fresh object per call, holding only the expect-continue setting.
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setUseExpectContinue(params, false);
		return params;
	}

	/**
	 * 
	 * generates nonce for oauth request verification
	 * 
	 * @return
	 */
	private static String generateNonce()
	{
        try {
            // Splits the clock into whole seconds and leftover milliseconds times 1000; for 5,250
            // ms that gives 5 and 250,000, which are OR-ed into the seed.
            long time_msecs = new Date().getTime();
            long time_secs = time_msecs/1000;
            long time_usecs = (time_msecs - time_secs*1000)*1000;

            char[] nonceBytes = new char[16]; // Nonce value
            SecureRandom sr = new SecureRandom();
            sr.setSeed(time_secs|time_usecs);

            // Each random long is reduced modulo 62 and mapped onto a-z, A-Z, 0-9: 0 gives 'a', 30
            // gives 'E', 55 gives '3'.
            for(int i=0;i<16;i++) { // 16 alphanumeric characters
                int seed = (int)(Math.abs(sr.nextLong()) % 62);
                if (seed < 26) nonceBytes[i] = (char)(seed+'a');
                    else if (seed < 52) nonceBytes[i] = (char)(seed-26+'A');
                        else nonceBytes[i] = (char)(seed-52+'0');
            }
            return new String(nonceBytes);
        } catch (Exception e) {}
        // Reached only if generation threw; callers then receive null instead of a nonce.
        return null;
	}

	/**
	 * 
	 * generates oauth headder for application
	 * 
	 * @param url
	 * @return
	 */
	public String getHeader(String url)
	{
		String str = "";
        String signature_method = "HMAC-SHA1";
		try {
			Date d = new Date();

			// Whole seconds: the millisecond clock divided by 1000, truncating.
			long timestamp = d.getTime() / 1000;
            String oauth_nonce = generateNonce();

            // The signature slot, index 5, starts empty and is filled after signing; pairs are
            // signed and sent in this order.
            String[][] array = {
                    {"oauth_version", "1.0"},
                    {"oauth_consumer_key", consumerKey},
                    {"oauth_signature_method", signature_method},
                    {"oauth_timestamp", String.valueOf(timestamp)},
                    {"oauth_nonce", oauth_nonce},
                    {"oauth_signature", ""}
            };

            // Method, percent-encoded URL, then each name=value pair with '=' and '&' written as
            // %3D and %26, skipping the signature slot.
            String signature_base_string = "POST&" + URLEncoder.encode(url, "UTF-8") + "&";

            for (int i=0;i<array.length;i++) {
                if (i != 5) {
                    signature_base_string += URLEncoder.encode(array[i][0], "UTF-8") + "%3D" +
                            URLEncoder.encode(array[i][1], "UTF-8") + "%26";
                }
            }

            // Drops the trailing "%26" after the last pair, so "...oauth_nonce%3Dabc%26" becomes
            // "...oauth_nonce%3Dabc".
            signature_base_string = signature_base_string.substring(0, signature_base_string.length()-3);

            Mac m = Mac.getInstance("HmacSHA1");
            // HMAC-SHA1 keyed with the consumer secret's bytes in the platform default charset,
            // over the base string's default-charset bytes.
            m.init(new SecretKeySpec(consumerSecret.getBytes(), "HmacSHA1"));
            String rawBase64Hash = String.valueOf(Base64Coder.encode( m.doFinal(signature_base_string.getBytes()) ));
            // Percent-encodes '/', '=' and '+' so the Base64 signature goes into the header
            // already encoded.
            rawBase64Hash = rawBase64Hash.replace("/", "%2F");
            rawBase64Hash = rawBase64Hash.replace("=", "%3D");
            rawBase64Hash = rawBase64Hash.replace("+", "%2B");

            array[5][1] = rawBase64Hash;

            // Builds OAuth name="value", name="value" pairs; the final substring cuts the last ",
            // ".
            str = "OAuth ";
            for (String[] parameter : array) {
                str += parameter[0] + "=\"" + parameter[1] + "\", ";
            }

            str = str.substring(0, str.length()-2);
        } catch (Exception e) {
        }
		// Empty if any step above threw.
		return str;
	}
}
