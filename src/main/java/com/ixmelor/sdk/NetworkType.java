package com.ixmelor.sdk;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Kind of the active network, as reported in stats and config requests. */
public enum NetworkType {
	NONE("none"), WIFI("wifi"), MOBILE("mobile"), OTHER("other");

	public final String typeName;

	NetworkType(String typeName) {
		this.typeName = typeName;
	}

	static NetworkType of(NetworkInfo info) {
		if (info == null) {
			return NONE;
		}
		switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
				return WIFI;
			case ConnectivityManager.TYPE_MOBILE:
				return MOBILE;
			default:
				return OTHER;
		}
	}
}
