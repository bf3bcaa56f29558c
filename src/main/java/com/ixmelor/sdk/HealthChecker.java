/*
 * Probes the local proxy over loopback HTTP and turns the proxy selector and config refresher on
 * or off to match. start schedules ScheduledHealthCheck at a fixed rate on one executor thread. A
 * non-200 reply, or a second IO failure, calls resetAndCheck: it stops the schedule, disables the
 * selector and submits a HealthCheckTask that restarts checking only if the native proxy still
 * listens. running and disabled are guarded by the synchronized start, stop and disable;
 * checkProxy is not synchronized.
 */
package com.ixmelor.sdk;

import android.os.HandlerThread;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class HealthChecker {
	private final static String TAG = HealthChecker.class.getSimpleName();
	private final ScheduledExecutorService executor; 
	private ScheduledFuture scheduledCheck;
	private final int defaultIntervalMs = 3000;
	private final int timeoutMs = 3000;
	private int intervalMs;
	private boolean running = false;
	private boolean disabled = false;
	private IxmelorProxySelector proxySelector;
	private ConfigRefresher configRefresher;
	private final HandlerThread handlerThread;
	CProxyJNI cproxy;
	
	public HealthChecker(int intervalMs, CProxyJNI cproxy, IxmelorProxySelector proxySelector, ConfigRefresher configRefresher) {
		this.cproxy = cproxy;
		this.proxySelector = proxySelector;
		this.configRefresher = configRefresher;
		// Zero or negative selects the 3000 ms default.
		if (intervalMs <= 0) {
			this.intervalMs = defaultIntervalMs;
		}
		else {
			this.intervalMs = intervalMs;
		}
		
		handlerThread = new HandlerThread("NMHealthChecker");
		handlerThread.start();

		this.executor = Executors.newSingleThreadScheduledExecutor();
	}
	
	private void resetAndCheck() {
		// there is no connection, so reset everything and start healthcheck
		this.stop();
		this.proxySelector.enabled = false;
		this.configRefresher.stop();
		executor.submit(new HealthCheckTask(this));
	}
	
	public synchronized final void start() {
		if (disabled) {
			return;
		}
		
		if (!running) {
			this.scheduledCheck = executor.scheduleAtFixedRate(new ScheduledHealthCheck(this), 0, this.intervalMs, TimeUnit.MILLISECONDS);
			running = true;
		}
	}
	
	/**
	 * On a first IOException it refreshes the native listener, points the selector at the port
	 * then reported, and retries once with isLastCheck true. A second failure resets. A 200 reply
	 * re-enables a disabled selector and starts the refresher.
	 */
	public final void checkProxy(boolean isLastCheck) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL("http://127.0.0.1:" + CProxyJNI.getPort());
			conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(false);
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			int responseCode = conn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				resetAndCheck();
			}
			else if (!this.proxySelector.enabled) {
				// turn on
				this.proxySelector.enabled = true;
				this.configRefresher.start();
			}
		} catch (IOException e) {
			if (!isLastCheck) {
				CProxyJNI.refreshListener();
				this.cproxy.proxySelector.setLocalProxy(ProxySelectorTask.createProxy(CProxyJNI.getPort()));
				// take one last shot at resetting the proxy and its associated proxyselector
				checkProxy(true);
			}
			else {
				resetAndCheck();	
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
	public synchronized final void stop() {
		if (this.running) {
			if (this.scheduledCheck != null) {
				// cancel(true) may interrupt a probe already in progress.
				this.scheduledCheck.cancel(true);
			}
			this.running = false;
		}
	}
	
	/**
	 * Blocks future start calls and quits the looper thread. A schedule that is already running
	 * keeps running until stop().
	 */
	public synchronized final void disable() {
		this.disabled = true;
		handlerThread.quit();
	}
}
