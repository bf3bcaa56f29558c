/*
 * Pairs a username with a password computed from it by Digest.hmacDigest and a constant string.
 */
package com.ixmelor.vpn;

import com.ixmelor.vpn.lib.util.Digest;

public class Account {
    public final String username;

    public Account(String un) {
        username = un;
    }

    public final String getPassword() {
        return Digest.hmacDigest(username, "HMAC_KEY_PLACEHOLDER");
    }

}
