/*
 * Process-wide switch, false unless code sets it, read by DebugLogger on each call.
 */
package com.ixmelor.vpn.lib.log;

public class DebugSetting {
  public static boolean isDebuggable = false;
}
