package com.ixmelor.vpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.ixmelor.vpn.VpnProfile;
import com.ixmelor.vpn.core.VpnStatus.ConnectionStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs Debian's openvpn against the stand-in server (needs root and /dev/net/tun). */
@RunWith(RobolectricTestRunner.class)
public class OpenVpnServiceTest {
    private static final File TUN0 = new File("/sys/class/net/tun0");

    private final List<String> states = new CopyOnWriteArrayList<>();
    private volatile ConnectionStatus level;
    private final VpnStatus.StateListener listener = (state, message, resId, lvl) -> {
        states.add(state);
        level = lvl;
    };

    @Before
    public void listen() {
        System.setProperty("ixmelor.openvpn", "/usr/sbin/openvpn");
        VpnStatus.addStateListener(listener);
        states.clear();
    }

    @After
    public void unlisten() {
        VpnStatus.removeStateListener(listener);
    }

    private OpenVpnService launch(String password) throws Exception {
        VpnProfile profile = VpnServerStub.profile("alice", password);
        Application app = RuntimeEnvironment.getApplication();
        VPNLaunchHelper.startOpenVpn(profile, app);
        Intent started = shadowOf(app).getNextStartedService();
        OpenVpnService service = Robolectric.buildService(OpenVpnService.class, started).create()
                .startCommand(0, 1).get();
        return ((OpenVpnService.LocalBinder) service.onBind(new Intent(OpenVpnService.START_SERVICE))).getService();
    }

    /** Waits for the state at the given level; gives the states seen, then forgets them. */
    private String await(String state, ConnectionStatus expected) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!(states.contains(state) && level == expected) && System.currentTimeMillis() < end)
            Thread.sleep(20);
        String seen = states.toString();
        assertEquals(seen, expected, level);
        states.clear();
        return seen;
    }

    @Test
    public void connectsPausesResumesAndStops() throws Exception {
        OpenVpnService service = launch("secret");
        await("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
        assertTrue(TUN0.exists());
        assertEquals(ConnectionStatus.LEVEL_CONNECTED, service.getStatus());

        service.userPause(true);
        await("USERPAUSE", ConnectionStatus.LEVEL_NOTCONNECTED);
        assertFalse(TUN0.exists());

        service.userPause(false);
        await("CONNECTED", ConnectionStatus.LEVEL_CONNECTED);
        assertTrue(TUN0.exists());

        assertTrue(service.getManagement().stopVPN());
        await("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
        assertFalse(TUN0.exists());
        assertEquals(ConnectionStatus.LEVEL_NOTCONNECTED, service.getStatus());
    }

    @Test
    public void emptyPasswordEndsNotConnected() throws Exception {
        launch("");
        String seen = await("NOPROCESS", ConnectionStatus.LEVEL_NOTCONNECTED);
        assertTrue(seen, seen.contains("EXITING") && !seen.contains("CONNECTED"));
    }
}
