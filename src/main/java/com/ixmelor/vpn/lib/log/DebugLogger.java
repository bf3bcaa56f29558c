/*
 * Writes debug log lines only while DebugSetting.isDebuggable is true; otherwise calls do nothing.
 */
package com.ixmelor.vpn.lib.log;

import android.util.Log;

public class DebugLogger {
  public static void d(String tag, String message) {
    if (DebugSetting.isDebuggable) {
      Log.d(tag, message);
    }
  }
}
