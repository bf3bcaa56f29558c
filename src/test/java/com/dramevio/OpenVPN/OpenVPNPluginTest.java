/*
 * Robolectric tests that drive the OpenVPN plug-in through the Cordova bridge of a started
 * MainActivity, calling its actions the way cordova.js does and decoding the queued results. The
 * plug-in binds to an OpenVpnService built by Robolectric, whose binder is registered for its
 * component. Robolectric only records started services, so each test hands the recorded start
 * intent to onStartCommand itself. That service runs the host's openvpn against VpnServerStub, and
 * the tun0 entry in sysfs shows whether a tunnel is up. Every wait is a bounded poll with sleeps,
 * because openvpn, the plug-in's threads and the bridge all run off the test thread.
 */
package com.dramevio.OpenVPN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;

import com.ixmelor.accelerator.MainActivity;
import com.ixmelor.vpn.VpnProfile;
import com.ixmelor.vpn.core.OpenVpnService;
import com.ixmelor.vpn.core.ProfileManager;
import com.ixmelor.vpn.core.VPNLaunchHelper;
import com.ixmelor.vpn.core.VpnServerStub;
import com.ixmelor.vpn.core.VpnStatus;
import com.ixmelor.vpn.core.VpnStatus.ConnectionStatus;
import com.sun.net.httpserver.HttpServer;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The plug-in's actions as JavaScript calls them, through the Cordova bridge of the started MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class OpenVPNPluginTest {
    /**
     * The host's sysfs entry for tun0: it exists only while a tunnel is up on the machine running
     * the tests.
     */
    private static final File TUN0 = new File("/sys/class/net/tun0");

    private Application app;
    private ActivityController<MainActivity> activity;
    private SystemWebView webView;
    private ExposedJsApi js;
    /**
     * Bridge secret from gap_init; every exec and retrieveJsMessages call must pass it.
     */
    private int secret;
    /**
     * Counter that makes each call's callback id unique, e.g. OpenVPN1, then OpenVPN2.
     */
    private int calls;
    /** The OpenVpnService Android creates for the plug-in's binding (and starts for its launch). */
    private ServiceController<OpenVpnService> service;

    @Before
    public void startApp() throws Exception {
        // Points OpenVpnService at the host's openvpn binary instead of the app's native library.
        System.setProperty("ixmelor.openvpn", "/usr/sbin/openvpn");
        app = RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work MainActivity posted during setup, so Cordova and its plug-ins are loaded
        // before the bridge is used.
        shadowOf(Looper.getMainLooper()).idle();
        service = Robolectric.buildService(OpenVpnService.class).create();
        // Registers this service's LocalBinder for the component, so the plug-in's bindService
        // connects to this very instance; onBind returns it only for the START_SERVICE action.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenVpnService.class),
                service.get().onBind(new Intent(OpenVpnService.START_SERVICE)));
        // The Cordova web view is the first child of the content view.
        webView = (SystemWebView) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        // what cordova.js does: ask for the bridge secret, then call exec / retrieveJsMessages
        JsPromptResult answer = new JsPromptResult(result -> { });
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", answer);
        // The prompt's answer is the bridge secret as decimal text.
        secret = Integer.parseInt(answer.getStringResult());
        js = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    @After
    public void stopApp() {
        service.destroy(); // stops a VPN a failed test left running
        // VpnStatus keeps its listeners in a static list that outlives the activity, so the
        // plug-in is removed here; otherwise later tests' updates would reach a destroyed plug-in.
        VpnStatus.removeStateListener((VpnStatus.StateListener) webView.getCordovaWebView().getPluginManager().getPlugin("OpenVPN"));
        activity.destroy();
    }

    /**
     * Runs an action through the bridge on its own thread, as Android's WebView calls it, with the main
     * looper running meanwhile and after; gives the action's first result as "S text" or "F text", or null.
     */
    private String call(String action, Object... args) throws Exception {
        // The args become the JSON array text that cordova.js would send.
        String id = "OpenVPN" + ++calls, json = new JSONArray(Arrays.asList(args)).toString();
        FutureTask<String> exec = new FutureTask<>(() -> js.exec(secret, "OpenVPN", action, id, json));
        new Thread(exec, "JavaBridge").start();
        // Up to 1000 rounds of 5 ms. The main looper is idled while exec runs, because the plug-in
        // may post work there and wait for it.
        for (int i = 0; i < 1000 && !exec.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        // exec returns the messages already queued for the page; the final idle runs work posted
        // after it returned.
        String messages = exec.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return decode(messages);
    }

    /** Cordova's encoding: "<length> <S|F><keepCallback><status> <callbackId> s<text>"... */
    private static String decode(String messages) {
        if (messages == null || messages.isEmpty()) return null;
        int space = messages.indexOf(' ');
        // Takes only the first message, using its length prefix. For example, "16 SF1 OpenVPN3
        // sok" has length 16, so first is "SF1 OpenVPN3 sok".
        String first = messages.substring(space + 1, space + 1 + Integer.parseInt(messages.substring(0, space)));
        // With a one-digit status, the callback id starts at index 4, so the next space ends it,
        // and +2 skips that space and the "s" type; the example gives "S ok".
        return first.charAt(0) + " " + first.substring(first.indexOf(' ', 4) + 2);
    }

    private Object[] startArgs() throws Exception {
        String profile = new String(Files.readAllBytes(VpnServerStub.clientProfile().toPath()), StandardCharsets.UTF_8);
        // Index 2 is the client profile text read from VpnServerStub. The first test later checks
        // index 0 as the saved user, and indexes 8 and 15 as nm-model and nm-u.
        return new Object[] {"alice", "secret", profile, "key-7", "Tokyo", "false", "false", "14", "Pixel", "wifi", "3", "home", "1.3.13", "k", "s", "u"};
    }

    /**
     * Waits until the service the plug-in is bound to reaches the level, then asks `check`. (Polling
     * `check` while openvpn connects would race its rule that a not-connected service with tun0 up is stopped.)
     */
    private void awaitCheck(ConnectionStatus level) throws Exception {
        // Up to 3000 rounds of 10 ms, about 30 seconds.
        for (int i = 0; i < 3000 && service.get().getStatus() != level; i++) Thread.sleep(10);
        assertEquals("S " + level, call("check"));
    }

    @Test
    public void startConnectsAndPauseResumeStopDriveTheVpn() throws Exception {
        ShadowVpnService.setPrepareResult(null); // VPN permission granted
        // A profile already carrying the name that start saves under, so the test can check that
        // start stores a new profile object under that name.
        ProfileManager profiles = ProfileManager.getInstance(app);
        VpnProfile older = new VpnProfile();
        older.mName = "Tokyo";
        profiles.addProfile(older);

        // start answers asynchronously, so the first call yields no message.
        assertNull(call("start", startArgs()));
        Intent started = null;
        // Bindings also appear in the started-service list, with the START_SERVICE action, so only
        // an intent with no action is the launch; up to 500 rounds of 10 ms.
        for (int i = 0; i < 500 && (started == null || started.getAction() != null); i++) {
            Thread.sleep(10); // the launch thread starts the service; bindings are listed too
            started = shadowOf(app).getNextStartedService();
        }
        // Robolectric only records startService, so the launch is replayed on the service the
        // plug-in is bound to.
        service.get().onStartCommand(started, 0, 1);
        awaitCheck(ConnectionStatus.LEVEL_CONNECTED);
        assertTrue(TUN0.exists());
        // start stores the user under last_user in this preferences file.
        assertEquals("alice", app.getSharedPreferences("IxmelorSettingActivity.setting", 0).getString("last_user", null));
        VpnProfile saved = profiles.getProfileByName("Tokyo");
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(app);
        // The profile named Tokyo is now a new object, not the one added before.
        assertNotSame(older, saved);
        assertEquals("alice", saved.mUsername);
        assertEquals("Pixel u", settings.getString("nm-model", null) + " " + settings.getString("nm-u", null));

        call("pause");
        // pause must bring the service to not connected and remove tun0.
        awaitCheck(ConnectionStatus.LEVEL_NOTCONNECTED);
        assertFalse(TUN0.exists());
        call("resume");
        awaitCheck(ConnectionStatus.LEVEL_CONNECTED);
        assertTrue(TUN0.exists());
        call("resume"); // already connected: resume must not pause it
        // Gives a wrongly paused tunnel up to 2 seconds to disappear before checking that it is
        // still up.
        for (int i = 0; i < 200 && TUN0.exists(); i++) Thread.sleep(10);
        assertEquals("S LEVEL_CONNECTED", call("check"));
        assertTrue(TUN0.exists());

        assertEquals("S VPN service has stopped", call("stop"));
        for (int i = 0; i < 500 && TUN0.exists(); i++) Thread.sleep(10);
        assertFalse(TUN0.exists());
        // With the tunnel gone, check reports NOT_CONNECTED rather than a level.
        assertEquals("S NOT_CONNECTED", call("check"));
    }

    @Test
    public void stopBeforeTheBindingStopsARunningVpn() throws Exception {
        VPNLaunchHelper.startOpenVpn(VpnServerStub.profile("alice", "secret"), app); // not through the plug-in
        Intent started;
        // Skips bindings, which carry an action, until it reaches the launch intent, which has
        // none.
        do started = shadowOf(app).getNextStartedService(); while (started.getAction() != null);
        service.get().onStartCommand(started, 0, 1);
        for (int i = 0; i < 3000 && !TUN0.exists(); i++) Thread.sleep(10);
        assertTrue(TUN0.exists());
        // stop reaches the bound service even when the plug-in did not launch the VPN.
        assertEquals("S VPN service has stopped", call("stop"));
        for (int i = 0; i < 500 && TUN0.exists(); i++) Thread.sleep(10);
        assertFalse(TUN0.exists());
    }

    @Test
    public void stopBeforeAnyServiceAndCancelledPermission() throws Exception {
        // Before any launch, stop fails with this message.
        assertEquals("F VPN service hasn't initialize yet!", call("stop"));
        Object[] args = startArgs();
        // Cutting the profile text before "</ca>" leaves it unparsable.
        args[2] = ((String) args[2]).substring(0, ((String) args[2]).indexOf("</ca>")); // cut short
        assertNull(call("start", args)); // the profile fails to parse: no launch, no permission asked
        assertNull(shadowOf(activity.get()).getNextStartedActivityForResult());

        List<String> states = new CopyOnWriteArrayList<>();
        // Collects every state update as "state level"; the first entry is the state current at
        // registration.
        VpnStatus.StateListener listener = (state, message, resId, level) -> states.add(state + " " + level);
        VpnStatus.addStateListener(listener);
        assertNull(call("start", startArgs())); // Android asks the user for VPN permission
        Intent asked = shadowOf(activity.get()).getNextStartedActivityForResult().intent;
        // Cancelling the permission dialog must publish USER_VPN_PERMISSION_CANCELLED; only the
        // last entry is checked, because earlier ones come from registration and from start.
        shadowOf(activity.get()).receiveResult(asked, Activity.RESULT_CANCELED, null);
        VpnStatus.removeStateListener(listener);
        assertEquals("USER_VPN_PERMISSION_CANCELLED LEVEL_NOTCONNECTED", states.get(states.size() - 1));
    }

    @Test
    public void isVpnCapableWhenAndroidGrantsVpn() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        assertEquals("S VPN_CAPABLE", call("isVpnCapable"));
        // A non-null prepare result means Android still needs user consent, which the plug-in
        // reports as not capable.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE")); // no activity answers it
        assertEquals("F VPN_NOT_CAPABLE", call("isVpnCapable"));
    }

    @Test
    public void runPerfTestReportsMismatchesOnce() throws Exception {
        byte[] body = "perf body".getBytes(StandardCharsets.UTF_8);
        List<String> fetched = new CopyOnWriteArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Records each request's path and X-Perf header, so the test can check which URLs were
            // fetched and with which headers.
            fetched.add(exchange.getRequestURI().getPath() + " " + exchange.getRequestHeaders().getFirst("X-Perf"));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // SHA-1 of the body as 40 hex digits; the positive BigInteger with %040x keeps leading
            // zeros.
            String sha1 = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA1").digest(body)));
            JSONArray good = new JSONArray().put(entry(base + "/good", "9", sha1, "US")
                    .put("req_header", new JSONArray().put(new JSONObject().put("key", "X-Perf").put("value", "on"))));
            // A matching size and SHA-1 give success with empty text, and the header from
            // req_header is sent.
            assertEquals("S ", perfTest(good, "1"));
            assertEquals(Arrays.asList("/good on"), fetched);

            // /size has a wrong size and an empty SHA-1, /sha has an empty size and a wrong SHA-1,
            // and /fr is limited to FR while the run is for US.
            JSONArray bad = new JSONArray().put(entry(base + "/size", "10", "", null))
                    .put(entry(base + "/sha", "", "0123", null)).put(entry(base + "/fr", "1", "bad", "FR"));
            // Each mismatch is reported once even though the run has two iterations, and each line
            // ends in a tab; an empty expected value is not checked.
            assertEquals("S * body_size (10) mismatched with content length (9) for " + base + "/size\t"
                    + "* body_sha1 (0123) mismatched with the calculated sha1 (" + sha1 + ")\t", perfTest(bad, "2"));
            // One fetch from the first run, plus two rounds of /size and /sha; entries with an
            // empty country list are fetched.
            assertEquals(5, fetched.size()); // two rounds, never /fr
            assertFalse(fetched.toString().contains("/fr"));
            server.createContext("/gone", exchange -> { exchange.sendResponseHeaders(404, -1); exchange.close(); });
            // A 404 fails the whole run, reporting the URL.
            assertEquals("F error - " + base + "/gone", perfTest(new JSONArray().put(entry(base + "/gone", "", sha1, null)), "1"));
        } finally {
            server.stop(0);
        }
    }

    private static JSONObject entry(String url, String size, String sha1, String country) throws Exception {
        JSONArray countries = new JSONArray();
        // A null country gives an empty countries array.
        if (country != null) countries.put(new JSONObject().put("id", country));
        return new JSONObject().put("url", url).put("body_size", size).put("body_sha1", sha1).put("countries", countries);
    }

    /** The result comes from Cordova's thread pool, at once or later: then fetched as cordova.js does, with retrieveJsMessages. */
    private String perfTest(JSONArray urls, String iterations) throws Exception {
        String result = call("runPerfTest", urls.toString(), iterations, "US"); // if it came at once
        // Polls up to 1000 times at 10 ms for a result that arrives after exec returned.
        for (int i = 0; i < 1000 && result == null; i++) {
            Thread.sleep(10);
            result = decode(js.retrieveJsMessages(secret, true));
        }
        return result;
    }
}
