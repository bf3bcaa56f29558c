/*
 * Computes HMAC-SHA256 over the UTF-8 bytes of the message and key and renders the 32-byte result
 * as 64 lowercase hex digits.
 */
package com.ixmelor.vpn.lib.util;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Digest {
  // Hex HMAC-SHA256 of the message under the key.
  public static String hmacDigest(String message, String key) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      StringBuilder hex = new StringBuilder();
      for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) {
        // Masking with 0xff stops negative bytes from sign-extending, so byte -1 prints "ff", and
        // %02x pads 10 to "0a".
        hex.append(String.format("%02x", b & 0xff));
      }
      return hex.toString();
    } catch (java.security.GeneralSecurityException e) {
      // A missing algorithm or a rejected key surfaces as an unchecked IllegalStateException
      // carrying the cause.
      throw new IllegalStateException(e);
    }
  }
}
