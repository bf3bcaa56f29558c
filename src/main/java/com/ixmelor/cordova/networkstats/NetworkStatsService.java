/*
 * Gathers network traffic byte counts since boot, for the whole device and for each installed app,
 * and stores them as one JSON snapshot per day. doWork, run by the background service framework,
 * reads the TrafficStats counters, works out mobile and wifi splits and percentages, writes an
 * icon file for each app it lists and builds the result object. processResult then saves that
 * object under today's date through NetworkStatsDB, so a later run on the same day replaces the
 * earlier snapshot. The config and timer hooks do nothing.
 */
package com.ixmelor.cordova.networkstats;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.TrafficStats;
import android.util.Log;

import com.red_folder.phonegap.plugin.backgroundservice.BackgroundService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkStatsService extends BackgroundService {

	private final static String TAG = NetworkStatsService.class.getSimpleName();

	private TrafficStats trafficStats;

	public NetworkStatsService() {
		this.trafficStats = null;
	}

	@Override
	protected JSONObject doWork() {
		System.out.println("");
		// Reopens the static database on every run; NetworkStatsDB needs this before
		// updateOrCreateRecords can run.
		NetworkStatsDB.createDatabase(this);

		// Icons go under the app's private files directory, and the same path is returned as
		// IconFolder so callers can find them.
		String targetFolder = this.getFilesDir() + "/Ixmelor/";
		JSONObject result = new JSONObject();
		JSONObject jsonTotalStats = new JSONObject();
		JSONObject jsonTotalStatsPercent = new JSONObject();
		JSONArray jsonAppsArray = new JSONArray();
		long totalMobileDownload = TrafficStats.getMobileRxBytes();
		long totalMobileUpload = TrafficStats.getMobileTxBytes();
		long totalDownload = TrafficStats.getTotalRxBytes();
		long totalUpload = TrafficStats.getTotalTxBytes();
		// Wifi here means everything not counted as mobile, so bytes from any other interface land
		// in these values too.
		long totalWifiDownload = totalDownload - totalMobileDownload;
		long totalWifiUpload = totalUpload - totalMobileUpload;
		// The long division runs before Math.round, so the percent is truncated: 199 of 1000 bytes
		// gives 19, not 20. A zero total (no traffic since boot) gives 0.
		int totalMobileDownloadPercent = totalDownload == 0 ? 0 : Math.round(totalMobileDownload * 100
				/ totalDownload);
		int totalMobileUploadPercent = totalUpload == 0 ? 0 : Math.round(totalMobileUpload * 100
				/ totalUpload);
		int totalWifiDownloadPercent = totalDownload == 0 ? 0 : Math.round(totalWifiDownload * 100
				/ totalDownload);
		int totalWifiUploadPercent = totalUpload == 0 ? 0 : Math.round(totalWifiUpload * 100
				/ totalUpload);

		JSONObject appMobileJSON;
		PackageManager packageManager = getPackageManager();
		List<ApplicationInfo> packages = packageManager
				.getInstalledApplications(PackageManager.GET_META_DATA);

		for (ApplicationInfo packageInfo : packages) {
			appMobileJSON = new JSONObject();
			// These counters are per uid, so apps that share a uid report the same totals.
			long appDownload = TrafficStats.getUidRxBytes(packageInfo.uid);
			long appUpload = TrafficStats.getUidTxBytes(packageInfo.uid);
			// result
			int appDownloadPercent = totalDownload == 0 ? 0 : Math.round(appDownload * 100
					/ totalDownload);
			int appUploadPercent = totalUpload == 0 ? 0 : Math.round(appUpload * 100
					/ totalUpload);

			// An app is listed only if it reaches 1 percent of a total after truncation. With 1000
			// bytes downloaded device-wide, an app with 9 bytes gives 900/1000 = 0 and is skipped,
			// while one with 10 bytes gives 1.
			if (appDownloadPercent > 0 || appUploadPercent > 0) {
				try {
					appMobileJSON.put("PackageName",
							packageInfo.packageName);
					appMobileJSON
							.put("AppName", packageInfo.loadLabel(packageManager));
					appMobileJSON.put("Uid", packageInfo.uid);
					appMobileJSON.put("Download", appDownload);
					appMobileJSON
							.put("AppDownloadPercent", appDownloadPercent);
					appMobileJSON.put("Upload", appUpload);
					appMobileJSON.put("AppUploadPercent", appUploadPercent);

					jsonAppsArray.put(appMobileJSON);
				} catch (JSONException e) {
					Log.e(TAG,
							">>>> ERROR on generating Apps: " + e.getMessage());
				}

				// An app whose icon lookup fails still appears in Apps, just without an icon file.
				Drawable drawable = null;
				try {
					drawable = packageManager
							.getApplicationIcon(packageInfo.packageName);
				} catch (PackageManager.NameNotFoundException e) {
					Log.e(TAG, "package name not found: " + e.getMessage());
				}
				if (drawable != null) {
					// The icon is saved as packageName plus .nmb in the target folder, with PNG
					// content at quality 100.
					Bitmap imageSaved = drawableToBitmap(drawable);
					// //save icons
					File targetFolderFile = new File(targetFolder);
					if (!targetFolderFile.exists()) {
						targetFolderFile.mkdirs();
					}
					// create file path
					String pathIcon = targetFolderFile.getAbsolutePath() + "/"
							+ packageInfo.packageName + ".nmb";
					// Compress and Write to phone internal storage
					saveBitmap(pathIcon, imageSaved);

				}

			}
		}

		// One timestamp serves both the Date field and the daily key, so the two always agree.
		Date whichDate = new Date();

		try {
			jsonTotalStats.put("TotalMobileDownload", totalMobileDownload);
			jsonTotalStats.put("TotalMobileUpload", totalMobileUpload);
			jsonTotalStats.put("TotalDownload", totalDownload);
			jsonTotalStats.put("TotalUpload", totalUpload);
			jsonTotalStats.put("TotalWifiDownload", totalWifiDownload);
			jsonTotalStats.put("TotalWifiUpload", totalWifiUpload);
			// //percent
			jsonTotalStatsPercent.put("TotalMobileDownloadPercent",
					totalMobileDownloadPercent);
			jsonTotalStatsPercent.put("TotalMobileUploadPercent",
					totalMobileUploadPercent);
			jsonTotalStatsPercent.put("TotalWifiDownloadPercent",
					totalWifiDownloadPercent);
			jsonTotalStatsPercent.put("TotalWifiUploadPercent",
					totalWifiUploadPercent);

			result.put("TotalRaw", jsonTotalStats);
			result.put("TotalPercent", jsonTotalStatsPercent);
			result.put("Apps", jsonAppsArray);
			result.put("IconFolder", targetFolder);
			result.put("Date", whichDate);
		} catch (JSONException e) {
			// A failed put leaves result partly filled, and it is still stored and returned.
			Log.e(TAG, e.getMessage());
		}

		processResult(result, whichDate);

		System.out.println("");
		return result;

	}

	private void processResult(JSONObject result, Date today) {
		// Month-day-year in the default time zone gives one key per local calendar day, shared by
		// every run on that day.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
		String dateDaily = dateFormat.format(today);
		NetworkStatsDB.updateOrCreateRecords(dateDaily, result);
		System.out.println("");
	}

	/**
	 * Adds numberOfDays to the date, so a negative count moves it back. DAY_OF_MONTH addition
	 * rolls over months and years: adding -1 to March 1 gives the last day of February.
	 */
	private Date subtractDays(Date dateToSubtract,
			int numberOfDays) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(dateToSubtract);
		cal.add(Calendar.DAY_OF_MONTH, numberOfDays);
		return cal.getTime();
	}

	@Override
	protected void setConfig(JSONObject config) {
	}

	@Override
	protected JSONObject initialiseLatestResult() {
		return null;
	}

	@Override
	protected JSONObject getConfig() {
		JSONObject result = new JSONObject();
		return result;
	}

	@Override
	protected void onTimerEnabled() {

	}

	@Override
	protected void onTimerDisabled() {

	}

	private Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;

		// A BitmapDrawable already wraps a bitmap and is returned directly; any other drawable is
		// rendered into a new ARGB bitmap at its intrinsic size.
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// The bounds must match the canvas, or draw would use whatever bounds the drawable had
			// before.
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	private void saveBitmap(String pathIcon, Bitmap imageSaved) {
		FileOutputStream fos = null;
		try {
			// Opening the stream creates the file, or empties an existing one, before anything is
			// written.
			fos = new FileOutputStream(pathIcon);
			File f = new File(pathIcon);
			if (!f.exists() || f.length() == 0) {
				imageSaved.compress(Bitmap.CompressFormat.PNG, 100, fos);
			}
		} catch (Exception e) {
			// Write failures are printed and ignored, so doWork carries on with the next app.
			e.printStackTrace();
		} finally {
			if (fos != null)
				try {
					// Closed in finally so the file descriptor is released even when compress
					// fails.
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}

	}

}
