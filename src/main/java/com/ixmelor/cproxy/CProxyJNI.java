package com.ixmelor.cproxy;

import com.ixmelor.sdk.IxmelorProxySelector;
import com.ixmelor.sdk.StatsDispatcher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The SDK's JNI class for its native local proxy (libcproxy.so), plus the state the SDK keeps
 * about it.
 */
public class CProxyJNI {
	static {
		System.loadLibrary("cproxy");
	}

	public boolean initialized;
	public boolean started;
	public boolean passthrough;
	public boolean keepAlive;
	public boolean dnsCache;
	public boolean option4;
	public boolean option13;
	public boolean bypass;
	public IxmelorProxySelector proxySelector;
	public StatsDispatcher statsDispatcher;

	public static native void configure(int limit, String name1, int port1, String name2, int port2, int flags,
			long[] a1, long[] a2, long[] a3, long[] a4, String alpn);

	public static native void setOption(String key, String value);

	/** Applies the configuration; 0 or 1 is success. */
	public static native int init();

	public static native void setValue(int key, int value);

	/** The port the proxy listens on, 0 when it does not listen. */
	public static native int getPort();

	/** Starts listening, again when the listener died. */
	public static native void refreshListener();

	public static native void onNetworkChange();

	/** True when a TCP connection to the proxy's port succeeds. */
	public boolean isListening() {
		int port = getPort();
		if (port == 0) {
			return false;
		}
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 2000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
