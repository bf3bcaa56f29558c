/*
 * Sends one initialization report: times, network state, device and app details go into a JSON
 * object, which is gzipped and POSTed over HTTPS with a signed Authorization header. The caller
 * sets porTime, cpTime, tTime and passthru before run. Any time that is not positive skips the
 * report. JSON, encoding and IO failures all end the upload silently.
 */
package com.ixmelor.sdk;

import com.ixmelor.api.Ixmelor;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class InitializationStatsTask implements Runnable {

	private final static String TAG = InitializationStatsTask.class.getSimpleName();
	
	/**
	 * portal init time
	 */
	public long porTime;
	
	/**
	 * cproxy init time
	 */
	public long cpTime;
	
	/**
	 * Must be positive, like the other two times, or run sends nothing.
	 */
	public long tTime;
	private String clientKey;
	private String appVersion;
	private NetworkMonitor networkMonitor;
	
	public boolean passthru;

	public InitializationStatsTask(String clientKey, String appVersion, NetworkMonitor networkMonitor) {
		this.clientKey = clientKey;
		this.appVersion = appVersion;
		this.networkMonitor = networkMonitor;		
	}
	
	@Override
	public void run() {
		// sanity check
		if (cpTime <= 0 || porTime <=0 || tTime <= 0) {
			return;
		}
		

		NetworkType networkType = networkMonitor.networkType;
		String networkSubType = networkMonitor.networkSubType.subtypeName;
		Boolean isConnected = networkMonitor.connected;

		
		JSONObject requestObj = new JSONObject();
		
		try {
			requestObj.put("timestamp", Clock.now());
			requestObj.put("por_time", porTime);
			requestObj.put("cp_time", cpTime);
			requestObj.put("t_time", tTime);
			requestObj.put("net_type", networkType.typeName);
			// On Wi-Fi the subtype is replaced by the literal "WIFI".
			requestObj.put("net_sub_type", (networkType == NetworkType.WIFI ? "WIFI" : networkSubType));
			// URL-encoded, so an operator name such as "My Net" is sent as "My+Net".
			requestObj.put("net_op", URLEncoder.encode(networkMonitor.operatorName, "UTF-8"));
			requestObj.put("is_fast", isConnected ? "1" : "0");
		
			requestObj.put("clientkey", this.clientKey);
			requestObj.put("os", SdkConfig.getOs());
			requestObj.put("os_ver", Integer.toString(DeviceInfo.getSdkVersion()));
			requestObj.put("app_ver", this.appVersion);
			requestObj.put("sdk_ver", Ixmelor.VERSION);
			requestObj.put("model", URLEncoder.encode(DeviceInfo.getDeviceModel(), "UTF-8"));
			requestObj.put("device_id", DeviceInfo.getDeviceId());
			requestObj.put("passthru", this.passthru);
		} catch (JSONException e1) {
			return;
		} catch (UnsupportedEncodingException e1) {
			return;
		}
		
		HttpsURLConnection connection = null;
		try {
			URL url = new URL(SdkConfig.getStatsUrl());
			
			String method = "POST";
			
			// this can throw exceptions.
			String authHeader = RequestSigner.statsAuthorization();
			
			connection = (HttpsURLConnection) url.openConnection();
			
			connection.setUseCaches(false);
			
			connection.setRequestProperty("Authorization", authHeader);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Content-Encoding", "gzip");
			connection.setRequestMethod(method);
			connection.setDoOutput(true); // this is required.
			
			OutputStream rawOut = connection.getOutputStream();
			GZIPOutputStream zippedOut = new GZIPOutputStream(rawOut);
			// getBytes() uses the platform default charset.
			zippedOut.write(requestObj.toString().getBytes());
			// Closing the gzip stream writes its trailer; this must happen before getResponseCode
			// sends the request.
			zippedOut.close();
			rawOut.close();

	        int responseCode = connection.getResponseCode();
			// Both 200 and 204 count as success; for other codes the message is read and then
			// discarded.
			if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_NO_CONTENT) {
				connection.getResponseMessage();
			}			
		} catch (IOException e) {
			// stats upload failures are ignored
		} 
		finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
