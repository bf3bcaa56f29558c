package com.ixmelor.sdk;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Signs stats requests with the client key. */
public final class RequestSigner {
	/**
	 * "IXM key:timestamp:signature", the signature being the Base64 HMAC-SHA256 of the timestamp
	 * under the client key. Throws when there is no key.
	 */
	public static String statsAuthorization() {
		String key = SdkConfig.getInstance().clientKey;
		if (key == null) {
			throw new IllegalStateException("no client key");
		}
		String timestamp = Long.toString(Clock.now());
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] signature = mac.doFinal(timestamp.getBytes(StandardCharsets.UTF_8));
			return "IXM " + key + ":" + timestamp + ":" + Base64.getEncoder().encodeToString(signature);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
