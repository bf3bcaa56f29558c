package com.ixmelor.vpn.core;

import android.util.Log;

import com.ixmelor.vpn.R;
import com.ixmelor.vpn.VpnProfile;
import com.ixmelor.vpn.core.VpnStatus.ConnectionStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Drives one openvpn process over its management interface on 127.0.0.1: turns state reports on,
 * releases the hold, answers the Auth prompt with the profile's credentials and hands each state
 * to VpnStatus; the process's end is NOPROCESS.
 */
public class OpenVpnManagementThread implements Runnable {
    private final VpnProfile mProfile;
    private final Process mProcess;
    private final int mPort;
    private final OpenVpnService mService;
    private Socket mSocket;
    private boolean mPaused;

    OpenVpnManagementThread(VpnProfile profile, Process process, int port, OpenVpnService service) {
        mProfile = profile;
        mProcess = process;
        mPort = port;
        mService = service;
    }

    @Override
    public void run() {
        try {
            // Until mSocket is set, managmentCommand returns false and sends nothing.
            mSocket = connect();
            if (mSocket != null) {
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
                managmentCommand("state on");
                String line;
                while ((line = in.readLine()) != null)
                    processLine(line);
            }
        } catch (IOException e) {
            Log.i("OpenVPN", "Management interface closed: " + e.getMessage());
        }
        try {
            mProcess.waitFor();
        } catch (InterruptedException e) {
            mProcess.destroy();
        }
        // Stops an old process's exit from overwriting the state of a newer one.
        if (mService.getManagement() != this)
            return; // a newer process has taken over
        mService.setLevel(ConnectionStatus.LEVEL_NOTCONNECTED);
        VpnStatus.updateStateString("NOPROCESS", "", R.string.state_noprocess,
                ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    private Socket connect() throws IOException {
        // Makes up to 200 tries 25 ms apart, about 5 seconds, and stops early if the process dies.
        // On giving up it kills the process so that waitFor in run returns.
        for (int i = 0; i < 200 && mProcess.isAlive(); i++) {
            try {
                return new Socket("127.0.0.1", mPort);
            } catch (IOException e) {
                try {
                    Thread.sleep(25);
                } catch (InterruptedException ie) {
                    break;
                }
            }
        }
        mProcess.destroy();
        return null;
    }

    private void processLine(String line) {
        if (line.startsWith(">STATE:")) {
            // >STATE:<time>,<state>,<reason>,<tun IPv4>,<remote IP>,<remote port>,,
            String[] parts = line.substring(7).split(",", 3);
            if (parts.length < 2)
                return;
            String message = parts.length > 2 ? parts[2] : "";
            mService.setLevel(VpnStatus.getLevel(parts[1]));
            VpnStatus.updateStateString(parts[1], message);
        } else if (line.startsWith(">HOLD:")) {
            // The hold is kept while paused; pause(false) sends the release later.
            if (mPaused) {
                mService.setLevel(ConnectionStatus.LEVEL_NOTCONNECTED);
                VpnStatus.updateStateString("USERPAUSE", "", R.string.state_userpause,
                        ConnectionStatus.LEVEL_NOTCONNECTED);
            } else {
                managmentCommand("hold release");
            }
        } else if (line.startsWith(">PASSWORD:Need 'Auth'")) {
            managmentCommand("username \"Auth\" " + escape(mProfile.mUsername));
            managmentCommand("password \"Auth\" " + escape(mProfile.mPassword));
        }
    }

    private static String escape(String value) {
        String text = value == null ? "" : value;
        return '"' + text.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    /**
     * Synchronized so commands from the reader thread, stopVPN and pause don't interleave. A
     * failed write returns false instead of throwing.
     */
    private synchronized boolean managmentCommand(String command) {
        try {
            if (mSocket == null || mSocket.isClosed())
                return false;
            OutputStream out = mSocket.getOutputStream();
            out.write((command + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean stopVPN() {
        return managmentCommand("signal SIGINT");
    }

    void pause(boolean pause) {
        mPaused = pause;
        if (pause) {
            // Setting the hold first makes the restart from SIGUSR1 stop at a hold, which
            // processLine leaves unreleased while paused.
            managmentCommand("hold on");
            managmentCommand("signal SIGUSR1");
        } else {
            managmentCommand("hold release");
        }
    }
}
