/*
 * Launches openvpn as a child process for the profile carried in a start intent, then hands that
 * process to a management thread that talks to it over a loopback port. A new start first asks any
 * running management thread to stop, and onDestroy does the same, so each launch replaces the one
 * before. Clients that bind with the START_SERVICE action get a LocalBinder that returns this
 * instance. Through it they read the level, reach the management thread or pause. The two volatile
 * fields are the state shared between those callers and the code that sets them.
 */
package com.ixmelor.vpn.core;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.ixmelor.vpn.VpnProfile;
import com.ixmelor.vpn.core.VpnStatus.ConnectionStatus;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/**
 * Runs the openvpn executable for the profile it is started with, on the configuration that
 * VPNLaunchHelper wrote, and drives it through OpenVpnManagementThread. The executable is
 * system property ixmelor.openvpn, else libopenvpn.so in the app's native library folder.
 */
public class OpenVpnService extends VpnService {
    /**
     * Only binds whose intent carries this action get the LocalBinder; any other bind falls
     * through to VpnService's own onBind.
     */
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";
    static final String EXTRA_PROFILE = "com.ixmelor.vpn.core.PROFILE";

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();
    /**
     * Volatile because it is replaced in onStartCommand and read by bound clients, possibly on
     * other threads.
     */
    private volatile OpenVpnManagementThread mManagement;
    private volatile ConnectionStatus mLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    @Override
    public IBinder onBind(Intent intent) {
        if (intent != null && START_SERVICE.equals(intent.getAction()))
            return mBinder;
        return super.onBind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent, or one without a profile, starts nothing, and START_NOT_STICKY keeps
        // Android from recreating the service for it.
        VpnProfile profile = intent == null ? null : (VpnProfile) intent.getSerializableExtra(EXTRA_PROFILE);
        if (profile == null)
            return START_NOT_STICKY;
        if (mManagement != null)
            mManagement.stopVPN();
        String openvpn = System.getProperty("ixmelor.openvpn",
                getApplicationInfo().nativeLibraryDir + "/libopenvpn.so");
        File config = new File(getFilesDir(), VPNLaunchHelper.CONFIG_FILE);
        try {
            int port;
            // Port 0 lets the system pick a free loopback port; the probe socket is closed before
            // openvpn starts, so openvpn can bind that same port.
            try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
                port = probe.getLocalPort();
            }
            // --management-hold makes openvpn wait for the management thread before connecting,
            // and --management-query-passwords makes it ask for credentials over that socket;
            // stdout and stderr both go to openvpn.log in the cache directory.
            Process process = new ProcessBuilder(openvpn, "--config", config.getPath(),
                    "--management", "127.0.0.1", String.valueOf(port),
                    "--management-hold", "--management-query-passwords")
                    .redirectErrorStream(true)
                    .redirectOutput(new File(getCacheDir(), "openvpn.log"))
                    .start();
            mManagement = new OpenVpnManagementThread(profile, process, port, this);
            new Thread(mManagement, "OpenVPNManagementThread").start();
        } catch (IOException e) {
            // A missing executable or an unbindable probe port both land here and are published as
            // NOPROCESS at the not-connected level, so listeners learn that the launch failed.
            Log.e("OpenVPN", "Cannot start " + openvpn, e);
            VpnStatus.updateStateString("NOPROCESS", e.getMessage(),
                    com.ixmelor.vpn.R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mManagement != null)
            mManagement.stopVPN();
        super.onDestroy();
    }

    public OpenVpnManagementThread getManagement() {
        return mManagement;
    }

    public ConnectionStatus getStatus() {
        return mLevel;
    }

    /**
     * Package-private: getStatus reports whatever code in this package last set here.
     */
    void setLevel(ConnectionStatus level) {
        mLevel = level;
    }

    public void userPause(boolean shouldBePaused) {
        // Does nothing when no launch has happened yet.
        if (mManagement != null)
            mManagement.pause(shouldBePaused);
    }
}
