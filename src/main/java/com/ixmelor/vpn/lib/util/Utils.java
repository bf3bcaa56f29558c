/*
 * Small helpers that read and write single string values in named private shared-preferences files
 * and read the device's ANDROID_ID. A missing key reads as null.
 */
package com.ixmelor.vpn.lib.util;

import android.content.Context;
import android.provider.Settings;

public class Utils {
  public static String getSharedData(Context context, String prefsName, String key) {
    return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, null);
  }

  public static void setSharedData(Context context, String prefsName, String key, String value) {
    // commit writes synchronously and blocks the caller until the value is stored; a null value
    // removes the key.
    context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putString(key, value).commit();
  }

  // The device's ANDROID_ID; null when the device has none.
  public static String getUniqueId(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }
}
