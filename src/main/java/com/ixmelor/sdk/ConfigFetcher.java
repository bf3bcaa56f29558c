package com.ixmelor.sdk;

import com.ixmelor.api.Ixmelor;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Talks to the SDK's server: fetches the portal config, and posts JSON for the stats. */
public class ConfigFetcher {

	/** POSTs the client key and device info; the answer's valid is false when the key is refused. */
	public PortalConfig fetch(NetworkType networkType) throws IOException, JSONException {
		SdkConfig sdkConfig = SdkConfig.getInstance();
		JSONObject request = new JSONObject();
		request.put("clientkey", sdkConfig.clientKey);
		request.put("os", SdkConfig.getOs());
		request.put("os_ver", Integer.toString(DeviceInfo.getSdkVersion()));
		request.put("app_ver", sdkConfig.appVersion);
		request.put("sdk_ver", Ixmelor.VERSION);
		request.put("device_id", DeviceInfo.getDeviceId());
		request.put("model", DeviceInfo.getDeviceModel());
		request.put("net_type", networkType.typeName);
		return new PortalConfig(new JSONObject(post(SdkConfig.getConfigUrl(), request, null)));
	}

	/** POSTs JSON and returns the answer's body; a status of 300 or more throws. */
	String post(String url, JSONObject body, String authorization) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setUseCaches(false);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			if (authorization != null) {
				connection.setRequestProperty("Authorization", authorization);
			}
			try (OutputStream out = connection.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
			int code = connection.getResponseCode();
			if (code >= 300) {
				throw new IOException(url + ": HTTP " + code);
			}
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					answer.write(buffer, 0, n);
				}
			}
			return answer.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
