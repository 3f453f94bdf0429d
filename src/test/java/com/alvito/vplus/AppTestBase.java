/*
 * Robolectric base: before each test it clears static state the app keeps between runs, sets up a
 * one-camera device and installs a scripted microphone source. The launch helpers start
 * MainActivity through its full setup and drain the main looper. They then play the surface
 * callbacks a real window would send, so the newest CameraView gets its surface.
 */
package com.alvito.vplus;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.LinearLayout;

import com.alvito.vplus.activity.MainActivity;
import com.alvito.vplus.manager.AlertManager;
import com.alvito.vplus.manager.ProfileManager;
import com.alvito.vplus.view.CameraView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;

import static org.robolectric.Shadows.shadowOf;

/** The host's part: the device's cameras, the app's start, and the preview surface. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @Before
    public void resetDevice() throws Exception {
        // Static fields whose names begin with weak are nulled on both managers, so get builds a
        // fresh instance instead of returning the previous test's; a null target in Field.set
        // works only for static fields.
        for (Class<?> manager : new Class<?>[] {ProfileManager.class, AlertManager.class}) {
            for (Field field : manager.getDeclaredFields()) {
                if (field.getName().startsWith("weak")) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // Static, so a test that turned the screen would otherwise leave the next one in portrait.
        MainActivity.currentOrientation = MainActivity.ORIENTATION_LANDSCAPE_LEFTHAND;
        MainActivity.mDialog = null;
        cameras(1);
        // The microphone's part: samples delivered at the real rate of 22050 Hz.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                try {
                    // Sleeps size/22050 seconds, about 46 ms for 1024 samples, so reads are paced
                    // like real capture.
                    Thread.sleep(size * 1000L / 22050);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                // The cast wraps once i*300 passes 32767 (from i = 110), giving a repeating
                // non-silent ramp.
                for (int i = 0; i < size; i++) audioData[offset + i] = (short) (i * 300);
                return size;
            }
        });
    }

    /** The device has a back camera, and a front one when count is 2. */
    protected static void cameras(int count) {
        // Clears the list first, so a second call replaces the device rather than adding cameras.
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < count; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Id 0 is always back, so every camera above it faces front.
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            ShadowCamera.addCameraInfo(id, info);
        }
    }

    /** Launches the launcher activity, lets it lay out and reports its preview surface created. */
    protected static MainActivity launch() {
        return launchController().get();
    }

    /** As launch, keeping the controller that drives the rest of the activity's life. */
    protected static ActivityController<MainActivity> launchController() {
        // setup runs create, start, post-create, resume and visible in that order.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs posted main-thread work, such as layout, before the preview is looked up.
        idle();
        showPreview(app.get());
        return app;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Reports the newest preview's surface created, as the window system does on a device. */
    protected static CameraView showPreview(MainActivity activity) {
        LinearLayout recordLayout = activity.findViewById(R.id.record_layout);
        // The last child is the preview added most recently.
        CameraView preview = (CameraView) recordLayout.getChildAt(recordLayout.getChildCount() - 1);
        SurfaceHolder holder = preview.getHolder();
        // Each callback gets surfaceCreated and then surfaceChanged, the order a device uses, with
        // the view's laid-out size.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBX_8888, preview.getWidth(), preview.getHeight());
        }
        return preview;
    }

    protected static boolean shows(Activity activity, int id) {
        // GONE and INVISIBLE both count as not shown; an id absent from the layout makes
        // findViewById return null.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
