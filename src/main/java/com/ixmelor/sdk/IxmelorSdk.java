/*
 * Holds the SDK's single shared state and the objects it wires together. initialize records the
 * client key and app version and builds the fetcher, network monitor and native proxy wrapper. It
 * then runs an IxmelorInitTask on a new thread and sets initialized and accelerated from the
 * outcome before calling back. shutdown stops what initialization started and restores the earlier
 * default ProxySelector. terminate also sets disabled, so any later initialize only runs its
 * callback.
 */
package com.ixmelor.sdk;

import android.app.Application;
import android.content.Context;

import com.ixmelor.cproxy.CProxyJNI;

import java.net.ProxySelector;

/**
 * The SDK's state. initialize runs IxmelorInitTask on a background thread, shutdown undoes it,
 * terminate also disables the SDK for good.
 */
public class IxmelorSdk {
	private static final IxmelorSdk INSTANCE = new IxmelorSdk();

	public volatile boolean initialized;
	public volatile boolean authenticated;
	public volatile boolean accelerated;
	public volatile boolean useProxy;
	public Context context;
	public CProxyJNI cproxy;
	public NetworkMonitor networkMonitor;
	public ConfigFetcher configFetcher;
	public IxmelorProxySelector proxySelector;
	public HealthChecker healthChecker;
	public ConfigRefresher configRefresher;
	public NetworkChangeReceiver receiver;
	public ActivityLifecycleTracker lifecycleTracker;
	PortalConfig config;
	private volatile boolean disabled;
	private volatile boolean shutDown;
	private ProxySelector previousSelector;

	public static IxmelorSdk getInstance() {
		return INSTANCE;
	}

	/** When already initialized or disabled, only runs the callback. */
	public synchronized void initialize(Context context, String clientKey, final Runnable callback) throws Exception {
		if (initialized || disabled) {
			if (callback != null) {
				callback.run();
			}
			return;
		}
		this.context = context;
		SdkConfig sdkConfig = SdkConfig.getInstance();
		sdkConfig.clientKey = clientKey;
		sdkConfig.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		DeviceInfo.initDeviceId(context);
		configFetcher = new ConfigFetcher();
		networkMonitor = new NetworkMonitor(context, configFetcher);
		cproxy = new CProxyJNI();
		final IxmelorInitTask task = new IxmelorInitTask(this);
		task.statsTask = new InitializationStatsTask(clientKey, sdkConfig.appVersion, networkMonitor);
		// Stores the negated start time, the same scheme NetworkMonitor.startSession uses for
		// porTime.
		task.statsTask.tTime = -Clock.now();
		// Cleared before the thread starts, so a shutdown from an earlier run does not fail this
		// one. A shutdown during task.run sets it again.
		shutDown = false;
		new Thread(() -> {
			task.run();
			// Runs on the init thread, outside initialize's lock. A shutdown during the task
			// leaves initialized false, and accelerated also needs useProxy.
			initialized = !shutDown;
			accelerated = initialized && useProxy;
			if (callback != null) {
				callback.run();
			}
		}, "IxmelorInit").start();
	}

	public static boolean isDisabled(IxmelorSdk sdk) {
		return sdk.disabled;
	}

	public static void applyConfig(IxmelorSdk sdk, PortalConfig config) {
		sdk.config = config;
		sdk.authenticated = config.valid;
	}

	public static void initProxy(IxmelorSdk sdk) {
		CProxyJNI.refreshListener();
		// started is true only when a TCP connect to the proxy's port succeeds after the refresh,
		// not merely because the call returned.
		sdk.cproxy.started = sdk.cproxy.isListening();
	}

	/** Installs the routing to the local proxy; true when the selector holds it. */
	public boolean configureProxy(PortalConfig config) {
		// Remembered so shutdown can put it back.
		previousSelector = ProxySelector.getDefault();
		proxySelector = new ProxySelectorTask(CProxyJNI.getPort(), config.mode, config.hosts).createProxySelector();
		cproxy.proxySelector = proxySelector;
		return proxySelector.hasLocalProxies();
	}

	public static void startReceivers(IxmelorSdk sdk, PortalConfig config) {
		sdk.configRefresher = new ConfigRefresher(sdk, config.interval);
		sdk.configRefresher.start();
		sdk.healthChecker = new HealthChecker(config.interval, sdk.cproxy, sdk.proxySelector, sdk.configRefresher);
		sdk.healthChecker.start();
	}

	public void startStats() {
		cproxy.statsDispatcher.start();
	}

	/** Undoes initialization: receivers, checks, refresh, stats and routing off. */
	public synchronized void shutdown() {
		shutDown = true;
		if (receiver != null) {
			context.unregisterReceiver(receiver);
			receiver = null;
		}
		if (lifecycleTracker != null) {
			((Application) context).unregisterActivityLifecycleCallbacks(lifecycleTracker);
			lifecycleTracker = null;
		}
		if (healthChecker != null) {
			healthChecker.disable();
			healthChecker.stop();
		}
		if (configRefresher != null) {
			configRefresher.stop();
		}
		if (cproxy != null && cproxy.statsDispatcher != null) {
			cproxy.statsDispatcher.stop();
		}
		if (proxySelector != null) {
			proxySelector.enabled = false;
			// The earlier selector is restored only while ours is still the default, so a selector
			// that other code set later is kept.
			if (ProxySelector.getDefault() == proxySelector) {
				ProxySelector.setDefault(previousSelector);
			}
		}
		initialized = false;
		accelerated = false;
	}

	/** Shuts down; later initialize calls only run their callback. */
	public void terminate() {
		shutdown();
		disabled = true;
	}
}
