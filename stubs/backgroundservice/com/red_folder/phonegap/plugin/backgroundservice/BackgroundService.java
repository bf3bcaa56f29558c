// Stand-in for the base class of the Cordova background-service plug-in, which no registry serves.
package com.red_folder.phonegap.plugin.backgroundservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * A started service that runs doWork() on a background timer every N milliseconds (N from the
 * start intent's {@link #EXTRA_MILLISECONDS}, or a default) and keeps its result as the latest one.
 */
public abstract class BackgroundService extends Service {

	public static final String EXTRA_MILLISECONDS = "milliseconds";
	private static final long DEFAULT_MILLISECONDS = 60000;

	private Timer timer;
	private volatile JSONObject latestResult;

	protected abstract JSONObject doWork();

	protected abstract JSONObject getConfig();

	protected abstract void setConfig(JSONObject config);

	protected abstract JSONObject initialiseLatestResult();

	protected abstract void onTimerEnabled();

	protected abstract void onTimerDisabled();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		latestResult = initialiseLatestResult();
		long milliseconds = intent == null ? DEFAULT_MILLISECONDS
				: intent.getLongExtra(EXTRA_MILLISECONDS, DEFAULT_MILLISECONDS);
		stopTimer();
		timer = new Timer(getClass().getSimpleName(), true);
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				latestResult = doWork();
			}
		}, 0, milliseconds);
		onTimerEnabled();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		stopTimer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void stopTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
			onTimerDisabled();
		}
	}
}
