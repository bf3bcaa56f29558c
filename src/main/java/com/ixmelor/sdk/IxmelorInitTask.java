package com.ixmelor.sdk;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

import com.ixmelor.cproxy.CProxyJNI;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * Runs SDK startup step by step. Any early return, or any Throwable, leaves shutdown set, so the
 * finally block shuts the SDK down.
 */
public final class IxmelorInitTask implements Runnable {
	final IxmelorSdk sdk;
	InitializationStatsTask statsTask;
	
	protected IxmelorInitTask(IxmelorSdk sdk) {
		this.sdk = sdk;
	}

	public final void run() {
		// Cleared only after receivers, lifecycle tracking and stats have all started. Every
		// earlier exit path ends in shutdown.
		boolean shutdown = true;
		try {
			// if SDK was disabled, abort.
			if (IxmelorSdk.isDisabled(sdk)) {
				return;
			}

			sdk.networkMonitor.refreshNetworkState();

			Future<PortalConfig> nmPortalConfigFuture = sdk.networkMonitor.startSession(sdk.cproxy, statsTask);

			PortalConfig config;
			try {
				// Blocks until the portal session yields a config. A failed, interrupted or null
				// result ends startup.
				config = nmPortalConfigFuture.get();
			} 
			catch (ExecutionException e) {
				return;
			} 
			catch (InterruptedException e) {
				return;
			}
			if (config == null) {
				return;
			}

			// The config is applied before its validity is checked, so an invalid config is still
			// applied before shutdown.
			IxmelorSdk.applyConfig(sdk, config);
			
			if (!config.valid) {
				return;
			}
			
			//
			// No problem, let's setup CProxy
			//
			IxmelorSdk.initProxy(sdk);
			
			if (!sdk.cproxy.started) {
				sdk.shutdown();
				return;
			}
			
			if (statsTask != null) {
				statsTask.passthru = config.passthru;
				
				// Timers hold the negated start time while running; adding the end time gives the
				// elapsed time. For example, -1000 + 1250 = 250.
				statsTask.cpTime = -Clock.now();
			}
			
			// configure the native proxy; init() reports success with 0 or 1
			CProxyJNI cproxy = sdk.cproxy;
			try {
				CProxyJNI.configure(Integer.MAX_VALUE, "ss", 0, "ss2", 0, 0,
						new long[]{0L, 1L, 2L, 3L, 4L, 5L, 6L},
						new long[]{0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L},
						new long[]{0L, 1L, 2L, 3L, 4L, 5L},
						new long[]{0L, 1L, 2L, 3L, 4L, 5L, 6L, 7L, 8L, 9L, 10L, 11L}, "alpn");
				CProxyJNI.setOption("SHOULD_SETUP", "setup");
				int result = CProxyJNI.init();
				cproxy.initialized = result == 0 || result == 1;
				if (cproxy.initialized) {
					cproxy.passthrough = config.passthru;
					cproxy.keepAlive = config.keepAlive;
					cproxy.dnsCache = config.dnsCache;
					cproxy.option4 = config.option4;
					cproxy.option13 = config.option13;
					CProxyJNI.setValue(1, cproxy.passthrough ? 1 : 0);
					CProxyJNI.setValue(2, cproxy.keepAlive ? 1 : 0);
					CProxyJNI.setValue(3, cproxy.dnsCache ? 1 : 0);
					CProxyJNI.setValue(4, cproxy.option4 ? 1 : 0);
					CProxyJNI.setValue(13, cproxy.option13 ? 1 : 0);
				}
			} catch (Exception e) {
				cproxy.initialized = false;
			}

			// The dispatcher is built even when native init failed; the initialized check only
			// comes after it.
			sdk.cproxy.statsDispatcher = new StatsDispatcher(config.interval, config.batchSize, sdk.configFetcher, sdk.networkMonitor, sdk.cproxy);

			if (statsTask != null) {
				// a non-negative value means the timer was never started
				if (statsTask.cpTime >= 0L) {
					// -1 marks a timing that was never started. The stats task skips any
					// non-positive timing.
					statsTask.cpTime = -1L;
				} else {
					statsTask.cpTime = Clock.now() + statsTask.cpTime;
				}
			}
			
			if (!sdk.cproxy.initialized) {
				return;
			}
			
			//
			// Configure the Java Proxy Selector
			//
			if (!sdk.configureProxy(config)) {
				return;
			}
			sdk.proxySelector.enabled = true;
			
			//
			// Start receivers
			//
			IxmelorSdk.startReceivers(sdk, config);
			
			// register broadcast receiver for Network changes
			IntentFilter intentFilter = new IntentFilter();
			
			// Detect changes in SSID, which we treat as a "network change".
			intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
			
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			
			sdk.receiver = new NetworkChangeReceiver(sdk.cproxy, sdk.networkMonitor, sdk.healthChecker, sdk.proxySelector, sdk.configRefresher);
			// Registered only after the proxy selector is enabled. The Application cast below
			// throws for any other context type, and that ends in shutdown.
			sdk.context.registerReceiver(sdk.receiver, intentFilter);

			// register activity lifecycle listener
			sdk.lifecycleTracker = new ActivityLifecycleTracker(sdk.healthChecker, sdk.proxySelector, sdk.configRefresher);
			((Application) sdk.context).registerActivityLifecycleCallbacks(sdk.lifecycleTracker);

			// initialization is successful
			sdk.useProxy = !config.passthru;
			
			// start the stat loop.
			sdk.startStats();

			// everything has gone well, so don't shutdown here.
			shutdown = false;

			if (statsTask != null) {
				// a non-negative value means the timer was never started
				if (statsTask.tTime >= 0L) {
					statsTask.tTime = -1L;
				} else {
					statsTask.tTime = Clock.now() + statsTask.tTime;
				}
				
				// Sent only after all three timers are closed. A timer that is still negative or
				// -1 makes run() skip the report.
				statsTask.run();
			}
		} 
		catch (Throwable t) {
			// errors end initialization; shutdown below unless it already succeeded
		} 
		finally {
			if (shutdown) {
				sdk.shutdown();
			}
		}
	}
}
