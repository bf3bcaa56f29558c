/*
 * Receives action calls from JavaScript through Cordova and dispatches each one by name to the
 * static Ixmelor API, reading parameters from the first argument object. execute is the single
 * entry point: it picks a handler, turns any thrown error into an error result, and returns false
 * for names it does not know, which Cordova reports as an invalid action. The init-with-callback
 * and set-acceleration handlers answer with keep-callback results, so the same JavaScript callback
 * can receive later messages. Plain init and terminate send no result at all.
 */
package com.ixmelor.cordova;

import android.content.Context;

import com.ixmelor.api.Ixmelor;
import com.ixmelor.api.IxmelorInternal;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova bridge that maps JavaScript action names onto the static Ixmelor API.
 */
public class IxmelorPlugin extends CordovaPlugin {
    public static final String ACTION_INIT = "ixmelorInitialize";
    public static final String ACTION_INIT_FOR_CONFIG_AND_CALLBACK = "ixmelorInitializeForConfigAndCallback";
    public static final String ACTION_TERMINATE = "ixmelorTerminate";
    public static final String ACTION_SET_ACCELERATION = "ixmelorSetAcceleration";

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Stays false only when no action name matches.
        boolean result = false;

        try {
            if (ACTION_INIT.equals(action)) {
                result = executeInit(action, args, callbackContext);

            } else if (ACTION_INIT_FOR_CONFIG_AND_CALLBACK.equals(action)) {
                result = executeInitForConfigAndCallback(action, args, callbackContext);

            } else if (ACTION_SET_ACCELERATION.equals(action)) {
                result = executeSetAcceleration(action, args, callbackContext);

            } else if (ACTION_TERMINATE.equals(action)) {
                result = executeTerminate(action, args, callbackContext);
            }
        } catch (ThreadDeath t) {
            // ThreadDeath is rethrown so stopping the thread still works; every other error is
            // sent to JavaScript as the action's error.
            throw t;
        } catch (Throwable e) {
            callbackContext.error(e.getMessage());
            // Returning true after an error tells Cordova the action was recognized, so JavaScript
            // gets the error message rather than an invalid-action result.
            result = true;
        }
        return result;
    }

    private boolean executeInit(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // args is:
        // {
        // "android": "<android_app_id>"
        // }
        String appID = args.getJSONObject(0).getString("android");
        Context appContext = this.cordova.getActivity().getApplicationContext();
        // Ixmelor.initialize rejects any key that is not exactly 16 characters with
        // IllegalArgumentException, which reaches JavaScript as an error; other SDK failures are
        // only logged.
        Ixmelor.initialize(appContext, appID);
        return true;
    }


    private boolean executeInitForConfigAndCallback(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // args required is:
        // {
        // "android": "<android_app_id>",
        // "shouldAccelerate": <true iff traffic should be accelerated>
        // }
        String appID = args.getJSONObject(0).getString("android");
        Context appContext = this.cordova.getActivity().getApplicationContext();

        Runnable shouldAccelerateBlock;
        // Left null when shouldAccelerate is absent or not a boolean, and initialization then goes
        // ahead without touching acceleration.
        try{
            boolean shouldAccelerate = args.getJSONObject(0).getBoolean("shouldAccelerate");
            shouldAccelerateBlock = new Runnable() {
                public void run() {
                    Ixmelor.setAcceleration(shouldAccelerate);
                }
            };
        }catch (Throwable e){
            shouldAccelerateBlock =  null;
        }
        // Copied into a final local so the anonymous callback below can capture it.
        final Runnable finalShouldAccelerateBlock = shouldAccelerateBlock;

        Ixmelor.initialize(appContext, appID, new Runnable() {
            public void run() {
                // Acceleration is applied before the status flags are read, so the reported
                // accelerated value already reflects the request.
                if (finalShouldAccelerateBlock != null) {
                    finalShouldAccelerateBlock.run();
                }

                // The flags are sent as 1 or 0 integers, not as JSON booleans.
                int authenticated = Ixmelor.isAuthenticated() ? 1 : 0;
                int initialized = Ixmelor.isInitialized() ? 1 : 0;
                int accelerated = Ixmelor.isAccelerated() ? 1 : 0;

                try {
                    JSONObject res = new JSONObject();

                    res.put("authenticated", authenticated);
                    res.put("initialized", initialized);
                    res.put("accelerated", accelerated);

                    PluginResult pr = new PluginResult(PluginResult.Status.OK, res);
                    // Keep-callback leaves the JavaScript callback registered after this result.
                    pr.setKeepCallback(true);
                    callbackContext.sendPluginResult(pr);

                } catch (JSONException e) {
                }
            }
        });

        return true;
    }

    private boolean executeSetAcceleration(String action, JSONArray args,
            CallbackContext callbackContext) throws JSONException {
        // args[0] must be a boolean or the string "true"/"false"; otherwise this throws and
        // JavaScript gets the error.
        boolean should = args.getBoolean(0);
        Ixmelor.setAcceleration(should);

        // Reports the state read back after the call. setAcceleration updates its flag last and
        // swallows exceptions, so a switch that fails reports the previous value, not the
        // requested one.
        PluginResult pr = new PluginResult(PluginResult.Status.OK, Ixmelor.isAccelerated());
        pr.setKeepCallback(true);
        callbackContext.sendPluginResult(pr);

        return true;
    }

    private boolean executeTerminate(String action, JSONArray args,
            CallbackContext callbackContext) throws JSONException {
        // No result is sent, so the JavaScript callback for this action is never called.
        IxmelorInternal.terminate();
        return true;
    }
}
