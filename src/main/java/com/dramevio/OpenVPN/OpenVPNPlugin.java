/*
 * Bridges a Cordova web layer to an OpenVPN service: execute maps JavaScript actions to starting,
 * stopping, pausing, resuming, querying state, checking VPN capability or running a URL
 * performance test. Start stores credentials and device details in shared preferences, then
 * registers a one-shot state listener. On the next state update it receives, that listener imports
 * the profile text, binds OpenVpnService, asks for VPN permission and launches OpenVPN on a
 * background thread. mService, set by the ServiceConnection, is shared by stop, pause and check,
 * which each rebind when it is null. The plugin also listens to VpnStatus itself to track the
 * level and remember the last connected user.
 */
package com.dramevio.OpenVPN;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixmelor.accelerator.R;
import com.ixmelor.vpn.VpnProfile;
import com.ixmelor.vpn.core.ConfigParser;
import com.ixmelor.vpn.core.OpenVpnService;
import com.ixmelor.vpn.core.ProfileManager;
import com.ixmelor.vpn.core.VPNLaunchHelper;
import com.ixmelor.vpn.core.VpnStatus;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OpenVPNPlugin extends CordovaPlugin implements VpnStatus.StateListener {

    /**
     * Request code that onActivityResult routes to _VPNStartCreate, but only when the result is
     * RESULT_OK.
     */
    private static final int LOGIN_SUCCESS = 40;
    /**
     * Request code for the VPN consent activity; onActivityResult handles it on both OK and
     * cancel.
     */
    private static final int START_VPN_PROFILE = 70;
    private static final String TAG = OpenVPNPlugin.class.getSimpleName();
    private static final int ACCELERATOR_ON = 1;

    private Activity cdvAct;
    private VpnProfile mVpnProfile = null;
    private boolean mIsInitialized = false;
    private Context ctx;
    /**
     * Updated on every VpnStatus callback through updateState, under a lock on this plugin.
     */
    private VpnStatus.ConnectionStatus mCurrentLevel = VpnStatus.ConnectionStatus.UNKNOWN_LEVEL;
    private String mCurrentTravelerKey = null;
    private String mCurrentTravelerName = null;
    private String mUserID = null;
    private String mPassword = null;
    private boolean mBatterySaver = false;
    private boolean mStartOnBoot = false;
    /**
     * Raw OpenVPN config text from start argument 2; initializeProfile parses it into mVpnProfile.
     */
    private String strVpnProfile = null;

    /**
     * Volatile so that an assignment from the ServiceConnection callbacks is seen by the polling
     * loop in stopVPN and by other callers.
     */
    protected volatile OpenVpnService mService;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Get the application context
        this.ctx = cordova.getActivity().getApplicationContext();
        this.cdvAct = cordova.getActivity();
        // Registers this plugin so that updateState records each level change and stores the last
        // user on connect.
        VpnStatus.addStateListener(this);
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (action.equals("start")) {
            System.out.println("");
            // Argument order is 0 user id, 1 password, 2 profile text, 3 traveler key, 4 traveler
            // name, 5 battery saver, 6 start on boot, then 7 to 15 stored as they are. getString
            // throws JSONException for a missing index, so a non-empty array needs all sixteen.
            // With an empty array, start reuses the values from the previous call. Boolean.valueOf
            // yields true only for "true" in any case.
            if (args.length() > 0) {
                System.out.println("");
                mUserID = args.getString(0);
                mPassword = args.getString(1);
                strVpnProfile = args.getString(2);
                mCurrentTravelerKey = args.getString(3);
                mCurrentTravelerName = args.getString(4);
                mBatterySaver = Boolean.valueOf(args.getString(5));
                mStartOnBoot = Boolean.valueOf(args.getString(6));

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
                SharedPreferences.Editor editor = settings.edit();

                editor.putString("nm-userid", mUserID);
                editor.putString("nm-password", mPassword);
                editor.putString("nm-osversion", args.getString(7));
                editor.putString("nm-model", args.getString(8));
                editor.putString("nm-connectiontype", args.getString(9));
                editor.putString("nm-level", args.getString(10));
                editor.putString("nm-networkname", args.getString(11));
                editor.putString("nm-appversion", args.getString(12));
                editor.putString("nm-traveler", mCurrentTravelerName);
                editor.putString("nm-k", args.getString(13));
                editor.putString("nm-s", args.getString(14));
                editor.putString("nm-u", args.getString(15));
                // commit writes synchronously, so the values are stored before startAuth runs.
                editor.commit();
            }
            // execute returns true here without calling the callback; the connection is driven by
            // later state updates.
            startAuth();
        } else if (action.equals("stop")) {
            System.out.println("");
            // stopVPN may block for up to about two seconds while waiting for the service to bind.
            if (!stopVPN()) {
                callbackContext.error("VPN service hasn't initialize yet!");
                return false;
            }

            callbackContext.success("VPN service has stopped");
        } else if (action.equals("check")) {
            // Null means the service is not bound yet, or its status disagrees with the tun0
            // interface.
            VpnStatus.ConnectionStatus connectionState = getConnectionState();
            if (connectionState != null) {
                callbackContext.success(connectionState.toString());
            } else {
                callbackContext.success("NOT_CONNECTED");
            }
        } else if (action.equals("isVpnCapable")) {
            if (isDeviceVpnCapable()) {
                callbackContext.success("VPN_CAPABLE");
            } else {
                callbackContext.error("VPN_NOT_CAPABLE");
            }
        } else if (action.equals("pause")) {
            pauseVPN(true);
        } else if (action.equals("resume")) {
            pauseVPN(false);
        } else if (action.equals("runPerfTest")) {
            // Runs on Cordova's thread pool because it does network I/O. Argument 0 is a JSON
            // array of URL entries as text, 1 is the repeat count and 2 is the country code.
            cordova.getThreadPool().execute(new Runnable() {
                public void run() {
                    try {
                        JSONArray jsonObjs = new JSONArray(args.getString(0));
                        String message = requestTestUrl(jsonObjs, Integer.parseInt(args.getString(1)), args.getString(2));
                        callbackContext.success(message);
                    } catch (JSONException | IOException e) {
                        callbackContext.error("error - " + e.getMessage());
                    }
                }
            });
        } else {
            return false;
        }

        return true;
    }

    /**
     * Each entry holds "countries" (objects with "id"), "url", an optional "req_header" array of
     * key/value objects, "body_size" and "body_sha1". The whole list is requested iteration times,
     * and each distinct mismatch message is kept once. The result joins them with a tab after
     * each, or is empty when all match. For example, with iteration 2 and one URL returning 1000
     * bytes against a body_size of 1024, the result is "* body_size (1024) mismatched with content
     * length (1000) for <url>" followed by one tab.
     */
    private String requestTestUrl(JSONArray jsonObjs, Integer iteration, String countryCode) throws JSONException, IOException {
        ArrayList<String> messageList = new ArrayList<String>();
        try {
            JSONObject jsonObj;
            URL url;
            HttpURLConnection conn;
            JSONArray reqHeaders;

            for (int i = 0; i < iteration; i++) { // for [iteration]
                for (int j = 0; j < jsonObjs.length(); j++) { // for [urls]
                    jsonObj = jsonObjs.getJSONObject(j);

                    // If countries provided, request Url only when they match the country code provided.
                    System.out.println("");
                    JSONArray countries = jsonObj.getJSONArray("countries");
                    System.out.println("");

                    System.out.println("");
                    // An empty countries array means the URL is requested for every country code;
                    // otherwise any entry whose id equals countryCode qualifies.
                    if (countries.length() > 0) {
                        boolean validCountry = false;
                        for (int k = 0; k < countries.length(); k++) {
                            if (countries.getJSONObject(k).getString("id").equals(countryCode)) {
                                validCountry = true;
                            }
                        }
                        // Do not access url when country codes provided, but does not contain the one requested
                        if (!validCountry) {
                            System.out.println("");
                            continue;
                        }
                    }

                    // 1. Access URL
                    url = new URL(jsonObj.getString("url"));

                    // 2. Open connection
                    conn = (HttpURLConnection) url.openConnection();
                    // Caches are off so that every iteration reaches the network.
                    conn.setUseCaches(false);
                    if (!jsonObj.isNull("req_header")) {
                        System.out.println("");
                        reqHeaders = jsonObj.getJSONArray("req_header");
                        for (int k = 0; k < reqHeaders.length(); k++) { // for [headers]
                            String key = reqHeaders.getJSONObject(k).getString("key");
                            String value = reqHeaders.getJSONObject(k).getString("value");
                            // Headers with an empty key or value are skipped.
                            if (key.length() > 0 && value.length() > 0) {
                                System.out.println("");
                                System.out.println("");
                                conn.setRequestProperty(key, value);
                            }
                        }
                    }
                    conn.setRequestMethod("GET");
                    conn.setDoInput(true);
                    conn.setDoOutput(false);

                    // 3. Get response
                    conn.getResponseCode();

                    // The response code call sends the request; getContentLength then returns -1
                    // when the server gives no length, which counts as a mismatch against any
                    // given body_size.
                    int contentLength = conn.getContentLength();

                    String urlStr = url.toString();
                    String body_size_str = jsonObj.getString("body_size");
                    String body_sha1_str = jsonObj.getString("body_sha1");
                    int body_size_int = body_size_str.length() > 0 ? Integer.parseInt(body_size_str) : 0;

                    System.out.println("");
                    System.out.println("");
                    System.out.println("");
                    System.out.println("");

                    // An empty body_size turns the size check off.
                    if (body_size_str.length() > 0 && body_size_int != contentLength) {
                        String report_str = "* body_size (" + body_size_int + ") mismatched with content length (" + contentLength + ") for " + urlStr;
                        if (!messageList.contains(report_str))
                            messageList.add(report_str);
                    }
                    // An empty body_sha1, or the literal text "null", turns the checksum check
                    // off.
                    if (body_sha1_str.length() > 0 && body_sha1_str != null && !body_sha1_str.equals("null")) {
                        // getChecksum reads the body to the end and closes the stream.
                        String sha1_str = this.getChecksum("SHA1", conn.getInputStream());
                        System.out.println("");
                        System.out.println("");
                        if (!sha1_str.equals(body_sha1_str)) {
                            String report_str = "* body_sha1 (" + body_sha1_str + ") mismatched with the calculated sha1 (" + sha1_str + ")";
                            if (!messageList.contains(report_str))
                                messageList.add(report_str);
                        }
                    }

                    conn.disconnect();
                }
            }
        } catch (JSONException error) {
            // Each handler only logs and rethrows; the caller's runnable reports the message
            // through callbackContext.error.
            Log.e(TAG, "JSONException error: " + error.getMessage());
            throw error;
        } catch (MalformedURLException error) {
            Log.e(TAG, "MalformedURLException error: " + error.getMessage());
            throw error;
        } catch (ProtocolException error) {
            Log.e(TAG, "ProtocolException error: " + error.getMessage());
            throw error;
        } catch (IOException error) {
            Log.e(TAG, "IOException error: " + error.getMessage());
            throw error;
        }

        String result = "";
        for (String s : messageList) {
            result += (s + "\t");
        }
        return result;
    }

    /**
     * Returns the lowercase hex digest of the whole stream and closes the stream in every case.
     * The result is empty when the algorithm is unknown, or when a read fails before the digest is
     * taken.
     */
    private String getChecksum(String encodeMethod, InputStream fis) {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance(encodeMethod);
        } catch (NoSuchAlgorithmException ex) {
            Log.e(TAG, "Exception while getting Digest", ex);
            return "";
        }

        byte[] buffer = new byte[8192];
        int read = 0;
        String returnVal = "";
        try {

            // Loop over the input stream
            while ((read = fis.read(buffer)) > 0) {
                md.update(buffer, 0, read);
            }

            byte[] digest = md.digest();

            // Signum 1 keeps the digest positive. BigInteger drops leading zero digits, so a
            // digest starting with byte 0x0a prints 39 characters.
            BigInteger bi = new BigInteger(1, digest);
            returnVal = bi.toString(16);

            // Left-pad with zeros to 40 characters
            if (returnVal.length() < 40) {
                // Forty hex characters is the 160-bit SHA-1 length; padding restores the dropped
                // zeros so the text can be compared with body_sha1.
                returnVal = String.format("%40s", returnVal).replace(' ', '0');
            }

        } catch (IOException e) {
            Log.e(TAG, "Unable to process file for MD5", e);
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
        return returnVal;
    }

    private boolean isDeviceVpnCapable() {
        try {
            // prepare returns null when this app already holds VPN permission; otherwise it
            // returns the consent intent, and the device is capable if some activity resolves it.
            Intent intent = VpnService.prepare(cordova.getActivity());
            PackageManager pm = cordova.getActivity().getPackageManager();
            if (intent == null) {
                return true;
            } else {
                List<ResolveInfo> info = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (info.size() > 0) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (IllegalStateException err) {
            return false;
        }
    }

    /**
     * Pausing applies only while the status is LEVEL_CONNECTED; resuming is sent in any state.
     * bindService is asynchronous, so when mService starts as null it is usually still null right
     * after restoreService, and the call does nothing this time.
     */
    private void pauseVPN(boolean isPause) {
        System.out.println("");
        VpnStatus.ConnectionStatus connectionState = this.getConnectionState();
        System.out.println("");
        System.out.println("");
        if (mService == null) // When VPN is not connected, `mService` does not exist. We restore it before pausing VPN
            restoreService();
        if (mService != null && isPause && connectionState == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
            mService.userPause(true);
        } else if (mService != null && !isPause) {
            mService.userPause(false);
        }
    }

    private final ProfileManager getPM() {
        return ProfileManager.getInstance(cordova.getActivity().getApplicationContext());
    }

    /**
     * Parses the config text, converts it to a profile and sets the stored credentials. Returns
     * null on a read or parse error.
     */
    private VpnProfile doImport(Reader reader) {
        ConfigParser cp = new ConfigParser();
        VpnProfile np;
        try {
            cp.parseConfig(reader);
            np = cp.convertProfile();

            np.mUsername = mUserID;
            np.mPassword = mPassword;

        } catch (IOException | ConfigParser.ConfigParseError e1) {
            np = null;
        }
        return np;
    }

    /**
     * Adds and persists the profile only when it has no name or no profile with that name exists
     * yet. The profile itself is saved before the profile list.
     */
    private void saveProfile(VpnProfile np) {
        if (np != null) {
            ProfileManager vpl = getPM();
            if (np.mName == null || vpl.getProfileByName(np.mName) == null) {
                vpl.addProfile(np);
                vpl.saveProfile(cordova.getActivity().getApplicationContext(), np);
                vpl.saveProfileList(cordova.getActivity().getApplicationContext());
            }
        }
    }

    private void initializeProfile() {
        System.out.println("");
        ProfileManager pm = getPM();
        // Remove any stored profile of the same name before importing the new one
        mVpnProfile = pm.getProfileByName(mCurrentTravelerName);
        if (mVpnProfile != null) {
            System.out.println("");
            pm.removeProfile(cordova.getActivity().getApplicationContext(), mVpnProfile);
        }
        System.out.println("");
        StringReader sr = new StringReader(strVpnProfile);
        mVpnProfile = this.doImport(sr);
        // A failed import leaves mVpnProfile null, which stops _VPNStartCreate before it binds or
        // launches.
        if (mVpnProfile == null) {
            System.out.println("");
        } else {
            mVpnProfile.mName = mCurrentTravelerName;
            mVpnProfile.mUsername = mUserID;
            this.saveProfile(mVpnProfile);
        }
    }

    @SuppressLint("NewApi")
    void launchVPN(VpnProfile profile) {
        System.out.println("");
        System.out.println("");
        Context context = cordova.getActivity().getApplicationContext();
        Intent intent = null;
        if (context != null) {
            intent = VpnService.prepare(context);
        }
        // A non-null intent means permission is still needed. The state is set to waiting for user
        // input, and the result comes back through onActivityResult with START_VPN_PROFILE.
        if (intent != null) {
            VpnStatus.updateStateString("USER_VPN_PERMISSION", "", R.string.state_user_vpn_password,
                    VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
            // Ask the user for VPN permission
            try {
                cordova.startActivityForResult(this, intent, START_VPN_PROFILE);
            } catch (ActivityNotFoundException ane) {
                // No activity available to grant the VPN permission
                this.onActivityResult(START_VPN_PROFILE, Activity.RESULT_CANCELED, null);
            }
        } else {
            // Permission is already held, so the consent result is faked as OK to reach the same
            // launch path.
            this.onActivityResult(START_VPN_PROFILE, Activity.RESULT_OK, null);
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        System.out.println("");
        System.out.println("");
        super.onActivityResult(request, result, data);

        // LOGIN_SUCCESS is acted on only with RESULT_OK, while START_VPN_PROFILE is handled for
        // any result. For example, if the user denies the dialog, request 70 arrives with
        // RESULT_CANCELED and the state becomes LEVEL_NOTCONNECTED.
        if (result == Activity.RESULT_OK || request == START_VPN_PROFILE) {
            switch (request) {
                case LOGIN_SUCCESS:
                    System.out.println("");
                    _VPNStartCreate();
                    break;
                case START_VPN_PROFILE:
                    if (result == Activity.RESULT_OK) {
                        // Starts OpenVPN on its own thread rather than on the thread delivering
                        // the activity result.
                        new startOpenVpnThread().start();
                    } else if (result == Activity.RESULT_CANCELED) {
                        VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled,
                                VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Builds and saves the profile first, then binds and launches only if the import succeeded.
     */
    void _VPNStartCreate() {
        System.out.println("");
        System.out.println("");
        this.initializeProfile();
        if (mVpnProfile != null)
            this.callbackVPNStart();
    }

    /**
     * VpnStatus callback for this plugin.
     */
    public void updateState(String status, String logmessage, int resId, VpnStatus.ConnectionStatus level) {
        if (!mIsInitialized) {
            SharedPreferences settings = this.ctx.getSharedPreferences("IxmelorSettingActivity.setting", Context.MODE_PRIVATE);
            settings.getInt("connection", 0);
            mIsInitialized = true;
        }

        synchronized (this) {
            // On LEVEL_CONNECTED, mUserID is saved as "last_user" in the app's private settings
            // file.
            mCurrentLevel = level;
            if (mCurrentLevel == VpnStatus.ConnectionStatus.LEVEL_CONNECTED) {
                SharedPreferences settings = this.ctx.getSharedPreferences("IxmelorSettingActivity.setting", Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = settings.edit();
                prefsEditor.putString("last_user", mUserID);
                prefsEditor.commit();
                System.out.println("");
            } else if (mCurrentLevel == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED) {
            }
        }
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running; mConnection later sets mService.
     * launchVPN then handles permission and the start.
     */
    private void callbackVPNStart() {
        System.out.println("");
        Intent intent = new Intent(cordova.getActivity().getApplicationContext(), OpenVpnService.class);
        intent.setAction(OpenVpnService.START_SERVICE);
        cordova.getActivity().getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        launchVPN(mVpnProfile);
    }

    /**
     * Only issues the bind request; mService is set later in onServiceConnected.
     */
    private void restoreService() {
        Intent intent = new Intent(cordova.getActivity().getApplicationContext(), OpenVpnService.class);
        intent.setAction(OpenVpnService.START_SERVICE);
        cordova.getActivity().getApplicationContext().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private boolean stopVPN() {
        System.out.println("");
        System.out.println("");
        // The connected profile is marked disconnected before any attempt to reach the service.
        ProfileManager.setConntectedVpnProfileDisconnected(this.ctx);
        if (mService == null) {
            this.restoreService();
            // Polls every 10 ms up to 200 times, about two seconds, for onServiceConnected to set
            // mService. An interrupt ends the wait early.
            for (int i = 0; i < 200 && mService == null; i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    break;
                }
            }
            System.out.println("");
        }

        // If the wait timed out, another bind request is issued so that a later call may find the
        // service.
        if (mService == null) {
            this.restoreService();
            System.out.println("");
        }

        // Stops through the management interface, then unbinds and clears mService. Returns false
        // when either the service or its management interface is missing.
        if (mService != null && mService.getManagement() != null) {
            mService.getManagement().stopVPN();
            this.ctx.unbindService(mConnection);
            mService = null;
            return true;
        }

        return false;
    }

    private VpnStatus.ConnectionStatus getConnectionState() {
        // Check if the tun0 interface exists, that's a good flag for an open VPN tunnel
        boolean vpnOpened = new File("/sys/class/net/tun0").exists();
        // The bind takes effect later, so a first call with no service returns null.
        if (mService == null) {
            this.restoreService();
        }

        VpnStatus.ConnectionStatus currentConnectionState = null;
        /*
         * The service status may disagree with the tun0 interface: when it reports not connected
         * while the tunnel is still open, the VPN is stopped; when it reports connected while the
         * tunnel is gone, no status is returned.
         */
        if (mService != null && mService.getManagement() != null) {
            System.out.println("");
            currentConnectionState = mService.getStatus();
            System.out.println("");
            if (currentConnectionState == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED && vpnOpened) {
                System.out.println("");
                // stopVPN also unbinds and clears mService, so the next check rebinds.
                this.stopVPN();
                return null;
            } else if (currentConnectionState == VpnStatus.ConnectionStatus.LEVEL_CONNECTED && !vpnOpened) {
                return null;
            } else {
                return currentConnectionState;
            }
        }
        return null;
    }

    /**
     * Saves the battery-saver and start-on-boot flags under "screenoff" and "restartvpnonboot".
     * The VPN is not built here; the one-shot listener starts that on its first update.
     */
    void startAuth() {
        System.out.println("");

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(ctx);
        SharedPreferences.Editor editor = settings.edit();

        editor.putBoolean("screenoff", this.mBatterySaver);
        editor.putBoolean("restartvpnonboot", this.mStartOnBoot);
        editor.commit();

        VpnStatus.addStateListener(mStarterVpnStateListener);
    }

    /**
     * Builds the profile and launches the VPN through _VPNStartCreate.
     */
    private void login(String userId) {
        System.out.println("");
        _VPNStartCreate();
    }

    private void restoreSession() {
        String userId = mUserID;
        login(userId);
    }

    /**
     * Reads mVpnProfile when the thread runs, not when it is created.
     */
    private class startOpenVpnThread extends Thread {
        @Override
        public void run() {
            VPNLaunchHelper.startOpenVpn(mVpnProfile, cordova.getActivity().getBaseContext());
        }
    }

    /**
     * Shared by callbackVPNStart, restoreService and stopVPN's unbind. The cast expects the
     * service to return its LocalBinder.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            System.out.println("");
            OpenVpnService.LocalBinder binder = (OpenVpnService.LocalBinder) service;
            mService = binder.getService();
            System.out.println("");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            System.out.println("");
            mService = null;
        }
    };

    /**
     * One-shot starter: on its first update it posts work to the UI thread and then unregisters
     * itself.
     */
    private VpnStatus.StateListener mStarterVpnStateListener = new VpnStatus.StateListener() {
        @Override
        public void updateState(final String state, final String logmessage, final int localizedResId, final VpnStatus.ConnectionStatus level) {
            System.out.println("");
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    System.out.println("");
                    final File f = new File("/sys/class/net/tun0");
                    boolean vpnOpened = f.exists();
                    System.out.println("");
                    // Both branches lead to _VPNStartCreate. For example, LEVEL_NOTCONNECTED with
                    // no tun0 goes through restoreSession; otherwise a launch happens only when
                    // mUserID is set.
                    if (level != VpnStatus.ConnectionStatus.LEVEL_CONNECTED && !vpnOpened) {
                        restoreSession();
                    } else {
                        String userId = mUserID;
                        System.out.println("");
                        if (userId != null) login(userId);
                    }
                }
            });
            // Removal happens right after posting, so each registration by startAuth triggers at
            // most one launch attempt.
            VpnStatus.removeStateListener(this);
        }
    };
}
