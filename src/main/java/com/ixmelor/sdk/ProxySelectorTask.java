package com.ixmelor.sdk;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.util.List;
import java.util.concurrent.Callable;

public class ProxySelectorTask implements Callable {

	public final static String TAG = ProxySelectorTask.class.getSimpleName();

	/**
	 * Port 0 yields null, meaning no local proxy. The address is left unresolved, so no lookup is
	 * made for 127.0.0.1.
	 */
	public final static Proxy createProxy(int port) {
		if (port == 0) {
			return null;
		}
		return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("127.0.0.1", port));
	}
	
	private Proxy proxy;
	private int mode;
	private List bypassHosts;
	
	public ProxySelectorTask(int port, int mode, List bypassHosts) {
		this.proxy = createProxy(port);
		this.mode = mode;
		this.bypassHosts = bypassHosts;
	}

	public final IxmelorProxySelector createProxySelector() {
		// The current default selector becomes the fallback.
		IxmelorProxySelector returnValue = new IxmelorProxySelector(ProxySelector.getDefault(), this.mode, this.bypassHosts);
		
		// Installs itself only once. If the default is already a IxmelorProxySelector, the new
		// selector is returned without a local proxy and is not installed.
		if (this.proxy != null && !(ProxySelector.getDefault() instanceof IxmelorProxySelector)) { 
			returnValue.setLocalProxy(this.proxy); 			// route to cproxy
			ProxySelector.setDefault(returnValue);	 		// tell java to use cproxy
		}
		return returnValue;
	}
	
	@Override
	public Object call() {
		return createProxySelector();
	}
}
