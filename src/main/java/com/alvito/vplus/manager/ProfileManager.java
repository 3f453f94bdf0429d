/*
 * Keeps named capture profiles as sections of profiles.ini in the app's files directory and
 * converts between those sections and Profile objects. get(Context) shares one instance through a
 * weak reference, so the instance lasts only while some caller holds it, and a new one reloads the
 * file. The first call to getProfileNames on a file with no sections writes a set of preset
 * sections. get reads one section into a new Profile; set and delete change one section and then
 * rewrite the whole file.
 */
package com.alvito.vplus.manager;

import android.content.Context;
import android.content.ContextWrapper;

import com.alvito.vplus.Util;
import com.alvito.vplus.data.Profile;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Set;

import org.ini4j.Ini;

public class ProfileManager {

    /**
     * Weak, so the manager can be collected once no caller holds it; get(Context) then builds a
     * new one that reloads the file.
     */
    private static WeakReference<ProfileManager> weakProfileManager = null;
    /**
     * Stays null if creating or loading the file throws, because the IOException is only printed.
     */
    private Ini profileIni;


    private ProfileManager(Context ctx) {
        try {
            ContextWrapper cx = new ContextWrapper(ctx);
            File file = new File(cx.getFilesDir() + "/profiles.ini");
            // An empty file is created first so the Ini constructor, which loads the file, has
            // something to read on first run.
            if (!file.exists()) {
                file.createNewFile();
            }
            profileIni = new Ini(file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public Set<String> getProfileNames() {
        // An Ini is a map of sections, so size() counts sections; an empty file gets the presets
        // written and stored before the names are returned.
        if (profileIni.size() <= 0) createDefaultProfiles();
        return profileIni.keySet();
    }

    public Profile get(String name) {
        // Returns null for an unknown name; otherwise every field is read from the section by key.
        org.ini4j.Profile.Section profile = profileIni.get(name);
        if (profile == null) {
            return null;
        } else {
            Profile newProfile = new Profile();
            newProfile.name = name;
            // Preset sections have no server_address key, so that field comes back null for them.
            newProfile.codecName = profileIni.get(name, "codecName");
            // Integer.parseInt throws NumberFormatException on a missing key (null) or a
            // non-numeric value, while Boolean.parseBoolean just yields false for those.
            newProfile.server_type = Integer.parseInt(profileIni.get(name, "server_type"));
            newProfile.server_address = profileIni.get(name, "server_address");
            newProfile.cameraID = Integer.parseInt(profileIni.get(name, "cameraID"));
            newProfile.video_width = Integer.parseInt(profileIni.get(name, "video_width"));
            newProfile.video_height = Integer.parseInt(profileIni.get(name, "video_height"));
            newProfile.video_frames = Integer.parseInt(profileIni.get(name, "video_frames"));
            newProfile.video_quality = Integer.parseInt(profileIni.get(name, "video_quality"));
            newProfile.audio_enabled = Boolean.parseBoolean(profileIni.get(name, "audio_enabled"));
            newProfile.audio_quality = Integer.parseInt(profileIni.get(name, "audio_quality"));
            return newProfile;
        }
    }

    /**
     * The section name is the key; newProfile.name itself is not written.
     */
    public void set(String name, Profile newProfile) {
        org.ini4j.Profile.Section profile = profileIni.get(name);
        if (profile == null) {
            profile = profileIni.add(name);
        }
        // Clearing first drops any keys that the list below does not rewrite.
        profile.clear();
        profile.add("codecName", newProfile.codecName);
        profile.add("server_type", newProfile.server_type);
        profile.add("server_address", newProfile.server_address);
        profile.add("cameraID", newProfile.cameraID);
        profile.add("video_width", newProfile.video_width);
        profile.add("video_height", newProfile.video_height);
        profile.add("video_frames", newProfile.video_frames);
        profile.add("video_quality", newProfile.video_quality);
        profile.add("audio_enabled", newProfile.audio_enabled);
        profile.add("audio_quality", newProfile.audio_quality);
        try {
            // A failed store is only printed, so the in-memory section stays changed while the
            // file keeps its old content.
            profileIni.store();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void delete(String name) {
        // Removing a name with no section leaves the map unchanged, but the file is still
        // rewritten.
        profileIni.remove(name);
        try {
            profileIni.store();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * All presets are H264 at 640x480 with audio off, server_type -1 and no server_address; they
     * differ only in frame rate, quality and camera.
     */
    private void createDefaultProfiles() {
        org.ini4j.Profile.Section highProfile = profileIni.add("High");
        highProfile.add("server_type", -1);
        highProfile.add("codecName", "H264");
        highProfile.add("video_width", 640);
        highProfile.add("video_height", 480);
        highProfile.add("video_frames", 30);
        highProfile.add("video_quality", 25);
        highProfile.add("audio_enabled", false);
        highProfile.add("audio_quality", 25);
        highProfile.add("cameraID", 0);


        org.ini4j.Profile.Section mediumProfile = profileIni.add("Medium");
        mediumProfile.add("server_type", -1);
        mediumProfile.add("codecName", "H264");
        mediumProfile.add("video_width", 640);
        mediumProfile.add("video_height", 480);
        mediumProfile.add("video_frames", 20);
        mediumProfile.add("video_quality", 35);
        mediumProfile.add("audio_enabled", false);
        mediumProfile.add("audio_quality", 25);
        mediumProfile.add("cameraID", 0);

        org.ini4j.Profile.Section lowProfile = profileIni.add("Low");
        lowProfile.add("server_type", -1);
        lowProfile.add("codecName", "H264");
        lowProfile.add("video_width", 640);
        lowProfile.add("video_height", 480);
        lowProfile.add("video_frames", 15);
        lowProfile.add("video_quality", 45);
        lowProfile.add("audio_enabled", false);
        lowProfile.add("audio_quality", 25);
        lowProfile.add("cameraID", 0);

        // The Front Facing preset, using cameraID 1, is added only when Util.hasCamera(1) returns
        // true.
        if (Util.hasCamera(1)) {
            org.ini4j.Profile.Section selfProfile = profileIni.add("Front Facing");
            selfProfile.add("server_type", -1);
            selfProfile.add("codecName", "H264");
            selfProfile.add("video_width", 640);
            selfProfile.add("video_height", 480);
            selfProfile.add("video_frames", 15);
            selfProfile.add("video_quality", 30);
            selfProfile.add("audio_enabled", false);
            selfProfile.add("audio_quality", 25);
            selfProfile.add("cameraID", 1);
        }

        // A single store writes all presets together once every section has been added.
        try {
            profileIni.store();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the ProfileManager held by an internally maintained WeakReference, creating a new one if needed
     *
     * @param context
     *          the calling context
     * @return a ProfileManager instance
     */
    public static ProfileManager get(Context context) {
        // While the earlier instance is still reachable, the context passed in later calls is
        // ignored.
        ProfileManager profileManager;
        if (weakProfileManager != null && (profileManager = weakProfileManager.get()) != null)
            return profileManager;
        else {
            profileManager = new ProfileManager(context);
            weakProfileManager = new WeakReference<>(profileManager);
            return profileManager;
        }
    }
}
