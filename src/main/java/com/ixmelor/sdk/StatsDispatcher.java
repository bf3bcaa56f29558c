/*
 * Samples on one daemon thread at a fixed rate. Each run appends the time, the network type, the
 * bypass state and whether the proxy port answers. Once batchSize samples are collected, it posts
 * them with the client key and a signed Authorization header. The array is swapped for an empty
 * one before the POST, so a failed POST loses that batch. start and stop are synchronized and do
 * nothing when repeated.
 */
package com.ixmelor.sdk;

import com.ixmelor.cproxy.CProxyJNI;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * While started, records a sample every interval and POSTs each full batch of samples, signed, to
 * the stats URL. A batch that fails to send is dropped.
 */
public class StatsDispatcher implements Runnable {
	private final int intervalMs;
	private final int batchSize;
	private final ConfigFetcher fetcher;
	private final NetworkMonitor networkMonitor;
	private final CProxyJNI cproxy;
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(ConfigRefresher.daemon("IxmelorStats"));
	private ScheduledFuture<?> sampling;
	private JSONArray samples = new JSONArray();

	public StatsDispatcher(int intervalMs, int batchSize, ConfigFetcher fetcher, NetworkMonitor networkMonitor, CProxyJNI cproxy) {
		this.intervalMs = intervalMs > 0 ? intervalMs : 3000;
		// A batchSize of 0 or less becomes 1, so each sample is then sent on its own.
		this.batchSize = Math.max(1, batchSize);
		this.fetcher = fetcher;
		this.networkMonitor = networkMonitor;
		this.cproxy = cproxy;
	}

	public synchronized void start() {
		if (sampling == null) {
			sampling = executor.scheduleAtFixedRate(this, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
		}
	}

	public synchronized void stop() {
		if (sampling != null) {
			sampling.cancel(false);
			sampling = null;
		}
	}

	@Override
	public void run() {
		try {
			JSONObject sample = new JSONObject();
			sample.put("time", Clock.now());
			sample.put("net_type", networkMonitor.networkType.typeName);
			sample.put("accelerated", !cproxy.bypass);
			// isListening can block for up to its 2 second connect timeout. Fixed-rate runs never
			// overlap, so a slow run only delays the next one.
			sample.put("listening", cproxy.isListening());
			samples.put(sample);
			if (samples.length() < batchSize) {
				return;
			}
			JSONObject batch = new JSONObject();
			batch.put("clientkey", SdkConfig.getInstance().clientKey);
			batch.put("samples", samples);
			samples = new JSONArray();
			fetcher.post(SdkConfig.getStatsUrl(), batch, RequestSigner.statsAuthorization());
		} catch (Exception e) {
			// stats are best effort
		}
	}
}
