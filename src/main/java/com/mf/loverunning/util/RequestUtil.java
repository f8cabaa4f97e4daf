/*
 * Fetches a URL with a blocking HTTP GET and returns the body as one string, or an empty string on
 * any failure or non-200 response.
 */
package com.mf.loverunning.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RequestUtil {
	
	/**
	 * Lines are joined without separators, so a body made of the two lines "{" and "}" comes back
	 * as "{}". Only a 5-second read timeout is set, and the call blocks, so on Android it must run
	 * off the main thread.
	 */
	public static String getJsonDataByServer(String address) {
		String jsonData = "";
		URL mURL;
		HttpURLConnection mConnection = null;
		try {
			mURL = new URL(address);
			mConnection = (HttpURLConnection) mURL.openConnection();
			mConnection.setRequestMethod("GET");
			mConnection.setReadTimeout(5 * 1000);
			if (mConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				InputStreamReader isr = new InputStreamReader(mConnection.getInputStream());
				BufferedReader br = new BufferedReader(isr);
				String readLine;
				while ((readLine = br.readLine()) != null) {
					jsonData = jsonData + readLine;
				}
				isr.close();
				if (mConnection != null) {
					mConnection.disconnect();
				}
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// Discards any partial body read before the error.
			jsonData = "";
		} finally {
			if (mConnection != null) {
				mConnection.disconnect();
			}
		}
		return jsonData;
	}
}
