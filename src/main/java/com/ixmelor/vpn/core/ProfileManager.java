/*
 * Holds every known profile in memory, keyed by UUID, in a lazily created singleton. Each profile
 * lives in a private file named "<uuid>.vp" as a serialized object, and a string set in shared
 * preferences lists the UUIDs to load. Nothing reaches disk unless a caller saves it. A profile is
 * found again after a restart only if both its file and the list were written, so saveProfile and
 * saveProfileList belong together. The connected-profile entry is separate and records only the
 * UUID of the last launch.
 */
package com.ixmelor.vpn.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixmelor.vpn.VpnProfile;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The saved profiles, one per process, kept in the app's private storage: each profile serialized
 * in its own file, the list of them and the profile last launched in shared preferences.
 */
public class ProfileManager {
    private static final String PREFS = "VPNList";
    private static final String LIST = "vpnlist";
    private static final String CONNECTED = "connectedProfile";

    /**
     * Set once, inside getInstance under the class lock.
     */
    static ProfileManager instance;

    /**
     * LinkedHashMap keeps insertion order, and putting an existing UUID replaces the value without
     * moving it.
     */
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    /**
     * Synchronized so two first callers cannot both load; the context matters only on the first
     * call.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            instance.loadVPNList(context);
        }
        return instance;
    }

    private void loadVPNList(Context context) {
        // A missing list gives an empty set and no profiles. A file that cannot be read is logged
        // and skipped, and the map key comes from the profile's own mUuid rather than from the
        // file name.
        for (String uuid : prefs(context).getStringSet(LIST, new HashSet<String>())) {
            try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"))) {
                VpnProfile profile = (VpnProfile) in.readObject();
                profiles.put(profile.mUuid, profile);
            } catch (IOException | ClassNotFoundException e) {
                Log.e("OpenVPN", "Cannot load profile " + uuid, e);
            }
        }
    }

    public VpnProfile getProfileByName(String name) {
        // Returns the first match in map order, or null when none matches; profiles without a name
        // never match.
        for (VpnProfile profile : profiles.values())
            if (profile.mName != null && profile.mName.equals(name))
                return profile;
        return null;
    }

    public void addProfile(VpnProfile profile) {
        // Memory only: a later saveProfile and saveProfileList are needed for it to survive a
        // restart.
        profiles.put(profile.mUuid, profile);
    }

    public void saveProfile(Context context, VpnProfile profile) {
        // Writes only this profile's file; the list that says which files to load is untouched,
        // and a failure is only logged.
        try (ObjectOutputStream out = new ObjectOutputStream(
                context.openFileOutput(profile.mUuid + ".vp", Context.MODE_PRIVATE))) {
            out.writeObject(profile);
        } catch (IOException e) {
            Log.e("OpenVPN", "Cannot save profile " + profile.mName, e);
        }
    }

    public void saveProfileList(Context context) {
        // Writes a fresh copy of the current keys, and commit stores it before returning.
        prefs(context).edit().putStringSet(LIST, new HashSet<>(profiles.keySet())).commit();
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.mUuid);
        context.deleteFile(profile.mUuid + ".vp");
        saveProfileList(context);
    }

    static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        prefs(context).edit().putString(CONNECTED, profile.mUuid).commit();
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        prefs(context).edit().remove(CONNECTED).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
