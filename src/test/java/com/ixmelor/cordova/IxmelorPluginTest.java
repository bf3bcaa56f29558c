/*
 * Exercises the Cordova plugin's JavaScript actions by calling the native bridge the way the page
 * would, against a local SDK server. setUp builds MainActivity and answers the gap_init prompt to
 * get the bridge secret, then takes the _cordovaNative interface. exec sends an action with a
 * fresh callback id, and reply polls for queued JavaScript messages. Tests check SDK state, the
 * default ProxySelector and what the server recorded. tearDown shuts the SDK down and asserts that
 * the original selector is back.
 */
package com.ixmelor.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import com.ixmelor.accelerator.MainActivity;
import com.ixmelor.api.Ixmelor;
import com.ixmelor.cproxy.CProxyJNI;
import com.ixmelor.sdk.IxmelorProxySelector;
import com.ixmelor.sdk.IxmelorSdk;
import com.ixmelor.stubs.SdkServer;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The plug-in's JS actions through MainActivity's Cordova bridge, against the SDK stand-ins. Terminate runs last. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class IxmelorPluginTest {
    /**
     * Sixteen characters long; the refusal test uses a fifteen-character key for the length check
     * and a different sixteen-character key that fails authentication.
     */
    private static final String KEY = "AbCdEfGh12345678";
    private SdkServer server;
    private ProxySelector before;
    private ActivityController<MainActivity> controller;
    private ExposedJsApi bridge;
    /**
     * Bridge secret from the gap_init prompt; every exec and retrieveJsMessages call must pass it.
     */
    private int secret;
    /**
     * Counter appended to the callback id, so each call in a test gets its own id.
     */
    private int calls;

    @Before
    public void setUp() throws Exception {
        server = SdkServer.start();
        System.setProperty("ixmelor.sdk.url", server.url());
        // Saved so the tests and tearDown can check that the SDK restores exactly this default
        // selector.
        before = ProxySelector.getDefault();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = (WebView) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        JsPromptResult init = new JsPromptResult(result -> { });
        // Cordova returns its bridge secret as the prompt result for a gap_init prompt; it arrives
        // as a decimal string and is parsed below.
        shadowOf(webView).getWebChromeClient().onJsPrompt(webView, "file:///android_asset/www/index.html", "", "gap_init:0", init);
        secret = Integer.parseInt(init.getStringResult());
        bridge = (ExposedJsApi) shadowOf(webView).getJavascriptInterface("_cordovaNative");
    }

    @After
    public void tearDown() {
        // Shuts the SDK down before destroying the activity, so the selector is restored by the
        // time the assertion below runs.
        IxmelorSdk.getInstance().shutdown();
        controller.pause().stop().destroy();
        server.stop();
        assertSame(before, ProxySelector.getDefault());
    }

    private String exec(String action, String args) throws Exception {
        // Callback ids run IxmelorPlugin1, IxmelorPlugin2 and so on; the returned string holds any
        // messages already queued when exec returns.
        return bridge.exec(secret, "IxmelorPlugin", action, "IxmelorPlugin" + ++calls, args);
    }

    /** The next result queued for JavaScript. */
    private String reply() throws Exception {
        // Polls every 50 ms for up to 20 seconds; each pass first idles the looper so results
        // posted to the main thread get queued, then returns the first non-null batch.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            String messages = bridge.retrieveJsMessages(secret, false);
            if (messages != null) return messages;
        }
        throw new AssertionError("no reply");
    }

    private static JSONObject json(String message) throws Exception {
        // Messages carry a prefix before the JSON payload, so parsing starts at the first brace.
        return new JSONObject(message.substring(message.indexOf('{')));
    }

    private void initialize() throws Exception {
        exec("ixmelorInitialize", "[{\"android\":\"" + KEY + "\"}]");
        // Polls every 50 ms and fails after 20 seconds if the SDK never reports itself
        // initialized.
        for (long end = System.currentTimeMillis() + 20000; !Ixmelor.isInitialized(); Thread.sleep(50)) {
            assertTrue("not initialized", System.currentTimeMillis() < end);
        }
    }

    private static String get(String url) throws Exception {
        // HttpURLConnection consults ProxySelector.getDefault, so once the SDK installs its
        // selector, these requests go through the local proxy.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void initializeStartsTheSdk() throws Exception {
        initialize();
        assertTrue(Ixmelor.isAuthenticated());
        assertTrue(Ixmelor.isAccelerated());
        assertTrue(ProxySelector.getDefault() instanceof IxmelorProxySelector);
    }

    @Test
    public void initializeForConfigAndCallbackRoutesThroughTheLocalProxy() throws Exception {
        // An origin on a free port that echoes the request URI, so the test can see the request
        // arrived unchanged after passing through the proxy.
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/", exchange -> {
            byte[] body = ("origin saw " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        origin.start();
        try {
            exec("ixmelorInitializeForConfigAndCallback", "[{\"android\":\"" + KEY + "\",\"shouldAccelerate\":true}]");
            JSONObject state = json(reply());
            assertEquals("{\"authenticated\":1,\"initialized\":1,\"accelerated\":1}", state.toString());

            String page = "http://127.0.0.1:" + origin.getAddress().getPort() + "/page?q=1";
            assertEquals(InetSocketAddress.createUnresolved("127.0.0.1", CProxyJNI.getPort()),
                    ProxySelector.getDefault().select(URI.create(page)).get(0).address());
            assertEquals("origin saw /page?q=1", get(page));

            // The server's stats endpoint lists every report it kept; the first is the startup
            // report, carrying the key and three positive timings.
            JSONArray stats = new JSONArray(get(server.url() + "/stats"));
            JSONObject startup = stats.getJSONObject(0);
            assertEquals(KEY, startup.getString("clientkey"));
            assertTrue(startup.toString(), startup.getLong("por_time") > 0 && startup.getLong("cp_time") > 0
                    && startup.getLong("t_time") > 0);
            // then the periodic stats: a full batch of config.json's batchSize, signed (the server keeps only those)
            for (long end = System.currentTimeMillis() + 20000; stats.length() < 2; Thread.sleep(100)) {
                assertTrue("no stats batch", System.currentTimeMillis() < end);
                stats = new JSONArray(get(server.url() + "/stats"));
            }
            JSONArray samples = stats.getJSONObject(1).getJSONArray("samples");
            // Two samples in the batch, and the last one reports both accelerated and listening.
            assertEquals(2, samples.length());
            assertTrue(samples.getJSONObject(1).getBoolean("accelerated") && samples.getJSONObject(1).getBoolean("listening"));
        } finally {
            origin.stop(0);
        }
    }

    @Test
    public void initializeRefusesUnknownAndShortKeys() throws Exception {
        // A fifteen-character key is refused at once: exec's own return carries F09 as its second
        // space-separated token, so no reply poll is needed.
        assertEquals("F09", exec("ixmelorInitializeForConfigAndCallback", "[{\"android\":\"AbCdEfGh1234567\"}]").split(" ")[1]);

        exec("ixmelorInitializeForConfigAndCallback", "[{\"android\":\"ZyXwVuTs87654321\",\"shouldAccelerate\":true}]");
        JSONObject state = json(reply());
        assertEquals(0, state.getInt("authenticated"));
        assertEquals(0, state.getInt("initialized"));
        IxmelorSdk sdk = IxmelorSdk.getInstance();
        assertSame(before, ProxySelector.getDefault());
        // After a refused key, no receiver or lifecycle tracker exists and the local proxy never
        // started.
        assertTrue(sdk.receiver == null && sdk.lifecycleTracker == null && !sdk.cproxy.started);
    }

    @Test
    public void setAccelerationSetsTheBypassFlag() throws Exception {
        initialize();
        String off = exec("ixmelorSetAcceleration", "[false]");
        // Each reply ends with the flag that was passed, " f" or " t"; turning acceleration off
        // sets the bypass flag, and turning it on clears it.
        assertTrue(off, off.endsWith(" f"));
        assertTrue(IxmelorSdk.getInstance().cproxy.bypass);
        String on = exec("ixmelorSetAcceleration", "[true]");
        assertTrue(on, on.endsWith(" t"));
        assertFalse(IxmelorSdk.getInstance().cproxy.bypass);
    }

    @Test
    public void terminateShutsTheSdkDownForGood() throws Exception {
        initialize();
        exec("ixmelorTerminate", "[]");
        // Terminate takes effect at once: initialized is false and the default selector is
        // restored without any polling.
        assertFalse(Ixmelor.isInitialized());
        assertSame(before, ProxySelector.getDefault());

        String later = exec("ixmelorInitializeForConfigAndCallback", "[{\"android\":\"" + KEY + "\"}]");
        // After terminate, a new initialize answers with initialized 0 and leaves the selector
        // untouched.
        assertEquals(0, json(later).getInt("initialized"));
        assertSame(before, ProxySelector.getDefault());
    }
}
