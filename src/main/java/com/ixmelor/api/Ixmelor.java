package com.ixmelor.api;

import android.content.Context;
import android.util.Log;

import com.ixmelor.cproxy.CProxyJNI;
import com.ixmelor.sdk.IxmelorSdk;

/**
 * Static entry points over the IxmelorSdk singleton; every call goes through
 * IxmelorSdk.getInstance().
 */
public class Ixmelor
{
	public static final String VERSION = "2.3.6";
	public static final String TAG = Ixmelor.class.getSimpleName();

	/*****************************************************************
	 * Public Functions (methods)
	 ******************************************************************/

	/**
	 * Initializes the service with your clientKey.
	 * 
	 * You should call this function before the user begins to use your application
	 * 
	 * @param appCtx
	 *            the context handed to the SDK
	 * @param clientKey
	 *            the client key provided for your app, MUST be a 16 char length string.
	 */

	public static void initialize(final Context appCtx, final String clientKey)
	{
		initialize(appCtx, clientKey, null);
	}

	/**
	 * Initializes the service with your clientKey.
	 * 
	 * You should call this function before the user begins to use your application
	 * 
	 * @param appCtx
	 *            the context handed to the SDK
	 * @param clientKey
	 *            the client key provided for your app, MUST be a 16 char length string.
	 * @param callback
	 *            the callback passed on to the SDK's initialization, may be null
	 */
	public static void initialize(final Context appCtx, final String clientKey, final Runnable callback)
	{
		// Null is rejected before the length test, and any key whose length is not exactly 16
		// chars throws, so a 15- or 17-char key fails.
		if ((clientKey == null) || (clientKey.length() != 16))
			throw new IllegalArgumentException("Invalid Ixmelor client Key");
		if (appCtx == null)
			throw new IllegalArgumentException("Invalid context object for Ixmelor");

		// Any SDK failure, even an Error, is caught and logged here and never reaches the caller;
		// the callback still runs, so check isInitialized() there or afterwards.
		try
		{
			IxmelorSdk.getInstance().initialize(appCtx, clientKey, callback);
		}
		catch (Throwable t)
		{
			Log.e(TAG, "Error initializing Ixmelor: " + t.getMessage());
			if (callback != null)
				callback.run();
		}
	}

	/**
	 * Determines if the SDK has been initialized.
	 * 
	 * @return true if the SDK has been initialized, false otherwise
	 */
	public static boolean isInitialized()
	{
		return IxmelorSdk.getInstance().initialized;
	}

	/**
	 * Determines if the SDK has been authenticated.
	 * 
	 * @return true if the SDK has been authenticated, false otherwise
	 */
	public static boolean isAuthenticated()
	{
		return IxmelorSdk.getInstance().authenticated;
	}

	/**
	 * Determines if traffic is being accelerated.
	 * 
	 * @return true if traffic is being accelerated, false otherwise
	 */
	public static boolean isAccelerated()
	{
		return IxmelorSdk.getInstance().accelerated;
	}

	/**
	 * turns on / off the acceleration.
	 * 
	 */
	public static void setAcceleration(boolean accelerate)
	{
		IxmelorSdk sdk = IxmelorSdk.getInstance();
		// turning acceleration off sets the proxy's bypass flag
		try {
			// The bypass flag is the inverse of the requested state and is set even when the proxy
			// is not started.
			sdk.cproxy.bypass = !accelerate;
			// The native side is only told while the proxy is started.
			if (sdk.cproxy.started) {
				CProxyJNI.setValue(1, (!accelerate) ? 1 : 0);
			}
			// The accelerated flag is updated last, so if an earlier step throws, it keeps its old
			// value and the exception is dropped.
			sdk.accelerated = accelerate;
		} catch (Exception e) {
		}
	}
}
