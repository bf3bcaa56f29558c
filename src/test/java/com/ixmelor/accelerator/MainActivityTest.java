/*
 * Boots MainActivity under Robolectric and drains the main looper so Cordova's startup work has
 * run. It then checks two things: the WebView, which is the first child of the content view,
 * loaded the bundled index page, and the Cordova plugin manager maps each expected service name to
 * its plugin class.
 */
package com.ixmelor.accelerator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.engine.SystemWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsCordovaWithLaunchUrlAndPlugins() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the tasks queued on the main looper during setup, so the URL load and plugin
        // registration have happened before any assertion reads the WebView.
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity activity = controller.get();
        WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("file:///android_asset/www/index.html", shadowOf(webView).getLastLoadedUrl());

        PluginManager plugins = ((SystemWebView) webView).getCordovaWebView().getPluginManager();
        Map<String, String> entries = new HashMap<>();
        // Copies the entries into a service-to-class map so each check below is a plain lookup; if
        // a service name appears twice, the later entry's class wins.
        for (PluginEntry entry : plugins.getPluginEntries()) entries.put(entry.service, entry.pluginClass);
        assertEquals("com.ixmelor.cordova.IxmelorPlugin", entries.get("IxmelorPlugin"));
        assertEquals("com.dramevio.OpenVPN.OpenVPNPlugin", entries.get("OpenVPN"));
        // An unregistered service name must yield null rather than an exception.
        assertNull(plugins.getPlugin("NoSuchPlugin"));
        controller.destroy();
    }
}
