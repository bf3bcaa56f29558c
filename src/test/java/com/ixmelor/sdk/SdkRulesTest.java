/*
 * Tests the SDK's routing rules directly, without the plugin. IxmelorProxySelector picks the local
 * proxy or a direct connection by mode and host list. HealthChecker turns routing on and off from
 * probe results and from whether the proxy listens. NetworkChangeReceiver does the same on
 * connectivity broadcasts. Each test builds its own selector, sets its enabled flag by hand, and
 * puts back the process-wide default ProxySelector in finally.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixmelor.cproxy.CProxyJNI;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The rules under the SDK's jobs: routing, health checks, network changes (stats: IxmelorPluginTest). */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {
    private static final List<String> HOSTS = Arrays.asList("*.example.com");
    /**
     * Proxy to local port 8080, used as the expected answer whenever a URL is routed through the
     * proxy.
     */
    private static final Proxy LOCAL = ProxySelectorTask.createProxy(8080);

    private static IxmelorProxySelector selector(int mode, List<String> hosts) {
        IxmelorProxySelector selector = new IxmelorProxySelector(null, mode, hosts);
        selector.setLocalProxy(LOCAL);
        // Enabled by hand so the host rules apply; a disabled selector sends everything direct, as
        // checked below.
        selector.enabled = true;
        return selector;
    }

    private static Proxy route(ProxySelector selector, String url) {
        return selector.select(URI.create(url)).get(0);
    }

    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(what, System.currentTimeMillis() < end);
        }
    }

    @Test
    public void proxySelectorRoutesByModeAndHost() {
        IxmelorProxySelector allowlist = selector(ProxyMode.ALLOWLIST, HOSTS);
        // ALLOWLIST mode sends matched hosts direct and everything else to the proxy; mode 2 does
        // the opposite, proxying only matched hosts.
        assertEquals(Proxy.NO_PROXY, route(allowlist, "http://www.example.com/"));
        assertEquals(LOCAL, route(allowlist, "http://example.org/"));
        IxmelorProxySelector other = selector(2, HOSTS);
        assertEquals(LOCAL, route(other, "http://a.b.example.com/"));
        assertEquals(Proxy.NO_PROXY, route(other, "http://example.com/"));

        IxmelorProxySelector all = selector(ProxyMode.DISABLED, null);
        assertEquals(LOCAL, route(all, "http://example.org/"));
        // DISABLED mode with no host list proxies everything except the SDK config URL, which goes
        // direct; the two probe hosts still go through the proxy.
        assertEquals(Proxy.NO_PROXY, route(all, "https://sdk.ixmelor.com/config"));
        assertEquals(LOCAL, route(all, "http://probe.ixmelor.com/"));
        assertEquals(LOCAL, route(all, "https://httpstest.ixmelor.net/"));
        all.enabled = false;
        assertEquals(Proxy.NO_PROXY, route(all, "http://example.org/"));

        ProxySelector before = ProxySelector.getDefault();
        try {
            IxmelorProxySelector installed = new ProxySelectorTask(8080, ProxyMode.ALLOWLIST, HOSTS).createProxySelector();
            IxmelorProxySelector second = new ProxySelectorTask(8081, ProxyMode.ALLOWLIST, HOSTS).createProxySelector();
            // The first createProxySelector installs itself as default; the second finds a
            // selector already there, stays uninstalled and ends up with no local proxies.
            assertSame(installed, ProxySelector.getDefault());
            assertFalse(second.hasLocalProxies());
        } finally {
            ProxySelector.setDefault(before);
        }
    }

    @Test
    public void healthCheckerFollowsTheProbeAndTheListener() throws Exception {
        CProxyJNI.refreshListener();
        final boolean[] listening = {false};
        CProxyJNI cproxy = new CProxyJNI() {
            // Lets the test switch listening on and off through a one-element array, which the
            // anonymous class can change.
            @Override
            public boolean isListening() {
                return listening[0];
            }
        };
        IxmelorProxySelector routing = new IxmelorProxySelector(null, ProxyMode.DISABLED, null);
        cproxy.proxySelector = routing;
        // A 50 ms check interval, so each state change shows up within the 15-second await limit.
        HealthChecker checker = new HealthChecker(50, cproxy, routing, new ConfigRefresher(new IxmelorSdk(), 60000));
        int deadPort;
        // Binds a free port and closes it at once, leaving a port with nothing on it; deadListener
        // points probes there so they fail.
        try (ServerSocket socket = new ServerSocket(0)) {
            deadPort = socket.getLocalPort();
        }
        ProxySelector before = ProxySelector.getDefault();
        ProxySelector deadListener = new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", deadPort)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        };
        try {
            checker.start();
            await("probe 200 turns routing on", () -> routing.enabled);
            ProxySelector.setDefault(deadListener);
            await("a dead listener turns routing off", () -> !routing.enabled);
            ProxySelector.setDefault(before);
            // While isListening is false, restoring a working selector must not bring routing
            // back, even after 500 ms.
            Thread.sleep(500);
            assertFalse("checks stay off while the proxy does not listen", routing.enabled);

            listening[0] = true;
            // Once the proxy listens, checks resume after a failure and turn routing back on by
            // themselves.
            checker.start();
            await("routing on", () -> routing.enabled);
            ProxySelector.setDefault(deadListener);
            await("routing off", () -> !routing.enabled);
            ProxySelector.setDefault(before);
            await("checks resume when the proxy listens", () -> routing.enabled);
        } finally {
            ProxySelector.setDefault(before);
            // Stopped in finally, so the checker is halted even when an await fails.
            checker.stop();
        }
    }

    @Test
    public void networkChangeTurnsRoutingOffAndOn() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        CProxyJNI.refreshListener();
        CProxyJNI cproxy = new CProxyJNI();
        IxmelorProxySelector routing = selector(ProxyMode.DISABLED, null);
        cproxy.proxySelector = routing;
        // A 60-second interval keeps timed checks from changing routing during the few direct
        // calls below.
        HealthChecker checker = new HealthChecker(60000, cproxy, routing, new ConfigRefresher(new IxmelorSdk(), 60000));
        NetworkChangeReceiver receiver = new NetworkChangeReceiver(cproxy, new NetworkMonitor(context, null), checker, routing, new ConfigRefresher(new IxmelorSdk(), 60000));
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI);
        try {
            // With no active network, a broadcast turns routing off; once a connected wifi network
            // is active, the same broadcast turns it back on.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            receiver.onReceive(context, change);
            assertFalse(routing.enabled);
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
            receiver.onReceive(context, change);
            assertTrue(routing.enabled);
        } finally {
            checker.stop();
        }
    }
}
