package com.ixmelor.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Turns health checks, routing and config refresh on when the app's first activity starts and off
 * when its last activity stops.
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
	private final HealthChecker healthChecker;
	private final IxmelorProxySelector proxySelector;
	private final ConfigRefresher configRefresher;
	private int started;

	public ActivityLifecycleTracker(HealthChecker healthChecker, IxmelorProxySelector proxySelector, ConfigRefresher configRefresher) {
		this.healthChecker = healthChecker;
		this.proxySelector = proxySelector;
		this.configRefresher = configRefresher;
	}

	@Override
	public void onActivityStarted(Activity activity) {
		if (started++ == 0) {
			healthChecker.start();
			proxySelector.enabled = true;
			configRefresher.start();
		}
	}

	/** The count may start while an activity is already on screen: its stop counts as the last. */
	@Override
	public void onActivityStopped(Activity activity) {
		if (--started <= 0) {
			started = 0;
			healthChecker.stop();
			proxySelector.enabled = false;
			configRefresher.stop();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
