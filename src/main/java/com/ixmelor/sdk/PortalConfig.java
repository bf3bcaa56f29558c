package com.ixmelor.sdk;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The SDK's configuration as the server sends it. */
public class PortalConfig {
	public final boolean valid;
	public final boolean passthru;
	public final boolean keepAlive;
	public final boolean dnsCache;
	public final boolean option4;
	public final boolean option13;
	/** Health check, config refresh and stats interval in ms. */
	public final int interval;
	public final int batchSize;
	public final int mode;
	/** Host globs for the mode's rule. */
	public final List<String> hosts = new ArrayList<>();

	PortalConfig(JSONObject json) {
		valid = json.optBoolean("valid");
		passthru = json.optBoolean("passthru");
		keepAlive = json.optBoolean("keepAlive");
		dnsCache = json.optBoolean("dnsCache");
		option4 = json.optBoolean("option4");
		option13 = json.optBoolean("option13");
		interval = json.optInt("interval");
		batchSize = json.optInt("batchSize", 1);
		mode = json.optInt("mode", ProxyMode.DISABLED);
		JSONArray list = json.optJSONArray("hosts");
		for (int i = 0; list != null && i < list.length(); i++) {
			hosts.add(list.optString(i));
		}
	}
}
