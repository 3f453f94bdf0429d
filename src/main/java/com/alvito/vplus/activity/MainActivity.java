/*
 * Runs a landscape-locked live streaming screen. It sizes a camera preview to the chosen profile,
 * builds an FFmpegFrameRecorder that sends FLV to the profile's server, and starts worker threads
 * from AudioRecordRunnable and VideoRecordRunnable. Each worker gets this activity, so all of them
 * share the public volatile flags, the two queues and the recorder field. Streams start with
 * initRecorder then startRecording; stopRecording drains video, stops the threads, releases the
 * recorder and resets the record button. The screen never re-lays out on rotation: a sensor
 * listener turns the settings and warning buttons, the spinner layout and any open dialog in
 * place. Alerts queue in AlertManager, surface as yellow or red buttons, and open as rotated
 * dialogs.
 */
package com.alvito.vplus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.FrameRecorder;
import com.alvito.vplus.R;
import com.alvito.vplus.data.Alert;
import com.alvito.vplus.data.Profile;
import com.alvito.vplus.data.VideoFrame;
import com.alvito.vplus.fragment.TwitchFragment;
import com.alvito.vplus.manager.AlertManager;
import com.alvito.vplus.manager.ProfileManager;
import com.alvito.vplus.runnable.AudioRecordRunnable;
import com.alvito.vplus.runnable.VideoRecordRunnable;
import com.alvito.vplus.ui.Rotatable;
import com.alvito.vplus.ui.RotateLayout;
import com.alvito.vplus.view.CameraView;
import com.alvito.vplus.view.ControlSurfaceView;

import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The angle, orientation, open dialog and dialog size are static, so they are shared by every
 * instance in the process and survive from one instance to the next.
 */
public class MainActivity extends Activity
{
        public static final String LOG_TAG = "Stream2_MainActivity";
        /**
         * The orientation codes count quarter turns. Throughout the class, code * 90 - 90 gives
         * the animation angle: PORTRAIT is -90, LANDSCAPE_LEFTHAND is 0, PORTRAIT_INVERT is 90 and
         * LANDSCAPE_RIGHTHAND is 180.
         */
        public static final int ORIENTATION_PORTRAIT = 0;
        public static final int ORIENTATION_LANDSCAPE_LEFTHAND = 1;
        public static final int ORIENTATION_PORTRAIT_INVERT = 2;
        public static final int ORIENTATION_LANDSCAPE_RIGHTHAND = 3;

        // When set, servers are edited through a free text field instead of the settings screen
        private static boolean mLobotomised = false;

        // The current rotation angle of the phone in degrees
        public static int currentAngle = -1000;
        // The last laid out orientation of the layout
        public static int currentOrientation = ORIENTATION_LANDSCAPE_LEFTHAND; // 1 = landscape, offset 0
        /**
         * Public and volatile so the worker threads can read and write it safely across threads;
         * this class only sets it to zero.
         */
        public volatile long audioStartTimeNano = 0;
        /**
         * Set by initRecorder together with recorderWidth from the current profile, with the two
         * sides swapped for the portrait codes.
         */
        public int recorderHeight;
        // The orientation the running recorder was set up with
        public int recorderOrientation;

        /**
         * For a 640x360 profile in either landscape code this is 640 and recorderHeight is 360; in
         * either portrait code they become 360 and 640.
         */
        public int recorderWidth;
        // The dialog currently shown, rotated along with the controls
        public static AlertDialog mDialog = null;
        /**
         * Measured each time a dialog is built. The height is the measured background height plus
         * 48 px. In the portrait codes that height is used as the window width, because the turned
         * content then lies across the screen.
         */
        public static int mDialogWidth, mDialogHeight;
        /**
         * Given to the recorder as its sample rate; the recorder is set up for one audio channel
         * at this rate.
         */
        public final int sampleAudioRateInHz = 22050;
        /**
         * Unbounded queue of audio buffers. startRecording waits for its first element before
         * starting video, and the queue is emptied before and after each run.
         */
        public final LinkedBlockingQueue<ShortBuffer> audioStream = new LinkedBlockingQueue<ShortBuffer>();
        /**
         * True only between a successful recorder.start() and the next stopRecording. Taps, the
         * back key, resume and profile changes all read it to decide whether to stop or restart.
         */
        public volatile boolean recording = false;
        /**
         * Set true just before the audio thread starts and false in stopRecording. While it stays
         * false, the audio kill loop keeps interrupting the thread.
         */
        public volatile boolean runAudioThread = true;
        /**
         * Every use here first checks for null: the tap-to-focus handler, both zoom keys and
         * returning frame buffers.
         */
        public Camera camera = null;
        /**
         * Bounded to 90 frames. clearVideoStream hands each drained frame's data array back to the
         * camera through addCallbackBuffer, so preview buffers are reused rather than lost.
         */
        public final LinkedBlockingQueue<VideoFrame> videoStream = new LinkedBlockingQueue<VideoFrame>(90);
        /**
         * Cleared by stopRecording after the drain wait. The video kill loop gives up if this is
         * set true again by a new startRecording.
         */
        public volatile boolean runVideoThread = true;
        /**
         * The zoom keys step the camera zoom by one only while it stays inside minZoom..maxZoom;
         * both fields start at 0 in this class.
         */
        public int minZoom;
        public int maxZoom;
        /**
         * Null whenever no stream is configured. initRecorder replaces it, stopRecording stops,
         * releases and nulls it, and startRecording starts nothing while it is null.
         */
        public volatile FFmpegFrameRecorder recorder;
        /**
         * A Thread can only be started once, so startRecording builds a new audio and video thread
         * for each run; stopRecording nulls both fields once the threads end.
         */
        private volatile Thread audioThread;
        private volatile Thread videoThread;
        /**
         * The preview currently in record_layout. setProfile replaces it and onPause removes it.
         */
        private CameraView cameraView = null;
        /**
         * Backs the profile picker list. onResume refills it from the stored profile names, but
         * only when the profile button preference is on.
         */
        private final ArrayList<String> profileArray = new ArrayList<String>();
        private Set<String> profileNames = null;
        /**
         * Created once in onCreate, enabled in onResume and disabled in onPause, so the sensor
         * runs only while the screen is in front.
         */
        private OrientationEventListener orientationEventListener = null;

        /**
         * Set only by setProfile. initRecorder reads sizes, quality, frame rate and server fields
         * from it, and may write a built server address back into it.
         */
        public Profile currentProfile = null;

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);
                // Picks a starting control orientation from the configuration value. Both
                // landscape cases start as LEFTHAND and both reverse cases as RIGHTHAND; any other
                // value leaves the static currentOrientation unchanged.
                switch (getResources().getConfiguration().orientation)
                {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                        currentOrientation = ORIENTATION_LANDSCAPE_LEFTHAND;
                        break;
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                        currentOrientation = ORIENTATION_LANDSCAPE_LEFTHAND;
                        break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                        currentOrientation = ORIENTATION_LANDSCAPE_RIGHTHAND;
                        break;
                case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                        currentOrientation = ORIENTATION_LANDSCAPE_RIGHTHAND;
                        break;
                default:
                        break;
                }
                // Locking the window to landscape means rotation is later shown by turning single
                // controls, not by laying the activity out again.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                setContentView(R.layout.main);

                // Stays hidden until the first global layout pass after resume, where that pass
                // makes it visible.
                findViewById(R.id.main_layout).setVisibility(View.INVISIBLE);

                Context context = getApplicationContext();
                assert (context != null);

                // Wires the buttons and syncs the warning buttons before any profile is loaded;
                // the profile itself is set later, from onResume's layout listener.
                initLayout();

                ControlSurfaceView controlView = (ControlSurfaceView) this.findViewById(R.id.controlSurface);
                // A tap focuses only while streaming with a camera. The callback cancels autofocus
                // as soon as it reports, whatever the success value, so focus is not held locked
                // afterwards.
                controlView.addTapListener(new ControlSurfaceView.TapListener() {
                        @Override
                        public void onTap(MotionEvent event)
                        {
                                if (camera != null && recording)
                                {
                                        camera.autoFocus(new Camera.AutoFocusCallback() {
                                                @Override
                                                public void onAutoFocus(boolean success, android.hardware.Camera camera)
                                                {
                                                        camera.cancelAutoFocus();
                                                }
                                        });

                                }
                        }
                });

                // Create an orientation listener but don't activate it until
                // onResume()
                if (orientationEventListener == null)
                {
                        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
                                @Override
                                public void onOrientationChanged(int orientation)
                                {
                                        rotateControls(orientation);
                                }
                        };
                }

                // Fullscreen is set after the content view and listeners are in place.
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        /**
         * Redraw the rotatable controls or dialog to account for a forced rotation.
         * 
         * @param orientationIn
         */
        void rotateControls(final int orientationIn)
        {
                // Copied into a local so the display offset can be applied without changing the
                // parameter.
                int orientation = orientationIn;
                // Laid flat, the sensor gives no angle to turn to
                if (orientation == OrientationEventListener.ORIENTATION_UNKNOWN)
                        return;

                // Correct for locked screen to get rotation relative to the natural
                // orientation
                WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                // Display rotation offsets are applied before wrapping into 0..359. Example: with
                // a raw reading of 10 and ROTATION_0, 10 - 90 = -80, and (-80 + 360) % 360 = 280.
                // The smallest possible intermediate is -90 (a reading of 0 with ROTATION_0), so
                // adding 360 once is always enough.
                int rotation = windowManager.getDefaultDisplay().getRotation();
                // Example for ROTATION_270: a reading of 200 becomes 380, and (380 + 360) % 360 =
                // 20. For ROTATION_180 the largest value is 359 + 90 = 449, which wraps to 89.
                if (rotation == Surface.ROTATION_0)
                {
                        orientation -= 90;
                }
                else if (rotation == Surface.ROTATION_90)
                {
                        // Correct
                }
                else if (rotation == Surface.ROTATION_180)
                {
                        orientation += 90;
                }
                else if (rotation == Surface.ROTATION_270)
                {
                        orientation += 180;
                }
                orientation = (orientation + 360) % 360;

                // Has the angle changed by at least 22 degrees?
                if (Math.abs(MainActivity.currentAngle - orientation) >= 22)
                {
                        // currentAngle is -1000 after resume, so the first reading always passes
                        // the 22 degree test and the controls are laid out again.
                        MainActivity.currentAngle = orientation;

                        // Which orientation has this applied, from 0 to 3?
                        int newOrientation = ((orientation + 45) % 360) / 90;
                        // Adding 45 rounds to the nearest quarter turn: 300 gives 345 / 90 = 3,
                        // and 50 gives 95 / 90 = 1. Cases 1 and 3 are swapped into the matching
                        // landscape codes; 0 and 2 already equal the portrait codes and pass
                        // through unchanged.
                        switch (newOrientation)
                        {
                        case 0:
                                break;
                        case 1:
                                newOrientation = MainActivity.ORIENTATION_LANDSCAPE_RIGHTHAND;
                                break;
                        case 2:
                                break;
                        case 3:
                                newOrientation = MainActivity.ORIENTATION_LANDSCAPE_LEFTHAND;
                                break;
                        }
                        // Controls move only when the quarter actually changes, so small sensor
                        // drift within a quarter never starts a new animation.
                        if (newOrientation != MainActivity.currentOrientation)
                        {
                                // Rotate the shortest way round
                                float fromAngle = (MainActivity.currentOrientation * 90) - 90;
                                // Example: LEFTHAND (0) to RIGHTHAND (180) is a gap of exactly
                                // 180, so nothing changes. PORTRAIT (-90) to RIGHTHAND (180) is
                                // 270, so toAngle becomes -180 and the turn is only 90 degrees.
                                float toAngle = (newOrientation * 90) - 90;
                                if (Math.abs(fromAngle - toAngle) > 180)
                                {
                                        if (fromAngle < toAngle)
                                        {
                                                toAngle -= 360;
                                        }
                                        else
                                        {
                                                fromAngle -= 360;
                                        }
                                }
                                Log.d(LOG_TAG, "Rotating from " + fromAngle + " to " + toAngle);

                                // The three buttons are animated from the old angle to the new
                                // one; rotateControl skips any that are GONE.
                                rotateControl(findViewById(R.id.settingsButton), fromAngle, toAngle);
                                rotateControl(findViewById(R.id.yellowWarning), fromAngle, toAngle);
                                rotateControl(findViewById(R.id.redWarning), fromAngle, toAngle);
                                // The spinner layout takes its angle in the opposite sense, as 360
                                // minus the animation angle; a toAngle of -180 passes 540 and a
                                // toAngle of 0 passes 360.
                                Rotatable mainLayout = (Rotatable) MainActivity.this.findViewById(R.id.rotateSpinner);
                                mainLayout.setOrientation(360 - (int) toAngle, true);

                                // If a dialog is visible, rotate it too
                                if (mDialog != null)
                                {
                                        // A dialog is a separate window, so its rotating layout
                                        // must be turned here as well as the main controls.
                                        RotateLayout dialogLayout = (RotateLayout) mDialog.findViewById(R.id.rotateDialog);
                                        dialogLayout.setOrientation(360 - (int) toAngle, true);

                                        // Switch width and height
                                        switch (newOrientation)
                                        {
                                        // Landscape codes let the dialog window wrap its content.
                                        // Portrait codes set the window width to the measured
                                        // dialog height so the turned content fits across the
                                        // screen.
                                        default:
                                        case MainActivity.ORIENTATION_LANDSCAPE_LEFTHAND:
                                        case MainActivity.ORIENTATION_LANDSCAPE_RIGHTHAND:
                                                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                                lp.copyFrom(mDialog.getWindow().getAttributes());
                                                lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                                                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                                mDialog.getWindow().setAttributes(lp);
                                                break;
                                        case MainActivity.ORIENTATION_PORTRAIT:
                                        case MainActivity.ORIENTATION_PORTRAIT_INVERT:
                                                lp = new WindowManager.LayoutParams();
                                                lp.copyFrom(mDialog.getWindow().getAttributes());
                                                lp.width = mDialogHeight;
                                                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                                mDialog.getWindow().setAttributes(lp);
                                                break;

                                        }
                                }
                                // Saved last, so the next reading's from-angle matches what the
                                // controls now show.
                                MainActivity.currentOrientation = newOrientation;
                        }
                }
        }

        /**
         * A helper function that forces a rotation redraw of the settings and warning controls when they are changed, but
         * the angle has not changed
         */
        void refreshRotateControls()
        {
                // Uses the same angle formula with from and to equal, so each shown control is set
                // to its angle without visible motion; for LEFTHAND the angle is 0.
                float angle = (MainActivity.currentOrientation * 90) - 90;
                rotateControl(findViewById(R.id.settingsButton), angle, angle);
                rotateControl(findViewById(R.id.yellowWarning), angle, angle);
                rotateControl(findViewById(R.id.redWarning), angle, angle);
        }

        /**
         * Skips GONE views. A visible view gets a 500 ms animated turn posted 10 ms later, so its
         * width and height are measured first. An invisible view is turned at once with a 1 ms
         * animation. setFillAfter keeps the end angle after the animation finishes.
         */
        void rotateControl(final View view, final float fromDegrees, final float toDegrees)
        {
                if (view.getVisibility() != View.GONE)
                {
                        view.setPivotX(0.5f);
                        view.setPivotY(0.5f);
                        if (view.getVisibility() == View.VISIBLE)
                        {
                                // Wait until the layout is done measuring to update
                                new Handler().postDelayed(new Runnable() {
                                        public void run()
                                        {
                                                // The pivot is the view centre in pixels, read when
                                                // the delayed task runs, after layout has given the
                                                // view its size.
                                                final RotateAnimation rotateAnim = new RotateAnimation(fromDegrees, toDegrees,
                                                                view.getWidth() * 0.5f, view.getHeight() * 0.5f);
                                                rotateAnim.setDuration(500);
                                                rotateAnim.setFillAfter(true);
                                                view.startAnimation(rotateAnim);
                                        }
                                }, 10);

                        }
                        else
                        {
                                // The view cannot be seen, so a 1 ms animation just parks it at
                                // toDegrees. updateAlerts relies on this by making a button
                                // INVISIBLE, refreshing, then showing it already turned.
                                final RotateAnimation rotateAnim = new RotateAnimation(fromDegrees, toDegrees,
                                                view.getWidth() * 0.5f, view.getHeight() * 0.5f);
                                rotateAnim.setDuration(1);
                                rotateAnim.setFillAfter(true);
                                view.startAnimation(rotateAnim);
                        }
                }
        }

        /**
         * Looks up the named profile. If it is missing, raises a serious alert, resets the button
         * label and hides the record button. Otherwise saves the name as the "profile" preference,
         * makes it current, and swaps in a CameraView for the profile's camera, sized to cover the
         * screen.
         */
        void setProfile(String profile_name)
        {
                Profile state = ProfileManager.get(this.getApplicationContext()).get(profile_name);
                if (state == null)
                {
                        // The Alert method acts only if AlertManager.add accepts this alert,
                        // identified by the code no_stream_profile.
                        this.Alert(new Alert(true, "Profile Error", "There is no stream profile set", false, false, "no_stream_profile"));

                        // clear text of profile button and disable record button
                        Button button = (Button) this.findViewById(R.id.profileButton);
                        if (button != null)
                        {
                                button.setText("Profile");
                        }

                        // disable record button
                        View view = findViewById(R.id.recordButton);
                        if (view != null)
                        {
                                // INVISIBLE rather than GONE keeps the button's space in the
                                // layout, so other controls do not shift.
                                view.setVisibility(View.INVISIBLE);
                        }

                }
                else
                {
                        // enable record button
                        View view = findViewById(R.id.recordButton);
                        if (view != null)
                        {
                                view.setVisibility(View.VISIBLE);
                        }

                        // save profile in prefs
                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("profile", profile_name);
                        // commit writes synchronously, so the saved name is in place before
                        // onResume's listener reads it again.
                        editor.commit();
                        currentProfile = state;

                        LinearLayout mainLayout = (LinearLayout) this.findViewById(R.id.record_layout);
                        CameraView previousRecorderCameraView = cameraView;

                        // The new view is built before the old one is removed. CameraView receives
                        // this activity twice, once as a context and once as the owner.
                        cameraView = new CameraView(this, this, state.cameraID);

                        DisplayMetrics displaymetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

                        int screenWidth = displaymetrics.widthPixels;
                        int screenHeight = displaymetrics.heightPixels;
                        // The larger ratio is used, so the preview covers the screen and may
                        // overflow one side. A 1280x720 screen with a 640x480 profile gives
                        // max(2.0, 1.5) = 2.0, which makes a 1280x960 view.
                        double scale = Math.max(((double) screenWidth / (double) currentProfile.video_width),
                                        ((double) screenHeight / (double) currentProfile.video_height));
                        LinearLayout.LayoutParams cameraLayout = new LinearLayout.LayoutParams(
                                        (int) ((double) currentProfile.video_width * scale),
                                        (int) ((double) currentProfile.video_height * scale));
                        // The new preview is added before the old one is removed, so record_layout
                        // always holds a preview during the swap.
                        mainLayout.addView(cameraView, cameraLayout);
                        Log.v(LOG_TAG, "added cameraView to mainLayout");
                        if (previousRecorderCameraView != null)
                        {
                                // remove the preview
                                mainLayout.removeView(previousRecorderCameraView);
                        }

                        Button button = (Button) this.findViewById(R.id.profileButton);
                        // The button shows the chosen profile's name instead of the generic
                        // "Profile" label.
                        button.setText(profile_name);
                }
        }

        @Override
        protected void onResume()
        {
                super.onResume();
                // Resetting to -1000 ensures the next sensor reading passes the 22 degree check
                // and lays the rotation out again after the pause.
                MainActivity.currentAngle = -1000;

                // Hidden again until the layout listener below runs, so controls are not seen
                // before they are turned.
                findViewById(R.id.main_layout).setVisibility(View.INVISIBLE);

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
                // check if fps text view should be visible
                boolean fps_visible = sp.getBoolean("fps_counter", false);

                // The fps counter preference defaults to off.
                View view = findViewById(R.id.fps);
                if (fps_visible)
                {
                        view.setVisibility(View.VISIBLE);
                }
                else
                {
                        view.setVisibility(View.INVISIBLE);
                }

                // check if profile button should be visible
                boolean profile_button = sp.getBoolean("profile_button", true);

                // The profile button preference defaults to on; with it off, profileArray keeps
                // whatever it last held.
                View buttonView = findViewById(R.id.profileButton);
                if (profile_button)
                {
                        buttonView.setVisibility(View.VISIBLE);

                        // based on profile button visibility enable or not enable the profile functionality
                        this.profileNames = ProfileManager.get(this).getProfileNames();
                        // Cleared before refilling so names are not listed twice after repeated
                        // resumes.
                        this.profileArray.clear();
                        for (String profile : this.profileNames)
                        {
                                this.profileArray.add(profile);
                        }
                }
                else
                {
                        buttonView.setVisibility(View.INVISIBLE);
                }

                // keep the screen on
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // Started here and stopped in onPause.
                orientationEventListener.enable();

                ViewTreeObserver vto = findViewById(R.id.main_layout).getViewTreeObserver();
                assert (vto != null);
                // Runs after the next layout pass and then removes itself. It reveals the main
                // layout and reloads the saved profile, defaulting to "Medium". A running stream
                // is stopped before the change and started again after, so the recorder picks up
                // the new profile.
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        public void onGlobalLayout()
                        {
                                findViewById(R.id.main_layout).setVisibility(View.VISIBLE);

                                ViewTreeObserver vto = findViewById(R.id.main_layout).getViewTreeObserver();
                                assert (vto != null);
                                // removeOnGlobalLayoutListener exists from Jelly Bean on, and
                                // older releases have only the deprecated name. The catch falls
                                // back to the old name if the newer method is missing at run time.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                                {
                                        vto.removeGlobalOnLayoutListener(this);
                                }
                                else
                                {
                                        try
                                        {
                                                vto.removeOnGlobalLayoutListener(this);
                                        }
                                        catch (NoSuchMethodError e)
                                        {
                                                vto.removeGlobalOnLayoutListener(this);
                                        }
                                }

                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);

                                // Saved first because stopRecording clears recording, and the
                                // restart must know whether a stream was running.
                                boolean bRec = recording;
                                if (bRec)
                                {
                                        stopRecording();
                                }
                                setProfile(pref.getString("profile", "Medium"));
                                if (bRec)
                                {
                                        initRecorder();
                                        startRecording();
                                }
                        }

                });

                // Places the controls at the stored orientation right away, before any sensor
                // reading arrives.
                refreshRotateControls();
        }

        @Override
        protected void onPause()
        {
                super.onPause();

                // Stops sensor callbacks while the screen is not in front.
                orientationEventListener.disable();

                // This app should only run in the foreground, so drop the camera preview here
                LinearLayout mainLayout = (LinearLayout) this.findViewById(R.id.record_layout);

                // Removing the preview and clearing the field lets setProfile build a fresh one on
                // the next resume.
                if (cameraView != null)
                {
                        mainLayout.removeView(cameraView);
                        cameraView = null;
                }
        }

        @Override
        protected void onDestroy()
        {
                super.onDestroy();
                // A running stream's threads and recorder end with the screen
                if (recording)
                        stopRecording();
                // Cleared even when no stream was running, so the flag never outlives the
                // activity.
                recording = false;
        }

        /**
         * Assign actions to the control buttons.
         */
        void initLayout()
        {
                // Customise the record button
                ImageButton imageButton = (ImageButton) findViewById(R.id.recordButton);
                // Toggles the stream. Starting always builds a new recorder first, so each run
                // uses the current profile and preferences.
                imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                                if (recording)
                                {
                                        stopRecording();
                                }
                                else
                                {
                                        initRecorder();
                                        startRecording();
                                }
                        }
                });

                // Customise the settings button
                imageButton = (ImageButton) findViewById(R.id.settingsButton);
                imageButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                                // If the lobotomy is in place, servers can only be edited by a free text field
                                if (MainActivity.mLobotomised)
                                {
                                        // The field is prefilled with the saved profile's address
                                        // when its server type is 0, and with the rtmp scheme
                                        // otherwise.
                                        final EditText entry = new EditText(MainActivity.this);
                                        entry.setSingleLine();

                                        final SharedPreferences sp = PreferenceManager
                                                        .getDefaultSharedPreferences(MainActivity.this);
                                        final String defaultProfileName = sp.getString("profile", "Medium");
                                        Profile profile = ProfileManager.get(MainActivity.this).get(defaultProfileName);
                                        if (profile.server_type == 0)
                                        {
                                                entry.setText(profile.server_address);
                                        }
                                        else
                                        {
                                                entry.setText("rtmp://");
                                        }
                                        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                                        alert.setTitle(R.string.menu_edit_server);
                                        alert.setMessage(R.string.edit_server_prompt);
                                        alert.setView(entry);
                                        alert.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                // On OK, every stored profile is switched to server
                                                // type 0 with the typed address and written back.
                                                // The saved profile is then reloaded, so
                                                // currentProfile and the preview use the updated
                                                // copy.
                                                public void onClick(DialogInterface dialog, int whichButton)
                                                {
                                                        // Update every profile with this new value
                                                        ProfileManager pm = ProfileManager.get(MainActivity.this);
                                                        String retrieved_server_address = entry.getText().toString();
                                                        for (String state_name : pm.getProfileNames())
                                                        {
                                                                Profile profile = pm.get(state_name);
                                                                profile.server_type = 0;
                                                                profile.server_address = retrieved_server_address;
                                                                pm.set(state_name, profile);
                                                        }
                                                        setProfile(defaultProfileName);
                                                }
                                        });
                                        // A null listener lets cancel just close the dialog with
                                        // nothing changed.
                                        alert.setNegativeButton(android.R.string.cancel, null);
                                        alert.create().show();
                                }
                                else
                                {
                                        // Without the lobotomy, server editing is left to the
                                        // settings screen.
                                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                                        startActivity(intent);
                                }
                        }
                });

                // Initialise the alerts
                final AlertManager am = AlertManager.get(this);
                // Short-circuit: with no ordinary alert queued, the button is hidden at once.
                // Otherwise showAlert shows the next one, and the button is hidden when showAlert
                // reports more of that kind remain. The dialog's dismiss listener calls
                // updateAlerts, which shows the button again while any remain.
                final ImageButton yellowButton = (ImageButton) findViewById(R.id.yellowWarning);
                yellowButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                                if (!am.has(false) || MainActivity.this.showAlert(false))
                                {
                                        ImageButton yellowWarning = ((ImageButton) MainActivity.this
                                                        .findViewById(R.id.yellowWarning));
                                        yellowWarning.clearAnimation();
                                        yellowWarning.setVisibility(View.GONE);
                                }
                        }
                });

                // Same rule as the yellow button, applied to serious alerts.
                final ImageButton redButton = (ImageButton) findViewById(R.id.redWarning);
                redButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                                if (!am.has(true) || MainActivity.this.showAlert(true))
                                {
                                        ImageButton redWarning = ((ImageButton) MainActivity.this
                                                        .findViewById(R.id.redWarning));
                                        redWarning.clearAnimation();
                                        redWarning.setVisibility(View.GONE);
                                }
                        }
                });
                // Syncs both warning buttons with whatever AlertManager already holds when the
                // screen is built.
                updateAlerts();

                // set the profile button
                Button button = (Button) findViewById(R.id.profileButton);

                // Opens the profile picker over profileArray. Picking an item stops any stream,
                // switches profile, restarts the stream if one had been running, and closes the
                // dialog.
                button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);

                                LayoutInflater inflater = getLayoutInflater();
                                final View dialogView = inflater.inflate(R.layout.dialog_profile, null);

                                dialogBuilder.setView(dialogView);
                                AlertDialog alertDialog = dialogBuilder.create();

                                alertDialog.show();

                                // Stored after show() so the dialog's views exist for the lookups
                                // below and rotateControls can turn it while it is open.
                                MainActivity.mDialog = alertDialog;

                                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                        @Override
                                        public void onDismiss(DialogInterface dialog)
                                        {
                                                MainActivity.mDialog = null;
                                        }
                                });

                                // The list shares profileArray directly, so it shows the names as
                                // of the last resume.
                                ListView list = ((ListView) alertDialog.findViewById(R.id.listProfile));
                                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(MainActivity.this,
                                                R.layout.dialog_profile_item, profileArray);
                                list.setAdapter(arrayAdapter);

                                // set the click listener for the profile item
                                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                                        @Override
                                        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                                        {
                                                // Store whether the state has changed
                                                // stop recording if required
                                                boolean bRec = recording;
                                                // The stream is stopped before setProfile so the old
                                                // recorder is released before the preview is
                                                // swapped.
                                                if (bRec)
                                                {
                                                        stopRecording();
                                                }

                                                // Change the profile
                                                setProfile(profileArray.get(position));

                                                // Restart the recording with new details, if required
                                                if (bRec)
                                                {
                                                        initRecorder();
                                                        startRecording();
                                                }

                                                // close the dialog box
                                                mDialog.dismiss();
                                                // The dismiss listener also clears mDialog; setting
                                                // it here leaves it null either way.
                                                mDialog = null;
                                        }
                                });

                                // Retrieve the dimensions of the dialog
                                View dialogBackground = (View) (mDialog.findViewById(R.id.rotateDialogParent)
                                                .getParent());
                                // Assertions run only when enabled, so this is not a runtime guard
                                // on a device.
                                assert (dialogBackground != null);
                                int widthSpec;
                                int heightSpec;
                                int screenWidthPx = MainActivity.this.getResources().getDisplayMetrics().widthPixels;
                                int screenHeightPx = MainActivity.this.getResources().getDisplayMetrics().heightPixels;
                                // AT_MOST specs let the dialog background measure to its natural
                                // size, capped by the screen.
                                widthSpec = View.MeasureSpec.makeMeasureSpec(screenWidthPx, View.MeasureSpec.AT_MOST);
                                heightSpec = View.MeasureSpec.makeMeasureSpec(screenHeightPx, View.MeasureSpec.AT_MOST);
                                dialogBackground.measure(widthSpec, heightSpec);
                                // The extra 48 px is kept in mDialogHeight and later used as the
                                // window width in the portrait codes.
                                MainActivity.mDialogHeight = dialogBackground.getMeasuredHeight() + 48;
                                MainActivity.mDialogWidth = dialogBackground.getMeasuredWidth();

                                // Rotate the contents of the dialog
                                Rotatable dialogLayout = (Rotatable) MainActivity.mDialog
                                                .findViewById(R.id.rotateDialog);
                                // Same mapping as rotateControls: LEFTHAND gives 360 - 0 = 360,
                                // and PORTRAIT gives 360 - (-90) = 450.
                                dialogLayout.setOrientation(
                                                360 - ((MainActivity.currentOrientation * 90) - 90), true);
                                // Switch width and height
                                switch (MainActivity.currentOrientation)
                                {
                                // Same sizing rule as in rotateControls, applied once when the
                                // dialog opens.
                                default:
                                case MainActivity.ORIENTATION_LANDSCAPE_LEFTHAND:
                                case MainActivity.ORIENTATION_LANDSCAPE_RIGHTHAND:
                                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                                        lp.copyFrom(MainActivity.mDialog.getWindow().getAttributes());
                                        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                        MainActivity.mDialog.getWindow().setAttributes(lp);
                                        break;
                                case MainActivity.ORIENTATION_PORTRAIT:
                                case MainActivity.ORIENTATION_PORTRAIT_INVERT:
                                        lp = new WindowManager.LayoutParams();
                                        lp.copyFrom(MainActivity.mDialog.getWindow().getAttributes());
                                        lp.width = MainActivity.mDialogHeight;
                                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                                        MainActivity.mDialog.getWindow().setAttributes(lp);
                                        break;
                                }
                        }
                });
        }

        /**
         * Builds a fresh recorder for currentProfile, or leaves recorder null and raises an alert
         * when no server address can be formed. It expects setProfile to have set currentProfile,
         * and must run before startRecording.
         */
        void initRecorder()
        {

                Log.w(LOG_TAG, "initRecorder");
                // Any earlier recorder is stopped and released first, with failures ignored, so an
                // old connection is not left open.
                if (recorder != null)
                {
                        try
                        {
                                recorder.stop();
                        }
                        catch (FrameRecorder.Exception e)
                        {
                        }
                        try
                        {
                                recorder.release();
                        }
                        catch (FrameRecorder.Exception e)
                        {
                        }
                        recorder = null;
                }

                // Fixes the orientation for this stream, so the frame size chosen below stays the
                // same while currentOrientation keeps changing.
                recorderOrientation = currentOrientation;

                // Portrait codes swap the profile's width and height so frames come out upright
                // and tall.
                switch (recorderOrientation)
                {
                case ORIENTATION_PORTRAIT:
                case ORIENTATION_PORTRAIT_INVERT:
                        // top-up or top-down
                        recorderWidth = currentProfile.video_height;
                        recorderHeight = currentProfile.video_width;
                        break;
                default:
                        // left or right hand
                        recorderWidth = currentProfile.video_width;
                        recorderHeight = currentProfile.video_height;
                        break;
                }

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                // For server type 1 with no address, the address is built from the Twitch server
                // list entry picked by the twitch_server index (default 0), plus the stream key.
                // Without a key it alerts and returns with recorder null. The built address is
                // stored in currentProfile, so later calls reuse it.
                if (currentProfile.server_address == null && currentProfile.server_type == 1)
                {
                        // server choice is Twitch
                        String twitch_stream_key = sp.getString("twitch_stream_key", null);
                        int twitch_server = sp.getInt("twitch_server", 0);
                        if (twitch_stream_key == null)
                        {
                                Alert(new Alert(true, getString(R.string.connection_failed),
                                                getString(R.string.twitch_not_configured), false, false, "twitch_configuration"));
                                refreshRotateControls();
                                return;
                        }
                        currentProfile.server_address = TwitchFragment.serverListAddress[twitch_server] + "/" + twitch_stream_key;
                }

                // Server type 2 follows the same pattern with its own key, and stores the result
                // in currentProfile too.
                if (currentProfile.server_address == null && currentProfile.server_type == 2)
                {
                        // server choice is Justin
                        String stream_key = sp.getString("justin_stream_key", null);
                        if (stream_key == null)
                        {
                                Alert(new Alert(true, getString(R.string.connection_failed),
                                                getString(R.string.justin_not_configured), false, false, "justin_configuration"));
                                refreshRotateControls();
                                return;
                        }
                        currentProfile.server_address = "rtmp://live-lhr.twitch.tv/app/" + stream_key;
                }

                // A missing or empty address leads to the else branch and the server_not_set
                // alert, leaving recorder null so startRecording does nothing.
                if (currentProfile.server_address != null && !currentProfile.server_address.isEmpty())
                {
                        // Initialize the recorder
                        recorder = new FFmpegFrameRecorder(currentProfile.server_address, recorderWidth,
                                        recorderHeight, 1);

                        // FLV is the container written to the rtmp address.
                        recorder.setFormat("flv");
                        recorder.setVideoCodec(28); // H.264
                        recorder.setAudioCodec(86018); // AAC
                        recorder.setPixelFormat(0); // YUV420P

                        // An empty string skips the option so the encoder keeps its default.
                        // Profile and preset default to baseline and ultrafast; tune defaults to
                        // none.
                        String profile = sp.getString("h264_profile", "baseline");
                        if (!profile.isEmpty())
                                recorder.setVideoOption("profile", profile);

                        String preset = sp.getString("h264_preset", "ultrafast");
                        if (!preset.isEmpty())
                                recorder.setVideoOption("preset", preset);

                        String tune = sp.getString("h264_tune", "");
                        if (!tune.isEmpty())
                                recorder.setVideoOption("tune", tune);

                        // Quality and frame rate come straight from the profile, with no range
                        // check here.
                        recorder.setVideoQuality(currentProfile.video_quality);
                        recorder.setFrameRate(currentProfile.video_frames);

                        // Audio settings
                        recorder.setAudioChannels(1);
                        recorder.setAudioQuality(currentProfile.audio_quality);
                        recorder.setSampleRate(sampleAudioRateInHz);
                }
                else
                {
                        Alert(new Alert(true, getString(R.string.connection_failed), getString(R.string.server_not_set),
                                        false, false, "server_connect_failed"));
                        refreshRotateControls();
                }
        }

        /**
         * Returns true only when the recorder started and both threads were launched. It returns
         * false when recorder is null or start throws.
         */
        boolean startRecording()
        {
                boolean recordingStarted = false;
                /* Start recording */
                if (recording)
                {
                        stopRecording();
                }
                // The queues are emptied and new Thread objects built before anything starts;
                // frames left in videoStream go back to the camera.
                audioStream.clear();
                audioThread = new Thread(new AudioRecordRunnable(MainActivity.this));
                clearVideoStream();
                videoThread = new Thread(new VideoRecordRunnable(MainActivity.this));
                if (recorder != null)
                {
                        try
                        {
                                // Re-checks the volatile field just before start.
                                if (recorder != null)
                                {
                                        recorder.start();
                                        // recording turns true only after start succeeds, so a
                                        // failed connect never marks the screen as streaming.
                                        recording = true;
                                }
                        }
                        catch (FrameRecorder.Exception e)
                        {
                                e.printStackTrace();
                                // Cleans up and resets the button. The new threads were never
                                // started, so the kill loops in stopRecording find them not alive
                                // and skip them.
                                stopRecording();
                                Log.e(LOG_TAG, e.getMessage());
                                Alert(new Alert(true, getString(R.string.connection_failed),
                                                getString(R.string.server_connect_failed), false, false, "server_connect_failed"));
                                return false;
                        }
                        if (audioThread != null)
                        {
                                runAudioThread = true;
                                // Video starts only after audio is flowing. The yield loop below
                                // blocks the calling thread with no time limit until the audio
                                // thread queues its first buffer or ends.
                                audioThread.start();
                                // Wait for the first audio value to be ready, or for the
                                // audio thread to end without a microphone
                                while (audioStream.peek() == null && audioThread.isAlive())
                                        Thread.yield();
                        }
                        // Video starts only after the audio wait above has ended.
                        if (videoThread != null)
                        {
                                runVideoThread = true;
                                videoThread.start();
                        }

                        // Changing the background resource can reset the padding, so the padding
                        // is read before the change and put back after.
                        ImageButton imageButton = (ImageButton) findViewById(R.id.recordButton);
                        int paddingBottom = imageButton.getPaddingBottom();
                        int paddingTop = imageButton.getPaddingTop();
                        int paddingRight = imageButton.getPaddingRight();
                        int paddingLeft = imageButton.getPaddingLeft();
                        imageButton.setImageResource(R.drawable.ic_media_stop);
                        imageButton.setBackgroundResource(R.drawable.media_button_background_green);
                        imageButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

                        recordingStarted = true;
                }

                return recordingStarted;
        }

        /**
         * Order matters: recording is cleared first, queued frames get a bounded drain, and then
         * both run flags are cleared. Each thread is interrupted every 100 ms until it ends, and
         * only then is the recorder stopped and released.
         */
        void stopRecording()
        {
                // Caps the drain wait at 100 passes. A pass ends the wait when no frame is queued,
                // when runVideoThread is already false, or when the video thread is absent or
                // has ended.
                int delayProtection = 100;

                // Signal the threads to quit
                recording = false;

                // Give the remaining data time to be processed
                while (true)
                {
                        // Limit the number of times we try and clear the remaining video frames
                        if ((--delayProtection) < 0)
                                break;

                        // Stop waiting if there are no more video frames to process
                        if (videoStream.peek() != null && runVideoThread)
                        {
                                // Yields so the video thread can take frames. The outer loop then
                                // checks the queue again, up to 100 passes.
                                Thread.yield();
                                // Stop waiting if there is no video thread or it has ended
                                if (videoThread == null || !videoThread.isAlive())
                                        break;
                        }
                        else
                                break;
                }

                // Signal the threads to quit
                runVideoThread = false;
                // Both flags are cleared before the kill loops, which treat a true flag as a sign
                // that a new stream has taken over.
                runAudioThread = false;

                // Kill the video thread
                if (videoThread != null)
                {
                        // This loop also exits if runVideoThread is set true again, as
                        // startRecording does for a new stream during the wait.
                        while (videoThread.isAlive())
                        {
                                if (runVideoThread)
                                        break;
                                videoThread.interrupt();
                                try
                                {
                                        Thread.sleep(100);
                                }
                                catch (InterruptedException e)
                                {
                                        e.printStackTrace();
                                }
                                if (runVideoThread)
                                        break;
                        }
                        // Cleared so a later stop skips this block.
                        videoThread = null;
                }

                // Kill the audio thread
                if (audioThread != null)
                {
                        // Unlike the video loop, this one checks its flag only at the top of each
                        // pass.
                        while (audioThread.isAlive())
                        {
                                if (runAudioThread)
                                        break;
                                audioThread.interrupt();
                                try
                                {
                                        Thread.sleep(100);
                                }
                                catch (InterruptedException e)
                                {
                                        e.printStackTrace();
                                }
                        }
                        audioThread = null;
                }

                // release runs in finally, so it happens even when stop throws. Either exception
                // is only logged, and the field is cleared regardless.
                if (recorder != null)
                {
                        Log.v(LOG_TAG, "Finishing recording, calling stop and release on recorder");
                        try
                        {
                                try
                                {
                                        recorder.stop();
                                }
                                finally
                                {
                                        recorder.release();
                                }
                        }
                        catch (FrameRecorder.Exception e)
                        {
                                e.printStackTrace();
                        }
                        recorder = null;
                }
                // Anything queued after the threads ended is dropped, and video buffers are
                // returned to the camera.
                audioStream.clear();
                clearVideoStream();

                // Puts back the record icon and red background, keeping the padding as
                // startRecording does.
                ImageButton imageButton = (ImageButton) findViewById(R.id.recordButton);
                int paddingBottom = imageButton.getPaddingBottom();
                int paddingTop = imageButton.getPaddingTop();
                int paddingRight = imageButton.getPaddingRight();
                int paddingLeft = imageButton.getPaddingLeft();
                imageButton.setImageResource(R.drawable.ic_media_record);
                imageButton.setBackgroundResource(R.drawable.media_button_background_red);
                imageButton.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
        }

        /**
         * Peeks before each take so an empty queue ends the loop instead of blocking. Each drained
         * frame's data array goes back to the camera's buffer pool when a camera exists, and is
         * dropped otherwise.
         */
        void clearVideoStream()
        {
                // Hand the frame buffers back to the camera
                while (videoStream.peek() != null)
                {
                        try
                        {
                                VideoFrame vf = videoStream.take();
                                if (camera != null)
                                        camera.addCallbackBuffer(vf.data);
                        }
                        catch (InterruptedException e)
                        {
                                e.printStackTrace();
                        }
                }
        }

        // Flag to block quick repeated presses of the zoom button
        boolean zoomBlocker = false;
        /**
         * A System.nanoTime() stamp of the last accepted zoom press; 0 when no block is active.
         */
        long zoomBlockerTimer = 0;

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event)
        {
                // If zoom presses are blocked (by a timeout since last press) then unblock them
                if (zoomBlocker)
                {
                        // 200000000 ns is 200 ms. The block is lifted on the next key press of any
                        // kind after that time.
                        if (System.nanoTime() - zoomBlockerTimer > 200000000)
                        {
                                zoomBlocker = false;
                                zoomBlockerTimer = 0;
                        }
                }

                // Back stops any stream, then falls through to the default handling, which
                // finishes the activity.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                {
                        if (recording)
                        {
                                MainActivity.this.stopRecording();
                        }
                }
                else if (keyCode == KeyEvent.KEYCODE_ZOOM_OUT)
                {
                        if (camera != null)
                        {
                                Camera.Parameters params = camera.getParameters();
                                if (params.isZoomSupported() && !zoomBlocker)
                                {
                                        // Zoom moves one step and stays inside the bounds; at the
                                        // limit the press is still accepted but changes nothing.
                                        if (params.getZoom() > minZoom)
                                        {
                                                params.setZoom(params.getZoom() - 1);
                                                camera.setParameters(params);
                                        }
                                        // Blocks further zoom presses for 200 ms, even when the
                                        // zoom was already at its limit.
                                        zoomBlocker = true;
                                        zoomBlockerTimer = System.nanoTime();
                                }
                        }
                        // Zoom keys are always consumed, so the platform does not act on them too.
                        return true;
                }
                else if (keyCode == KeyEvent.KEYCODE_ZOOM_IN)
                {
                        if (camera != null)
                        {
                                Camera.Parameters params = camera.getParameters();
                                if (params.isZoomSupported() && !zoomBlocker)
                                {
                                        if (params.getZoom() < maxZoom)
                                        {
                                                params.setZoom(params.getZoom() + 1);
                                                camera.setParameters(params);
                                        }
                                        zoomBlocker = true;
                                        zoomBlockerTimer = System.nanoTime();
                                }
                        }
                        return true;
                }
                return super.onKeyDown(keyCode, event);
        }

        /**
         * Add a new alert to the queue to be processed.
         * 
         * @param alert
         *                The alert that is to be added.
         */
        public void Alert(Alert alert)
        {
                assert (alert != null);
                // Alerts are stored in AlertManager, keyed by this activity's context, not in this
                // class.
                AlertManager am = AlertManager.get(this);

                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);

                // Only trigger action if this alert was added
                if (am.add(alert))
                {
                        // Update the controls to reveal the correct warnings
                        updateAlerts();

                        // Show the alert immediately if popups are enabled for this type
                        if ((alert.serious && pref.getBoolean("popup_red_alerts", false)) || (!alert.serious && pref.getBoolean("popup_yellow_alerts", false)))
                        {
                                // Popups are off by default for both kinds; when off, the alert
                                // waits behind its warning button.
                                showAlert(alert.serious);
                        }
                }
        }

        /**
         * Update the warning buttons in the status bar to reveal the correct warnings.
         */
        private void updateAlerts()
        {
                // Setting INVISIBLE before refreshRotateControls makes rotateControl take its 1 ms
                // path, so the button is parked at the current angle before it is shown.
                AlertManager am = AlertManager.get(this);
                ImageButton yellowButton = ((ImageButton) findViewById(R.id.yellowWarning));
                if (am.has(false))
                {
                        // Show a warning
                        yellowButton.setVisibility(View.INVISIBLE);
                        refreshRotateControls();
                        yellowButton.setVisibility(View.VISIBLE);
                }
                else
                {
                        // clearAnimation drops the held rotation before the button is removed from
                        // the layout.
                        yellowButton.clearAnimation();
                        yellowButton.setVisibility(View.GONE);
                }

                ImageButton redButton = ((ImageButton) findViewById(R.id.redWarning));
                if (am.has(true))
                {
                        // Show a warning
                        redButton.setVisibility(View.INVISIBLE);
                        // Same reveal sequence for the red button; refreshRotateControls runs
                        // again, which also re-sets the yellow one.
                        refreshRotateControls();
                        redButton.setVisibility(View.VISIBLE);
                }
                else
                {
                        redButton.clearAnimation();
                        redButton.setVisibility(View.GONE);
                }
        }

        /**
         * Show an alert when one is pressed. Constructs and show the dialog object.
         * 
         * @param ser
         *                True if it should reveal all the serious alerts, false to show the ordinary ones.
         * @return True if there are more alerts of this type to show, false otherwise.
         */
        private boolean showAlert(boolean ser)
        {
                // Takes the next alert of the given kind and removes it from the queue by its
                // code, then builds a rotated dialog. Returns false at once when none is queued.
                AlertManager am = AlertManager.get(this);
                Alert alert = am.get(ser);
                if (alert == null)
                {
                        // No alert of this type is queued
                        updateAlerts();
                        return false;
                }
                // Removed before the dialog opens, so updateAlerts hides the button when this was
                // the last of its kind.
                am.remove(alert.alert_code);
                updateAlerts();

                // Show the dialog
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);

                // Compose the view
                LayoutInflater inflater = this.getLayoutInflater();
                dialogBuilder.setView(inflater.inflate(R.layout.alert_dialog, null));

                final AlertDialog dialog = dialogBuilder.create();

                dialog.show();

                // Stored so rotateControls turns this dialog while it is open.
                mDialog = dialog;
                // Forget the dialog and refresh the warnings once it is dismissed
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog2)
                        {
                                MainActivity.mDialog = null;
                                MainActivity.this.updateAlerts();
                        }
                });

                TextView textView = (TextView) dialog.findViewById(R.id.alertTitle);
                textView.setText(alert.Title);

                textView = (TextView) dialog.findViewById(R.id.message);
                textView.setText(alert.Body);

                // Only OK is offered; the Ignore button is hidden for every alert.
                textView = (TextView) dialog.findViewById(R.id.button1);
                textView.setText("Ignore");
                textView.setVisibility(View.GONE);

                textView = (TextView) dialog.findViewById(R.id.button2);
                textView.setText("OK");
                textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                                dialog.dismiss();
                        }
                });

                if (alert.ignoreable)
                {
                        // Ignorable alerts are shown the same way
                }

                // Retrieve the dimensions of the dialog
                View dialogBackground = (View) (dialog.findViewById(R.id.rotateDialogParent).getParent());
                assert (dialogBackground != null);
                int widthSpec;
                int heightSpec;
                // Same measuring as the profile dialog: natural size capped by the screen, with 48
                // px added to the height.
                int screenWidthPx = this.getResources().getDisplayMetrics().widthPixels;
                int screenHeightPx = this.getResources().getDisplayMetrics().heightPixels;
                widthSpec = View.MeasureSpec.makeMeasureSpec(screenWidthPx, View.MeasureSpec.AT_MOST);
                heightSpec = View.MeasureSpec.makeMeasureSpec(screenHeightPx, View.MeasureSpec.AT_MOST);
                dialogBackground.measure(widthSpec, heightSpec);
                mDialogHeight = dialogBackground.getMeasuredHeight() + 48;
                mDialogWidth = dialogBackground.getMeasuredWidth();

                // Rotate the contents of the dialog
                Rotatable dialogLayout = (Rotatable) mDialog.findViewById(R.id.rotateDialog);
                // Turned to match the controls, using the same angle mapping as the profile
                // dialog.
                dialogLayout.setOrientation(360 - ((currentOrientation * 90) - 90), true);
                // Switch width and height
                switch (currentOrientation)
                {
                default:
                case MainActivity.ORIENTATION_LANDSCAPE_LEFTHAND:
                case MainActivity.ORIENTATION_LANDSCAPE_RIGHTHAND:
                        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                        lp.copyFrom(mDialog.getWindow().getAttributes());
                        lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        mDialog.getWindow().setAttributes(lp);
                        break;
                case MainActivity.ORIENTATION_PORTRAIT:
                case MainActivity.ORIENTATION_PORTRAIT_INVERT:
                        lp = new WindowManager.LayoutParams();
                        lp.copyFrom(mDialog.getWindow().getAttributes());
                        lp.width = mDialogHeight;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        mDialog.getWindow().setAttributes(lp);
                        break;
                }

                // Does the queue contain any more alerts of this type?
                return am.has(ser);
        }

}
