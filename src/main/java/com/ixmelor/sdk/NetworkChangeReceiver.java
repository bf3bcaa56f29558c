/*
 * Handles Wi-Fi state and connectivity broadcasts. It tells the native proxy of each one and
 * tracks the last network identity, a Wi-Fi SSID or the marker "NM_MOBILE", so the network monitor
 * refreshes only on a real change. After each broadcast it starts or stops the health checker,
 * proxy selector and config refresher according to whether a network is available. The first event
 * only records an identity, and exceptions are swallowed.
 */
package com.ixmelor.sdk;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;

import com.ixmelor.cproxy.CProxyJNI;

@SuppressLint("NewApi")
public final class NetworkChangeReceiver extends BroadcastReceiver {

	private CProxyJNI cproxy;
	private NetworkMonitor networkMonitor;
	private HealthChecker healthChecker;
	private IxmelorProxySelector proxySelector;
	private ConfigRefresher configRefresher;
	public final static String TAG = NetworkChangeReceiver.class.getSimpleName();
	private String lastSsid;
	
	public NetworkChangeReceiver(CProxyJNI cproxy, NetworkMonitor networkMonitor, HealthChecker healthChecker, IxmelorProxySelector proxySelector, ConfigRefresher configRefresher) {
		this.cproxy = cproxy;
		this.networkMonitor = networkMonitor;
		this.healthChecker = healthChecker;
		this.proxySelector = proxySelector;
		this.configRefresher = configRefresher;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			// Called for every broadcast, before the action is checked.
			CProxyJNI.onNetworkChange();

    		String action = intent.getAction();
    		
    		// Detect changes in SSID, which we treat as a "network change".
        	if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
        		NetworkInfo ni = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        		if (ni != null && ni.getType() == ConnectivityManager.TYPE_WIFI && ni.isConnected()) {
	        		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
					WifiInfo wifiInfo = wifiManager.getConnectionInfo();
					String ssid = wifiInfo.getSSID();
					// The first Wi-Fi network seen is only recorded; it does not trigger a
					// refresh.
					if (lastSsid == null) {
						lastSsid = ssid;
					} 
					else if (!ssid.equalsIgnoreCase("<unknown ssid>") && 
							!ssid.equalsIgnoreCase(lastSsid)) {
						// An "<unknown ssid>" placeholder is never stored, so it cannot count as a
						// change.
						lastSsid = ssid;
						
						this.networkMonitor.refreshNetworkState();
					}
        		}
        	}
        	else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
	    		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

	    		final int netType;
	    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	    			Bundle extras = intent.getExtras();
		    		// Missing extras give 0, which equals TYPE_MOBILE.
		    		netType = extras == null ? 0 : extras.getInt(ConnectivityManager.EXTRA_NETWORK_TYPE);
	    		} else {
	    			NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
	    			netType = ni.getType();	
	    		}
	    		
	    		// Only mobile needs handling here, since Wi-Fi identity comes from the SSID
	    		// branch.
	    		final boolean mobileNetworkActive = (netType == ConnectivityManager.TYPE_MOBILE);
	    		NetworkInfo ni = connectivityManager.getNetworkInfo(netType);
	    		if (mobileNetworkActive && ni != null && ni.isConnected()) {
	    			if (lastSsid == null) {
	    				// SSIDs and the marker share lastSsid, so going from Wi-Fi "abc" to mobile
	    				// and back to "abc" refreshes on each switch.
	    				lastSsid = "NM_MOBILE";
	    			}
	    			else if (lastSsid.equalsIgnoreCase("NM_MOBILE") == false) {
	    				lastSsid = "NM_MOBILE";
						this.networkMonitor.refreshNetworkState();
	    			}

	    		}
        	}
        	
        	// This check runs for both actions, even when the identity did not change.
        	if (!NetworkInfoProvider.isNetworkAvailable(context)) {
				this.healthChecker.stop();
				this.proxySelector.enabled = false;
				this.configRefresher.stop();
			}
			else {
				// start does nothing if checks are already running or the checker is disabled.
				this.healthChecker.start();
				this.proxySelector.enabled = true;
				this.configRefresher.start();	
			}
		} 
		catch (Exception e) {
			// do nothing.
		}
    }
	
}
