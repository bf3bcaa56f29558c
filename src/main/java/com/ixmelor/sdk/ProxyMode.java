package com.ixmelor.sdk;

/**
 * Routing modes of the portal config. ALLOWLIST sends the listed hosts direct and the rest through
 * the local proxy, DISABLED sends everything through it, any other value takes the reverse of
 * ALLOWLIST.
 */
public final class ProxyMode {
	public static final int DISABLED = 0;
	public static final int ALLOWLIST = 1;
}
