package com.ixmelor.vpn.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.ixmelor.vpn.VpnProfile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProfileManagerTest {

    private static ProfileManager freshLoad(Context context) {
        ProfileManager.instance = null;
        return ProfileManager.getInstance(context);
    }

    @Test
    public void savedProfileIsFoundAfterReloadAndRemovedOneIsNot() {
        Context context = RuntimeEnvironment.getApplication();
        VpnProfile profile = new VpnProfile();
        profile.mName = "Tokyo";
        profile.mServerName = "127.0.0.1";
        ProfileManager pm = freshLoad(context);
        pm.addProfile(profile);
        pm.saveProfile(context, profile);
        pm.saveProfileList(context);

        pm = freshLoad(context);
        assertEquals("127.0.0.1", pm.getProfileByName("Tokyo").mServerName);
        pm.removeProfile(context, pm.getProfileByName("Tokyo"));
        assertNull(pm.getProfileByName("Tokyo"));
        assertNull(freshLoad(context).getProfileByName("Tokyo"));
    }
}
