/*
 * Process-wide ProxySelector that sends each URI either through the local loopback proxy or
 * direct. select goes direct while disabled or before a local proxy is set. It sends ixmelor.com
 * and ixmelor.net URLs direct, except probe and httpstest ones. Otherwise it applies the mode:
 * ALLOWLIST sends matching hosts direct and the rest through the proxy; other non-DISABLED modes
 * do the reverse; DISABLED proxies everything. Host patterns are compiled once in the constructor,
 * and enabled is switched from outside.
 */
package com.ixmelor.sdk;

import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IxmelorProxySelector extends ProxySelector {
	private static final String TAG = IxmelorProxySelector.class.getSimpleName();

	private List localProxies;
	private List directProxies;
	private ProxySelector fallback;
	private List allowedPatterns;
	private int mode;
	/**
	 * Written by the health checker and network receiver from other threads without
	 * synchronization.
	 */
	public boolean enabled = false;
	
	private final String localProxyUrl = "http://127.0.0.1:2";

	public IxmelorProxySelector(ProxySelector defaultSelector, int mode, List allowed) {
		allowedPatterns = new ArrayList();
		localProxies = new ArrayList();
		directProxies = new ArrayList();
		
		if (defaultSelector == null) {
			fallback = getDefault();
		} else {
			fallback = defaultSelector;
		}

		this.mode = mode;
		// The allowed list is read only in non-DISABLED modes, where it must be non-null.
		if (this.mode != ProxyMode.DISABLED) {
			for (int i = 0; i < allowed.size(); i++) {
				allowedPatterns.add(toPattern((String) allowed.get(i)));
			}
		}
		directProxies.add(Proxy.NO_PROXY);
	}
	
	/**
	 * Lowercases the pattern and anchors it, so "*.example.com" becomes
	 * "^[a-zA-Z0-9-_\.]+\.example\.com$". The star matches one or more name characters, dots
	 * included, so "a.b.example.com" matches too.
	 */
	private static Pattern toPattern(final String pattern) {
		StringBuilder sb = new StringBuilder();
		sb.append("^");
		char[] chars = pattern.toLowerCase().toCharArray();
		for (char c : chars) {
			if (c == '*') {
				sb.append("[a-zA-Z0-9-_\\.]+");
			} else if (c == '.') {
				sb.append("\\.");
			} else {
				sb.append(c);
			}
		}
		sb.append("$");
		return Pattern.compile(sb.toString());
	}

	/**
	 * Replaces the list, so there is at most one local proxy.
	 */
	public final void setLocalProxy(Proxy p) {
		localProxies.clear();
		localProxies.add(p);
	}

	public final boolean hasLocalProxies() {
		return localProxies.size() > 0;
	}

	@Override
	public List select(URI uri) {
		if (enabled == false) {
			return directProxies;
		}

		if (hasLocalProxies() == false) {
			return directProxies;
		}

		if (uri == null) {
			if (fallback != null) {
				return fallback.select(uri);
			}
			return null;
		}

		// Get the real host we're trying to connect to.
		// e.g. http://127.0.0.1:2
		String targetUrl = uri.toString();
		
		// never proxy ixmelor connections
		if (targetUrl != null) {
			String lowerUrl = targetUrl.toLowerCase();
			if (lowerUrl.contains("ixmelor.com") || lowerUrl.contains("ixmelor.net")) {
				if (!lowerUrl.contains("probe") && !lowerUrl.contains("httpstest")) {
					// but do proxy the probe/httpstest connections
					return new ArrayList(directProxies);
				}
			}
		}
		
		// avoid infinite recursive calls to cproxy
		if (targetUrl.equals(localProxyUrl)) {
			return new ArrayList(localProxies);
		}
		
		// still initializing? Safer to return fallback, which could be direct connect.
		if (localProxies.isEmpty()) {
			if (fallback != null) {
				return fallback.select(uri);
			}
			else {
				return new ArrayList(directProxies);
			}
		}
		
		if (mode != ProxyMode.DISABLED) {
			String haystack = uri.getHost();
			Iterator i = allowedPatterns.iterator();
			// A URI with no host skips matching and gets the no-match result.
			while (haystack != null && i.hasNext()) {
				Pattern p = (Pattern) i.next();
				Matcher m = p.matcher(haystack.toLowerCase());
				if (m.matches()) {
					// Patterns are checked in order, and the first match decides.
					if (mode == ProxyMode.ALLOWLIST) {
						return new ArrayList(directProxies);
					} else {
						return new ArrayList(localProxies);
					}
				}
			}
			// no match
			if (mode == ProxyMode.ALLOWLIST) {
				return new ArrayList(localProxies);
			}
			else {
				return new ArrayList(directProxies);
			}
		} else {
			// New lists are returned here so callers cannot change the internal ones.
			return new ArrayList(localProxies);
		}
	}

	@Override
	public void connectFailed(URI uri, SocketAddress address, IOException failure) {
		// Failures are ignored: no fallback is tried and nothing is recorded.
		return;
	}

}
