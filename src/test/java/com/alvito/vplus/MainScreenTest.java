/*
 * Checks the first launch on the default one-camera device: the visible controls, the selected
 * profile, the preview in record_layout, an opened camera, and the three built-in profiles in
 * their order.
 */
package com.alvito.vplus;

import android.widget.Button;
import android.widget.LinearLayout;

import com.alvito.vplus.activity.MainActivity;
import com.alvito.vplus.manager.ProfileManager;
import com.alvito.vplus.view.CameraView;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends AppTestBase {
    @Test
    public void firstStartShowsMediumPreviewAndControls() {
        MainActivity activity = launch();

        assertTrue(shows(activity, R.id.main_layout));
        // With no profile stored yet, the button shows Medium.
        assertEquals("Medium", ((Button) activity.findViewById(R.id.profileButton)).getText().toString());
        assertTrue(shows(activity, R.id.recordButton));
        assertTrue(shows(activity, R.id.settingsButton));
        LinearLayout recordLayout = activity.findViewById(R.id.record_layout);
        assertTrue(recordLayout.getChildAt(0) instanceof CameraView);
        assertTrue(activity.camera != null);
        assertEquals(Arrays.asList("High", "Medium", "Low"),
                Arrays.asList(ProfileManager.get(activity).getProfileNames().toArray()));
    }

    @Test
    public void frontFacingProfileOnlyWithSecondCamera() {
        // Set before launch; on the one-camera default the first test finds exactly three
        // profiles, none of them Front Facing.
        cameras(2);
        MainActivity activity = launch();
        assertTrue(ProfileManager.get(activity).getProfileNames().contains("Front Facing"));
    }
}
