/*
 * Robolectric tests that drive the settings screens by tapping headers, rows, menu items and
 * dialog buttons, using the helpers in SettingsTestBase. They check what ends up in the default
 * shared preferences, in ProfileManager and in the last fragment shown. Each test opens a fresh
 * SettingsActivity and picks a section before it acts. The profile tests expect three starting
 * profiles, among them Low and Medium, and name new ones through text dialogs.
 */
package com.alvito.vplus.fragment;

import android.app.ListFragment;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.SeekBar;

import com.alvito.vplus.R;
import com.alvito.vplus.activity.MainActivity;
import com.alvito.vplus.activity.SettingsActivity;
import com.alvito.vplus.data.Profile;
import com.alvito.vplus.manager.ProfileManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends SettingsTestBase {
    @Test
    public void settingsButtonOpensSettingsWithItsSections() {
        MainActivity main = launch();
        main.findViewById(R.id.settingsButton).performClick();
        // Robolectric records the started intent instead of starting the activity, so only the
        // target class is checked here and the settings screen is then built separately by
        // openSettings.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        ListAdapter headers = openSettings().getListAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < headers.getCount(); i++)
            titles.add(((PreferenceActivity.Header) headers.getItem(i)).title.toString());
        // The exact order of the section headers is asserted, so adding or moving a header breaks
        // this test.
        assertEquals(Arrays.asList("Profiles", "Twitch", "Video", "Audio", "UI", "Alerts"), titles);
    }

    @Test
    public void profilesListActivatesAndAddsProfiles() {
        SettingsActivity settings = openSettings();
        ListFragment list = (ListFragment) openSection(settings, "Profiles");
        assertEquals(3, list.getListAdapter().getCount());
        // Tapping the left part of a row is what activates a profile: the name is stored under the
        // key profile and a toast confirms it.
        row(list, "Low").findViewById(R.id.profile_list_item_left).performClick();
        assertEquals("Low", PreferenceManager.getDefaultSharedPreferences(settings).getString("profile", null));
        assertEquals("Profile changed to Low", ShadowToast.getTextOfLatestToast());

        // On the profile list, menu item Menu.FIRST asks for a new profile's name; a name already
        // in use gives the duplicate toast and the profile count stays at three.
        shadowOf(settings).clickMenuItem(Menu.FIRST);
        answer("Low");
        assertEquals(settings.getString(R.string.duplicate_profile_name), ShadowToast.getTextOfLatestToast());
        assertEquals(3, ProfileManager.get(settings).getProfileNames().size());

        shadowOf(settings).clickMenuItem(Menu.FIRST);
        answer("Night");
        // A newly added profile starts at width 640, 20 frames and audio on, and its editor is
        // opened straight away.
        Profile night = ProfileManager.get(settings).get("Night");
        assertEquals(640, night.video_width);
        assertEquals(20, night.video_frames);
        assertTrue(night.audio_enabled);
        assertEquals("Night", ((ProfileFragment) shown(settings)).profileName);
    }

    @Test
    public void addProfileLetsUserPickOneOfSeveralCameras() {
        // With two cameras, adding a profile asks for a camera after the name. The list position
        // chosen is stored as cameraID, so item 1, Front Camera, gives 1.
        cameras(2);
        SettingsActivity settings = openSettings();
        openSection(settings, "Profiles");
        shadowOf(settings).clickMenuItem(Menu.FIRST);
        answer("Selfie");
        assertEquals("Front Camera", shadowOf(dialog()).getItems()[1].toString());
        choose(1);
        assertEquals(1, ProfileManager.get(settings).get("Selfie").cameraID);
        assertTrue(shown(settings) instanceof ProfileFragment);
    }

    @Test
    public void profileEditorSavesEachRow() {
        SettingsActivity settings = openSettings();
        ListFragment list = (ListFragment) openSection(settings, "Profiles");
        row(list, "Medium").findViewById(R.id.quickedit_settings).performClick();
        ProfileFragment editor = (ProfileFragment) shown(settings);
        ProfileManager pm = ProfileManager.get(settings);

        // Renaming goes through the same duplicate check. A good name replaces Medium with Evening
        // and keeps its settings, as the quality of 35 shows.
        row(editor, "Name").performClick();
        answer("Low");
        assertEquals(settings.getString(R.string.duplicate_profile_name), ShadowToast.getTextOfLatestToast());
        row(editor, "Name").performClick();
        answer("Evening");
        assertNull(pm.get("Medium"));
        assertEquals(35, pm.get("Evening").video_quality);

        // Server first offers a choice of types, and item 0 then asks for an address, which
        // becomes the row's summary.
        row(editor, "Server").performClick();
        choose(0);
        answer("rtmp://example.invalid/app/key");
        assertEquals("rtmp://example.invalid/app/key", summary(editor, "Server"));

        row(editor, "Resolution").performClick();
        choose(0);
        assertEquals("320x240", summary(editor, "Resolution"));

        // The quality seek bar shows one more than its progress, so progress 0 reads Best (1).
        row(editor, "Video Quality (Compression)").performClick();
        ((SeekBar) shadowOf(dialog()).getView()).setProgress(0);
        ok();
        assertEquals("Best (1)", summary(editor, "Video Quality (Compression)"));

        // The frame rate, unlike the quality, is stored as the raw progress: 60 gives 60.
        row(editor, "Video Frame Rate").performClick();
        ((SeekBar) shadowOf(dialog()).getView()).setProgress(60);
        ok();
        assertEquals(60, pm.get("Evening").video_frames);

        row(editor, "Audio Enabled").performClick();
        assertTrue(pm.get("Evening").audio_enabled);
        assertEquals("True", summary(editor, "Audio Enabled"));
        // As the list scrolls each row view is bound again, to any row: only Audio Enabled holds a
        // checkbox, and just one.
        ListAdapter rows = editor.getListAdapter();
        // The same view is passed back as convertView for every position, as list scrolling does.
        // A checkbox left over from Audio Enabled, or added twice, would show up in the widget
        // child count.
        View recycled = row(editor, "Audio Enabled");
        ViewGroup widget = recycled.findViewById(R.id.widget);
        for (int i = 0; i < rows.getCount(); i++) {
            rows.getView(i, recycled, editor.getListView());
            assertEquals("Audio Enabled".equals(rows.getItem(i)) ? 1 : 0, widget.getChildCount());
        }

        // Menu id 1, the same value as Menu.FIRST, is the delete item while the editor is shown.
        // OK confirms, the profile is gone, and the list comes back.
        shadowOf(settings).clickMenuItem(1);
        ok();
        assertNull(pm.get("Evening"));
        assertTrue(shown(settings) instanceof ProfileListFragment);
    }

    @Test
    public void choosingTwitchDropsTypedAddressAndOpensSignIn() {
        SettingsActivity settings = openSettings();
        row((ListFragment) openSection(settings, "Profiles"), "Low").findViewById(R.id.quickedit_settings).performClick();
        ProfileFragment editor = (ProfileFragment) shown(settings);
        // An address is typed first, so the null address checked below proves that choosing Twitch
        // clears it.
        row(editor, "Server").performClick();
        choose(0);
        answer("rtmp://example.invalid/app/key");

        row(editor, "Server").performClick();
        choose(1);
        Profile low = ProfileManager.get(settings).get("Low");
        // Twitch is item 1 of the server types and is stored as server_type 1; the sign-in
        // fragment then takes over.
        assertEquals(1, low.server_type);
        assertNull(low.server_address);
        assertTrue(shown(settings) instanceof TwitchOAuthFragment);
    }

    @Test
    public void sectionScreensSaveTheKeysTheMainScreenReads() {
        SettingsActivity settings = openSettings();
        PreferenceFragment video = (PreferenceFragment) openSection(settings, "Video");
        ListPreference preset = (ListPreference) video.findPreference("h264_preset");
        // ultrafast is the default preset, and setValueIndex(2) writes veryfast to the same
        // h264_preset key that is read back from the shared preferences.
        assertEquals("ultrafast", preset.getValue());
        preset.setValueIndex(2);
        assertEquals("veryfast", PreferenceManager.getDefaultSharedPreferences(settings).getString("h264_preset", null));
        assertEquals("baseline", ((ListPreference) video.findPreference("h264_profile")).getValue());
        assertEquals("", ((ListPreference) video.findPreference("h264_tune")).getValue());

        // A new SettingsActivity is built for each section, so each default is read from a screen
        // that starts fresh.
        assertFalse(((android.preference.SwitchPreference) ((PreferenceFragment) openSection(openSettings(), "UI"))
                .findPreference("fps_counter")).isChecked());
        assertFalse(((android.preference.SwitchPreference) ((PreferenceFragment) openSection(openSettings(), "Alerts"))
                .findPreference("popup_red_alerts")).isChecked());
        assertTrue(openSection(openSettings(), "Audio") instanceof AudioFragment);
    }
}
