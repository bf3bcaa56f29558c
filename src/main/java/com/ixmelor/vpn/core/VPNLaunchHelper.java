/*
 * Writes the profile's configuration as UTF-8 into CONFIG_FILE in private storage, replacing what
 * was there. It then records the profile as connected and starts OpenVpnService with the profile
 * as an extra. The order matters: the service reads that same file when it launches openvpn.
 */
package com.ixmelor.vpn.core;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixmelor.vpn.VpnProfile;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** Writes a profile's configuration to private storage and starts OpenVpnService for it. */
public class VPNLaunchHelper {
    static final String CONFIG_FILE = "android.conf";

    public static void startOpenVpn(VpnProfile profile, Context context) {
        try (FileOutputStream out = context.openFileOutput(CONFIG_FILE, Context.MODE_PRIVATE)) {
            out.write(profile.getConfigFile().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            Log.e("OpenVPN", "Cannot write the configuration", e);
            // If the file cannot be written, nothing is recorded and no service is started.
            return;
        }
        ProfileManager.setConnectedVpnProfile(context, profile);
        Intent intent = new Intent(context, OpenVpnService.class);
        intent.putExtra(OpenVpnService.EXTRA_PROFILE, profile);
        context.startService(intent);
    }
}
