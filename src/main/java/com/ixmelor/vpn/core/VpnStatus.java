/*
 * Keeps the last reported state as four values (state name, message, string resource id, level) in
 * static fields and fans every update out to registered listeners. An update writes all four under
 * the class lock, then calls each listener on the updating thread, outside the lock. States named
 * by openvpn's management interface are mapped to a level by getLevel and to a string resource by
 * getLocalizedState.
 */
package com.ixmelor.vpn.core;

import android.util.Log;

import com.ixmelor.vpn.R;

import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The VPN's current state, told to every listener: a new listener hears the current state at once,
 * then each change. Before any VPN runs the state is NOPROCESS, not connected.
 */
public class VpnStatus {

    public enum ConnectionStatus {
        LEVEL_CONNECTED,
        LEVEL_CONNECTING_SERVER_REPLIED,
        LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
        LEVEL_NOTCONNECTED,
        LEVEL_WAITING_FOR_USER_INPUT,
        UNKNOWN_LEVEL
    }

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);
    }

    /**
     * CopyOnWriteArrayList lets listeners be added or removed while an update iterates; each loop
     * sees the list as it was when the loop started.
     */
    private static final CopyOnWriteArrayList<StateListener> stateListener = new CopyOnWriteArrayList<>();
    private static String mLaststate = "NOPROCESS";
    private static String mLaststatemsg = "";
    private static int mLastStateresid = R.string.state_noprocess;
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;

    public static void addStateListener(StateListener listener) {
        String state, message;
        int resId;
        ConnectionStatus level;
        // Registering and reading the snapshot under the update lock gives the newcomer a
        // consistent set of four values; an update racing with this call may still reach it twice.
        synchronized (VpnStatus.class) {
            stateListener.add(listener);
            state = mLaststate;
            message = mLaststatemsg;
            resId = mLastStateresid;
            level = mLastLevel;
        }
        listener.updateState(state, message, resId, level);
    }

    public static void removeStateListener(StateListener listener) {
        stateListener.remove(listener);
    }

    public static void updateStateString(String state, String message, int resId, ConnectionStatus level) {
        // All four are written together, so a reader under the same lock never sees a mix of two
        // states.
        synchronized (VpnStatus.class) {
            mLaststate = state;
            mLaststatemsg = message;
            mLastStateresid = resId;
            mLastLevel = level;
        }
        for (StateListener listener : stateListener)
            listener.updateState(state, message, resId, level);
    }

    /** A state named by openvpn's management interface, with its level and string. */
    static void updateStateString(String state, String message) {
        updateStateString(state, message, getLocalizedState(state), getLevel(state));
    }

    static ConnectionStatus getLevel(String state) {
        // Example: "AUTH" gives LEVEL_CONNECTING_SERVER_REPLIED. Any name not listed gives
        // UNKNOWN_LEVEL, and a null name throws NullPointerException from the string switch.
        switch (state) {
            case "WAIT":
            case "RESOLVE":
            case "TCP_CONNECT":
            case "CONNECTING":
            case "RECONNECTING":
                return ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET;
            case "AUTH":
            case "GET_CONFIG":
            case "ASSIGN_IP":
            case "ADD_ROUTES":
                return ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED;
            case "CONNECTED":
                return ConnectionStatus.LEVEL_CONNECTED;
            case "EXITING":
                return ConnectionStatus.LEVEL_NOTCONNECTED;
            default:
                return ConnectionStatus.UNKNOWN_LEVEL;
        }
    }

    static int getLocalizedState(String state) {
        try {
            // Looks up the R.string field "state_" plus the lowercased name, so "CONNECTED" reads
            // state_connected. Locale.ROOT keeps "WAIT" as "wait" under a Turkish locale, and a
            // name with no such field gives unknown_state.
            return R.string.class.getField("state_" + state.toLowerCase(Locale.ROOT)).getInt(null);
        } catch (ReflectiveOperationException e) {
            return R.string.unknown_state;
        }
    }

    public static void logError(int resId) {
        // Logs only the resource id in hex, not the resolved text.
        Log.e("OpenVPN", "error: string resource 0x" + Integer.toHexString(resId));
    }
}
