package com.ixmelor.sdk;

/** Sub-type of the active network (e.g. "LTE"), empty when there is none. */
public final class NetworkSubType {
	public final String subtypeName;

	NetworkSubType(String subtypeName) {
		this.subtypeName = subtypeName == null ? "" : subtypeName;
	}
}
