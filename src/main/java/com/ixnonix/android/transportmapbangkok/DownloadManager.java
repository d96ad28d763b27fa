package com.ixnonix.android.transportmapbangkok;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Downloads one map pdf to folderPath + folderName + ".pdf" and reports how it went as a status
 * code, the same codes Splash and the map list screens compare.
 */
public class DownloadManager {

	/**
	 * These numbers are what callers compare against; changing one changes what the screens
	 * report.
	 */
	private static int SUCCESSFULLY_DOWNLOADED = 1, UNKNOWN_HOST_EXCEPTION = 2, SOCKET_EXCEPTION = 3, MALFORMED_URL_EXCEPTION = 4, IO_EXCEPTION = 5,
	EXCEPTION = 6, FILE_NOT_FOUND_EXCEPTION = 7, CNNECTION_TIME_OUT_EXCEPTION = 8, SOCKET_TIME_OUT_EXCEPTION = 9, NOT_PDF_FILE = 10;
	/**
	 * Percent of the file received so far; it stays 0 until the end when the size is unknown.
	 */
	public int progress = 0;
	/**
	 * The size in bytes the server gave, or -1 when it gave none.
	 */
	public double totalsize = -1;
	DownloadInterface downloadinterface;

	public void setDownloadinterface(DownloadInterface downloadinterface) {
		this.downloadinterface = downloadinterface;
	}

	/**
	 * @method      : downloadFile
	 * @description : Saves url as folderPath + folderName + ".pdf", making folderPath if needed.
	 *                Returns 1 when a pdf was saved; on any other result the file is removed.
	 */
	public int downloadFile(String url, String folderName, String folderPath) {
		progress = 0;
		totalsize = -1;
		File file = new File(folderPath + folderName + ".pdf");
		DefaultHttpClient httpClient = new DefaultHttpClient();
		// Without time-outs the client waits for ever, and codes 8 and 9 could never happen.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 30000);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), 60000);
		int result;
		try {
			HttpGet httpGet = new HttpGet(new URL(url).toURI());
			HttpResponse response = httpClient.execute(httpGet);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if (status == HttpStatus.SC_NOT_FOUND) {
				result = FILE_NOT_FOUND_EXCEPTION;
			} else if (status != HttpStatus.SC_OK || entity == null) {
				result = IO_EXCEPTION;
			} else {
				// getContentLength gives -1 when the server sends no length, which keeps the
				// percent at 0.
				totalsize = entity.getContentLength();
				publish();
				// A folder that cannot be made makes the FileOutputStream throw, which ends as
				// code 5.
				new File(folderPath).mkdirs();
				InputStream in = entity.getContent();
				FileOutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					long downloaded = 0;
					int len;
					while ((len = in.read(buffer)) != -1) {
						out.write(buffer, 0, len);
						downloaded += len;
						if (totalsize > 0) {
							// Example: 4096 of 8192 bytes gives 50. Publishing only on a change
							// keeps it to about 101 calls.
							int percent = (int) (downloaded * 100 / totalsize);
							if (percent != progress) {
								progress = percent;
								publish();
							}
						}
					}
				} finally {
					// Closed before isPdf reads the file, so the whole body is on disk.
					out.close();
					in.close();
				}
				if (isPdf(file)) {
					result = SUCCESSFULLY_DOWNLOADED;
					// Reaches 100 here when the size was unknown or was smaller than what arrived.
					if (progress != 100) {
						progress = 100;
						publish();
					}
				} else {
					result = NOT_PDF_FILE;
				}
			}
		} catch (MalformedURLException e) {
			result = MALFORMED_URL_EXCEPTION;
		} catch (URISyntaxException e) {
			result = MALFORMED_URL_EXCEPTION;
		} catch (ConnectTimeoutException e) {
			result = CNNECTION_TIME_OUT_EXCEPTION;
		} catch (SocketTimeoutException e) {
			result = SOCKET_TIME_OUT_EXCEPTION;
		} catch (UnknownHostException e) {
			result = UNKNOWN_HOST_EXCEPTION;
		} catch (SocketException e) {
			// HttpHostConnectException (a refused connection) is a ConnectException, so it lands here.
			result = SOCKET_EXCEPTION;
		} catch (IOException e) {
			result = IO_EXCEPTION;
		} catch (Exception e) {
			result = EXCEPTION;
		} finally {
			// In finally so the connections are released on every result.
			httpClient.getConnectionManager().shutdown();
		}
		// Also removes a complete body that is not a pdf, so only a saved pdf is left.
		if (result != SUCCESSFULLY_DOWNLOADED)
			file.delete();
		return result;
	}

	/**
	 * Calls the interface, when one is set, with the current progress and size.
	 */
	private void publish() {
		if (downloadinterface != null)
			downloadinterface.getprogress(progress, totalsize);
	}

	/**
	 * A pdf file starts with "%PDF".
	 */
	private boolean isPdf(File file) throws IOException {
		byte[] head = new byte[4];
		FileInputStream in = new FileInputStream(file);
		int n = 0;
		try {
			int len;
			// read may return fewer bytes than asked; it loops until 4 or end of file, and a
			// shorter file is not a pdf.
			while (n < 4 && (len = in.read(head, n, 4 - n)) != -1)
				n += len;
		} finally {
			in.close();
		}
		return n == 4 && head[0] == '%' && head[1] == 'P' && head[2] == 'D' && head[3] == 'F';
	}
}
