/*
 * Re-fetches the portal config on one daemon thread at a fixed rate while started, and stores each
 * answer through IxmelorSdk.applyConfig. start and stop are synchronized and check the pending
 * future, so a repeated call does nothing. A failed fetch leaves the previous config in place.
 */
package com.ixmelor.sdk;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/** While started, re-fetches and applies the portal config every interval. */
public class ConfigRefresher implements Runnable {
	private final IxmelorSdk sdk;
	private final int intervalMs;
	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(daemon("IxmelorConfigRefresher"));
	private ScheduledFuture<?> refresh;

	ConfigRefresher(IxmelorSdk sdk, int intervalMs) {
		this.sdk = sdk;
		// A missing interval reads as 0 through optInt, so it falls back to 3000 ms; any negative
		// value does the same.
		this.intervalMs = intervalMs > 0 ? intervalMs : 3000;
	}

	static ThreadFactory daemon(final String name) {
		return runnable -> {
			Thread thread = new Thread(runnable, name);
			thread.setDaemon(true);
			return thread;
		};
	}

	public synchronized void start() {
		if (refresh == null) {
			refresh = executor.scheduleAtFixedRate(this, intervalMs, intervalMs, TimeUnit.MILLISECONDS);
		}
	}

	public synchronized void stop() {
		if (refresh != null) {
			// cancel(false) lets a fetch that is already running finish, and start may schedule a
			// new one afterwards.
			refresh.cancel(false);
			refresh = null;
		}
	}

	@Override
	public void run() {
		try {
			IxmelorSdk.applyConfig(sdk, sdk.configFetcher.fetch(sdk.networkMonitor.networkType));
		} catch (Exception e) {
			// keep the last config until the next try
		}
	}
}
