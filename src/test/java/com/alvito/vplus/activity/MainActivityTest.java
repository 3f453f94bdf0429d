/*
 * Drives MainActivity as a user would: picking profiles, opening alerts, turning the device,
 * pressing zoom and back keys, tapping the preview and showing the fps counter. Helpers click
 * views and dialog rows directly and move the main looper's clock. Waits tied to the wall clock
 * use Thread.sleep. Streaming cases write to FLV files set up through StreamTest's helpers, and
 * the dialog and orientation are read from MainActivity's static fields.
 */
package com.alvito.vplus.activity;

import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alvito.vplus.AppTestBase;
import com.alvito.vplus.R;
import com.alvito.vplus.data.Alert;
import com.alvito.vplus.manager.AlertManager;
import com.alvito.vplus.view.CameraView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {
    static void idleFor(long millis) {
        // Moves the main looper's clock forward, running every task and animation frame due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    static ListView openProfileDialog(MainActivity activity) {
        activity.findViewById(R.id.profileButton).performClick();
        // The open dialog is held in a static field, so it is read from the class, not the
        // instance.
        return (ListView) MainActivity.mDialog.findViewById(R.id.listProfile);
    }

    static void pick(ListView list, String name) {
        // Items are matched with equals on the name; a missing name clicks nothing, and a
        // duplicate would be clicked once per match.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(list.getAdapter().getItem(i)))
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void profileButtonSwitchesProfileAndRestartsStream() throws Exception {
        // Points Medium at a local FLV file before launch, giving later recording a destination.
        StreamTest.flv("switch");
        MainActivity activity = launch();
        ListView list = openProfileDialog(activity);
        assertEquals(3, list.getAdapter().getCount());
        View oldPreview = ((LinearLayout) activity.findViewById(R.id.record_layout)).getChildAt(0);
        // Picking while not streaming stores the choice, relabels the button, swaps in a new
        // preview and closes the dialog.
        pick(list, "Low");

        assertEquals("Low", PreferenceManager.getDefaultSharedPreferences(activity).getString("profile", null));
        assertEquals("Low", ((Button) activity.findViewById(R.id.profileButton)).getText().toString());
        LinearLayout recordLayout = activity.findViewById(R.id.record_layout);
        assertEquals(1, recordLayout.getChildCount());
        assertNotSame(oldPreview, recordLayout.getChildAt(0));
        assertNull(MainActivity.mDialog);

        // While streaming, the stream restarts with the chosen profile.
        StreamTest.mediumServer(new File("target/switch.flv").getAbsolutePath());
        // Switches back to Medium, whose server was just set, and reports the new preview's
        // surface so the camera runs before recording starts.
        activity.setProfile("Medium");
        showPreview(activity);
        activity.findViewById(R.id.recordButton).performClick();
        // Kept to prove that switching profile mid-stream replaces the recorder rather than
        // reusing it.
        Object recorder = activity.recorder;
        pick(openProfileDialog(activity), "Medium");
        assertTrue(activity.recording);
        assertNotSame(recorder, activity.recorder);
        // A second click on the record button stops streaming.
        activity.findViewById(R.id.recordButton).performClick();
    }

    @Test
    public void alertButtonsShowDialogAndDequeue() {
        MainActivity activity = launch();
        // A false first argument makes a yellow alert; the last argument is the key that
        // AlertManager uses to look the alert up, as has("noisy") below shows.
        activity.Alert(new Alert(false, "Low light", "Picture is dark", true, false, "dark"));
        assertTrue(shows(activity, R.id.yellowWarning));
        assertFalse(shows(activity, R.id.redWarning));

        activity.findViewById(R.id.yellowWarning).performClick();
        assertEquals("Low light", ((TextView) MainActivity.mDialog.findViewById(R.id.alertTitle)).getText().toString());
        assertEquals("Picture is dark", ((TextView) MainActivity.mDialog.findViewById(R.id.message)).getText().toString());
        // Opening the dialog takes the alert off the queue, which is why the yellow button is gone
        // once the dialog closes.
        assertFalse(AlertManager.get(activity).has(false));
        MainActivity.mDialog.findViewById(R.id.button2).performClick();
        // Runs pending main-thread work before the dialog and button are checked.
        idle();
        assertNull(MainActivity.mDialog);
        assertFalse(shows(activity, R.id.yellowWarning));
    }

    @Test
    public void seriousAlertPopsUpWhenSetAndIgnoredAlertsAreDropped() throws Exception {
        // Written to the app's files directory before launch; the IgnoredAlerts section lists keys
        // whose alerts are dropped as they arrive.
        try (FileWriter ini = new FileWriter(new File(RuntimeEnvironment.getApplication().getFilesDir(), "alert.ini"))) {
            ini.write("[IgnoredAlerts]\nnoisy = true\n");
        }
        // With popup_red_alerts set, a serious alert opens its dialog at once, without waiting for
        // a tap.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("popup_red_alerts", true).commit();
        MainActivity activity = launch();

        // Its key, noisy, is on the ignore list, so neither the queue nor the yellow button sees
        // it.
        activity.Alert(new Alert(false, "Noisy", "Ignored", false, true, "noisy"));
        assertFalse(AlertManager.get(activity).has("noisy"));
        assertFalse(shows(activity, R.id.yellowWarning));

        activity.Alert(new Alert(true, "Broken", "Serious", false, false, "broken"));
        assertNotNull(MainActivity.mDialog);
        assertEquals("Broken", ((TextView) MainActivity.mDialog.findViewById(R.id.alertTitle)).getText().toString());
    }

    @Test
    public void portraitTurnsControlsAndOpenDialog() {
        MainActivity activity = launch();
        openProfileDialog(activity);
        // A 90 degree reading from the sensor puts the app in portrait.
        activity.rotateControls(90);
        // One second of looper time lets the controls finish turning before their rotation is
        // read.
        idleFor(1000);

        assertEquals(MainActivity.ORIENTATION_PORTRAIT, MainActivity.currentOrientation);
        View spinner = activity.findViewById(R.id.rotateSpinner);
        // The controls turn opposite to the device, so the child reads -90.
        assertEquals(-90f, ((android.view.ViewGroup) spinner).getChildAt(0).getRotation(), 0.01f);
        // The spinner's width equals the child's height: the swap made when a turned layout is
        // measured.
        assertEquals(spinner.getMeasuredWidth(), ((android.view.ViewGroup) spinner).getChildAt(0).getMeasuredHeight());
        WindowManager.LayoutParams lp = MainActivity.mDialog.getWindow().getAttributes();
        // In portrait the open dialog's window width takes the mDialogHeight value.
        assertEquals(MainActivity.mDialogHeight, lp.width);

        // Laid flat, the sensor reports no angle, and the controls stay as they are.
        activity.rotateControls(OrientationEventListener.ORIENTATION_UNKNOWN);
        assertEquals(MainActivity.ORIENTATION_PORTRAIT, MainActivity.currentOrientation);
    }

    @Test
    public void zoomKeysStepWithinRangeAtMostEvery200ms() throws Exception {
        MainActivity activity = launch();
        Camera.Parameters params = activity.camera.getParameters();
        // Camera.Parameters reads zoom support from this key, so the shadow camera must be told
        // that zoom exists.
        params.set("zoom-supported", "true");
        params.set("zoom", 0);
        activity.camera.setParameters(params);
        // Set on the activity directly, because key presses step only within minZoom..maxZoom.
        activity.minZoom = 0;
        activity.maxZoom = 1;
        KeyEvent zoomIn = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_IN);

        // The first press steps from 0 to 1 and returns true, consuming the key.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_ZOOM_IN, zoomIn));
        assertEquals(1, activity.camera.getParameters().getZoom());
        // Comes within 200 ms of the last step, so it is ignored; the keyCode argument decides the
        // direction, not the event's own code.
        activity.onKeyDown(KeyEvent.KEYCODE_ZOOM_OUT, zoomIn);
        assertEquals(1, activity.camera.getParameters().getZoom());
        Thread.sleep(250);
        // After the wait, zooming in would reach 2, past maxZoom, so zoom stays at 1.
        activity.onKeyDown(KeyEvent.KEYCODE_ZOOM_IN, zoomIn);
        assertEquals(1, activity.camera.getParameters().getZoom());
        Thread.sleep(250);
        activity.onKeyDown(KeyEvent.KEYCODE_ZOOM_OUT, zoomIn);
        // After another wait, zooming out steps back to 0.
        assertEquals(0, activity.camera.getParameters().getZoom());
    }

    static void tap(View view) {
        // Down and up at the same moment and spot: a tap with no movement.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void tapFocusesOnlyWhileStreamingAndBackStopsStream() throws Exception {
        StreamTest.flv("back");
        MainActivity activity = launch();
        tap(activity.findViewById(R.id.controlSurface));
        // Not streaming yet, so the tap asks for no focus.
        assertFalse(shadowOf(activity.camera).hasRequestedAutoFocus());

        activity.findViewById(R.id.recordButton).performClick();
        tap(activity.findViewById(R.id.controlSurface));
        assertTrue(shadowOf(activity.camera).hasRequestedAutoFocus());

        // Back while streaming stops the stream and releases the recorder.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.recording);
        assertNull(activity.recorder);
    }

    @Test
    public void fpsCounterSettingShowsMeasuredRateAndProfileButtonCanHide() throws Exception {
        com.alvito.vplus.manager.ProfileManager.get(RuntimeEnvironment.getApplication()).getProfileNames();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("fps_counter", true).putBoolean("profile_button", false).commit();
        MainActivity activity = launch();
        assertTrue(shows(activity, R.id.fps));
        assertFalse(shows(activity, R.id.profileButton));

        // Twelve frames about 100 ms apart make roughly ten a second; 9 to 11 is accepted because
        // sleep timing varies.
        for (int i = 0; i < 12; i++) {
            Thread.sleep(100);
            // Hands the frame straight to the activity's preview callback, as the camera would.
            shadowOf(activity.camera).invokePreviewCallback(StreamTest.frame());
        }
        String fps = ((TextView) activity.findViewById(R.id.fps)).getText().toString();
        assertTrue(fps, fps.matches("fps: (9|10|11)"));
    }
}
