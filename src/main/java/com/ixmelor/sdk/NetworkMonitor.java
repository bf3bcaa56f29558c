/*
 * Caches the active network's type, sub-type, connection state and operator name in volatile
 * fields. refreshNetworkState rewrites them and other threads read them. startSession queues a
 * portal config fetch on a single daemon thread, so fetches run one at a time in submission order,
 * and returns a Future for the result.
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.ixmelor.cproxy.CProxyJNI;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/** Keeps the state of the active network and starts the session with the SDK's server. */
public class NetworkMonitor {
	private final Context context;
	private final ConfigFetcher configFetcher;
	private final ExecutorService executor = Executors.newSingleThreadExecutor(ConfigRefresher.daemon("IxmelorSession"));
	public volatile NetworkType networkType = NetworkType.NONE;
	public volatile NetworkSubType networkSubType = new NetworkSubType("");
	public volatile boolean connected;
	public volatile String operatorName = "";

	public NetworkMonitor(Context context, ConfigFetcher configFetcher) {
		this.context = context;
		this.configFetcher = configFetcher;
	}

	public void refreshNetworkState() {
		NetworkInfo info = NetworkInfoProvider.activeNetwork(context);
		networkType = NetworkType.of(info);
		// A null info or null subtype name becomes an empty subtype.
		networkSubType = new NetworkSubType(info == null ? null : info.getSubtypeName());
		connected = info != null && info.isConnected();
		TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = telephony == null ? null : telephony.getNetworkOperatorName();
		// A missing telephony service or a null operator name leaves an empty string, so readers
		// never see null.
		operatorName = operator == null ? "" : operator;
	}

	/**
	 * Fetches the portal config on a background thread, timing it into statsTask.porTime (negated
	 * start, then elapsed) when statsTask is not null.
	 */
	public Future<PortalConfig> startSession(CProxyJNI cproxy, final InitializationStatsTask statsTask) {
		return executor.submit(() -> {
			if (statsTask != null) {
				statsTask.porTime = -Clock.now();
			}
			// Reads networkType when the task runs, not when it was submitted. If the fetch
			// throws, the exception comes out of Future.get and porTime keeps its negated start.
			PortalConfig config = configFetcher.fetch(networkType);
			if (statsTask != null) {
				statsTask.porTime += Clock.now();
			}
			return config;
		});
	}
}
