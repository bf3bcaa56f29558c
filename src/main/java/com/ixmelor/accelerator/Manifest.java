/*
 * Holds one custom permission name as a string constant for code lookups.
 */
package com.ixmelor.accelerator;

public final class Manifest {
  public static final class permission {
    public static final String REMOTE_API="com.ixmelor.vpn.REMOTE_API";
  }
}
