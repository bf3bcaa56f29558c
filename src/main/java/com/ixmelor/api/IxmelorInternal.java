package com.ixmelor.api;

import com.ixmelor.sdk.IxmelorSdk;

public class IxmelorInternal
{
	
	/**
	 * Shuts down the shared SDK instance, outside the public Ixmelor API.
	 */
	public static void terminate()
	{
		IxmelorSdk.getInstance().terminate();
	}
}
