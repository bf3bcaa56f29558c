/*
 * Checks that NetworkStatsService writes one row per day into NetworkStatsDB, built from
 * device-wide and per-app traffic counters, and that the store reads rows by date and lists them.
 * UidTraffic replaces Robolectric's TrafficStats shadow so each app installed by install gets its
 * own counters. The service runs with a 100 ms timer, and awaitRow polls today's row until its
 * TotalDownload matches the counters just set.
 */
package com.ixmelor.cordova.networkstats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.TrafficStats;

import com.red_folder.phonegap.plugin.backgroundservice.BackgroundService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTrafficStats;

@RunWith(RobolectricTestRunner.class)
public class NetworkStatsServiceTest {

    /** Robolectric's TrafficStats shadow with per-app counters (set in robolectric.properties). */
    @Implements(TrafficStats.class)
    public static class UidTraffic extends ShadowTrafficStats {
        /**
         * Per-uid receive and transmit byte counts, static and shared across tests; a uid with no
         * entry reports -1, like TrafficStats' unsupported value.
         */
        static final Map<Integer, long[]> UIDS = new ConcurrentHashMap<>();

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return UIDS.getOrDefault(uid, new long[] {-1, -1})[0];
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return UIDS.getOrDefault(uid, new long[] {-1, -1})[1];
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Rows are keyed by date in MM-dd-yyyy form, such as 01-02-2024.
     */
    private final String today = new SimpleDateFormat("MM-dd-yyyy").format(new Date());

    @Test
    public void startedServiceUpsertsTodaysSnapshot() throws Exception {
        // Wifi download is total minus mobile, 10000 − 4000 = 6000, which gives 40 and 60 percent;
        // upload is 2000 total with 500 mobile, so wifi is 1500, giving 25 and 75 percent.
        ShadowTrafficStats.setTotalRxBytes(10000);
        ShadowTrafficStats.setMobileRxBytes(4000);
        ShadowTrafficStats.setTotalTxBytes(2000);
        ShadowTrafficStats.setMobileTxBytes(500);
        install("com.example.download", 10100, 500, 0); // 5 % of downloads
        install("com.example.upload", 10101, 0, 40); // 2 % of uploads only
        install("com.example.small", 10102, 99, 19); // under 1 % of both
        NetworkStatsDB.createDatabase(app); // before the timer, which opens it on each tick
        // EXTRA_MILLISECONDS of 100 makes the timer tick every 100 ms, so rows appear quickly;
        // startCommand starts the timer.
        ServiceController<NetworkStatsService> service = Robolectric.buildService(NetworkStatsService.class,
                new Intent().putExtra(BackgroundService.EXTRA_MILLISECONDS, 100L)).create().startCommand(0, 1);

        JSONObject row = awaitRow(10000);
        JSONObject raw = row.getJSONObject("TotalRaw");
        assertEquals(4000, raw.getLong("TotalMobileDownload"));
        assertEquals(6000, raw.getLong("TotalWifiDownload"));
        assertEquals(1500, raw.getLong("TotalWifiUpload"));
        JSONObject percent = row.getJSONObject("TotalPercent");
        assertEquals(40, percent.getInt("TotalMobileDownloadPercent"));
        assertEquals(60, percent.getInt("TotalWifiDownloadPercent"));
        assertEquals(25, percent.getInt("TotalMobileUploadPercent"));
        assertEquals(75, percent.getInt("TotalWifiUploadPercent"));
        JSONArray apps = row.getJSONArray("Apps");
        // Only two apps are listed: small's 99 of 10000 bytes down and 19 of 2000 up are both
        // under one percent, so it gets no entry and no icon file.
        assertEquals(2, apps.length());
        assertEquals("com.example.download", apps.getJSONObject(0).getString("PackageName"));
        assertEquals(5, apps.getJSONObject(0).getInt("AppDownloadPercent"));
        assertEquals("com.example.upload", apps.getJSONObject(1).getString("PackageName"));
        assertEquals(2, apps.getJSONObject(1).getInt("AppUploadPercent"));
        // Icons are written as <package>.nmb files under files/Ixmelor, only for listed apps, and
        // IconFolder names that folder with a trailing slash.
        File icons = new File(app.getFilesDir(), "Ixmelor");
        assertEquals(icons + "/", row.getString("IconFolder"));
        assertTrue(new File(icons, "com.example.download.nmb").length() > 0);
        assertTrue(new File(icons, "com.example.upload.nmb").length() > 0);
        assertFalse(new File(icons, "com.example.small.nmb").exists());

        // Raising total download to 20000 and waiting for a matching row shows later ticks rewrite
        // today's row; a count of one confirms it was updated, not appended.
        ShadowTrafficStats.setTotalRxBytes(20000);
        awaitRow(20000);
        service.destroy();
        try (Cursor rows = NetworkStatsDB.selectRecords()) {
            assertEquals(1, rows.getCount());
        }
    }

    @Test
    public void noTrafficSinceBootStoresZeroPercents() throws Exception {
        // With every counter at zero, each percentage has a zero total, and the stored row must
        // hold 0 for all four.
        ShadowTrafficStats.setTotalRxBytes(0);
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        NetworkStatsDB.createDatabase(app);
        ServiceController<NetworkStatsService> service = Robolectric.buildService(NetworkStatsService.class,
                new Intent().putExtra(BackgroundService.EXTRA_MILLISECONDS, 100L)).create().startCommand(0, 1);

        // The very first tick already matches, since its TotalDownload is 0.
        JSONObject row = awaitRow(0);
        service.destroy();
        assertEquals("{\"TotalMobileDownloadPercent\":0,\"TotalMobileUploadPercent\":0,"
                + "\"TotalWifiDownloadPercent\":0,\"TotalWifiUploadPercent\":0}", row.getJSONObject("TotalPercent").toString());
        assertEquals(0, row.getJSONArray("Apps").length());
    }

    @Test
    public void storeReadsByDateAndListsRows() throws Exception {
        NetworkStatsDB.createDatabase(app);
        NetworkStatsDB.updateOrCreateRecords("01-02-2024", new JSONObject().put("n", 1));
        NetworkStatsDB.updateOrCreateRecords("01-03-2024", new JSONObject().put("n", 2));
        // A date with no row reads back as null.
        assertNull(NetworkStatsDB.getJsonByDate("01-04-2024"));
        Set<String> stored = new HashSet<>();
        try (Cursor rows = NetworkStatsDB.selectRecords()) {
            // The do-while reads before its first moveToNext, so it relies on selectRecords
            // returning a cursor already on its first row.
            do {
                stored.add(rows.getString(0) + " " + rows.getString(1) + " " + rows.getInt(2));
            } while (rows.moveToNext());
        }
        // A set comparison, so the order in which rows come back does not matter; the third column
        // reads 1 for both rows.
        assertEquals(Set.of("01-02-2024 {\"n\":1} 1", "01-03-2024 {\"n\":2} 1"), stored);
    }

    private void install(String packageName, int uid, long download, long upload) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        shadowOf(app.getPackageManager()).installPackage(info);
        // An 8 by 8 bitmap icon gives the service a non-empty image to write, which the length
        // checks above rely on.
        shadowOf(app.getPackageManager()).setApplicationIcon(packageName,
                new BitmapDrawable(app.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
        UidTraffic.UIDS.put(uid, new long[] {download, upload});
    }

    /** Waits for the timer to store today's row with the given TotalDownload. */
    private JSONObject awaitRow(long totalDownload) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            JSONObject row = NetworkStatsDB.getJsonByDate(today);
            if (row != null && row.optJSONObject("TotalRaw").optLong("TotalDownload") == totalDownload) {
                return row;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no row for " + today + " with TotalDownload " + totalDownload);
    }
}
