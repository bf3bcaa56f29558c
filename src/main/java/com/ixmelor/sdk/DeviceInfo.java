/*
 * Builds device strings for reporting: a title-cased "Manufacturer Model" label from Build fields,
 * and a device id held in static state, made from ANDROID_ID and the serial. initDeviceId must run
 * first, or getDeviceId returns "Unknown".
 */
package com.ixmelor.sdk;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

public final class DeviceInfo {

	private static String deviceId = "Unknown";

	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Uppercases the first letter at the start and after each whitespace run, e.g. "galaxy s9"
	 * gives "Galaxy S9". Null or empty input comes back unchanged.
	 */
	private static String toTitleCase(String str) {
		
		String title = str;
		try {
			if (!TextUtils.isEmpty(str)) {
				title = "";
				char[] chars = str.toCharArray();
				boolean nextUp = true;
				for (char c : chars) {
					if (nextUp && Character.isLetter(c)) {
						c = Character.toUpperCase(c);
						nextUp = false;
					} 
					else if (Character.isWhitespace(c)) {
						nextUp = true;
					}
					title += c;
				}
			}
		} catch (Throwable t) {
			title = "";
		}
		return title;
	}

	public static void initDeviceId(Context c) {
		try {
			// On any exception the previous value, at first "Unknown", is kept.
			deviceId = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID) + "-" + Build.SERIAL;
		} catch (Throwable t) {}
	}

	public static String getDeviceModel() {
		String s = "";
		try {
			String manufacturer = Build.MANUFACTURER;
			String model = Build.MODEL;
			
			// A model such as "Samsung SM-G960" already names the maker, so it is not prefixed
			// twice.
			if (model.startsWith(manufacturer)) {
				s = toTitleCase(model);
			} else {
				if (manufacturer.equalsIgnoreCase("HTC")) { // make sure "HTC" is
															// fully capitalized.
					s = "HTC " + model;
				} else {
					s = toTitleCase(manufacturer) + " " + model;
				}
			}
		} catch (Throwable t) {}
		return s;
	}

	public static String getDeviceId() {
		return deviceId;
	}
}
