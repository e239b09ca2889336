/*
 * Stand-in for the OpenVPN engine library (de.blinkt.openvpn), which no registry serves: the
 * saved profiles, kept in memory and as files in the app's files folder.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class ProfileManager {
    private static ProfileManager instance;
    private final Map<String, VpnProfile> profiles = new HashMap<>();

    /**
     * In this stub getInstance ignores the context and reads no saved profiles, so
     * getProfileByName finds only profiles added, or loaded by get, in this process; the engine's
     * manager loads its saved profile list on first use.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
        }
        return instance;
    }

    private static File profileFile(Context context, String uuid) {
        return new File(context.getFilesDir(), "profile-" + uuid + ".vp");
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (name.equals(profile.mName)) {
                return profile;
            }
        }
        return null;
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.getUUIDString());
        profileFile(context, profile.getUUIDString()).delete();
    }

    public void saveProfile(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(profileFile(context, profile.getUUIDString())))) {
            out.writeObject(profile);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public void saveProfileList(Context context) {
        for (VpnProfile profile : profiles.values()) {
            saveProfile(context, profile);
        }
    }

    /**
     * The profile with this UUID, from memory or from its saved file; null when there is none.
     */
    public static VpnProfile get(Context context, String uuid) {
        ProfileManager manager = getInstance(context);
        VpnProfile profile = manager.profiles.get(uuid);
        File file = profileFile(context, uuid);
        if (profile == null && file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                profile = (VpnProfile) in.readObject();
                manager.addProfile(profile);
            } catch (IOException | ClassNotFoundException e) {
                return null;
            }
        }
        return profile;
    }

    /**
     * The engine would forget its last connected profile here; this stand-in keeps none.
     */
    public static void setConntectedVpnProfileDisconnected(Context context) {
    }
}
