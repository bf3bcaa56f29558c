package com.ixmelor.sdk;

/** The SDK's time source. */
public final class Clock {
	/** Milliseconds since the epoch. */
	public static long now() {
		return System.currentTimeMillis();
	}
}
