/*
 * Runs streaming end to end. The Medium profile is pointed at a local FLV path, and the record
 * button starts the recorder. Generated NV21 frames go through the shadow camera while the base
 * class's microphone source supplies audio. The file is then read back with FFmpegFrameGrabber to
 * check codecs, size and picture. Other cases cover a missing microphone, portrait turning,
 * closing the app mid-stream, missing or unreachable servers, and addresses built from stored
 * keys.
 */
package com.alvito.vplus.activity;

import android.media.AudioRecord;
import android.os.Looper;
import android.widget.ImageButton;

import com.alvito.vplus.AppTestBase;
import com.alvito.vplus.R;
import com.alvito.vplus.data.Profile;
import com.alvito.vplus.manager.AlertManager;
import com.alvito.vplus.manager.ProfileManager;
import com.alvito.vplus.runnable.AudioRecordRunnable;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.ByteBuffer;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StreamTest extends AppTestBase {
    /**
     * Small frames keep encoding quick; the half-bright picture shows which way portrait turns it.
     */
    static final int WIDTH = 320, HEIGHT = 240;

    /** Sets the active profile's server and size before the app starts. */
    static void mediumServer(String address) {
        ProfileManager pm = ProfileManager.get(RuntimeEnvironment.getApplication());
        pm.getProfileNames();
        Profile medium = pm.get("Medium");
        // Type 0 uses server_address as given, so a file path makes the stream a local FLV file.
        medium.server_type = 0;
        medium.server_address = address;
        medium.video_width = WIDTH;
        medium.video_height = HEIGHT;
        // Written back under the same name before launch, so the app reads these values when it
        // loads Medium.
        pm.set("Medium", medium);
    }

    /** A preview frame whose left half is bright and right half dark. */
    static byte[] frame() {
        byte[] data = new byte[WIDTH * HEIGHT * 3 / 2];
        // Each row's left half has luma 235 and its right half 16, the ends of the video luma
        // range; every chroma byte is 128, the neutral value, so the picture has no colour.
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i >= WIDTH * HEIGHT ? 128 : i % WIDTH < WIDTH / 2 ? 235 : 16);
        return data;
    }

    static int drawable(ImageButton button) {
        // The resource the button's current drawable was made from, which tells the record and
        // stop icons apart.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    /** Streams 20 preview frames at 20 fps through the record button, and stops. */
    static File stream(MainActivity activity, File out) throws Exception {
        ImageButton record = activity.findViewById(R.id.recordButton);
        // Recording must start inside the click, since it is checked right after.
        record.performClick();
        assertTrue(activity.recording);
        assertEquals(R.drawable.ic_media_stop, drawable(record));
        for (int i = 0; i < 20; i++) {
            // Each step advances looper time 50 ms and wall time 50 ms, so both kinds of timing
            // see 20 frames a second.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            shadowOf(activity.camera).invokePreviewCallback(frame());
            Thread.sleep(50);
        }
        record.performClick();
        // Stopping clears both recording and recorder and restores the record icon.
        assertTrue(!activity.recording && activity.recorder == null);
        assertEquals(R.drawable.ic_media_record, drawable(record));
        return out;
    }

    static File flv(String name) {
        File out = new File("target/" + name + ".flv");
        // Removes an earlier run's output, so the grabber reads only this run's frames.
        out.delete();
        mediumServer(out.getAbsolutePath());
        return out;
    }

    @Test
    public void recordButtonStreamsH264AndAacAtProfileSize() throws Exception {
        File out = flv("landscape");
        MainActivity activity = launch();
        stream(activity, out);

        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(out)) {
            grabber.start();
            assertEquals(avcodec.AV_CODEC_ID_H264, grabber.getVideoCodec());
            assertEquals(avcodec.AV_CODEC_ID_AAC, grabber.getAudioCodec());
            assertEquals(WIDTH, grabber.getImageWidth());
            assertEquals(HEIGHT, grabber.getImageHeight());
            int frames = 0;
            while (grabber.grabImage() != null) frames++;
            // At least half of the 20 pushed frames must be in the file.
            assertTrue("frames: " + frames, frames >= 10);
        }
    }

    /** A device whose microphone can't capture 22050 Hz mono. */
    @Implements(AudioRecord.class)
    public static class NoMicrophone {
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            // The minimum buffer size query fails, so no AudioRecord can be made.
            return AudioRecord.ERROR_BAD_VALUE;
        }
    }

    @Test
    @Config(shadows = NoMicrophone.class)
    public void withoutMicrophoneStreamsVideoAlone() throws Exception {
        File out = flv("no-microphone");
        MainActivity activity = launch();
        // The audio thread ends at once, so the record button can't wait on its first buffer.
        new AudioRecordRunnable(activity).run();
        stream(activity, out);

        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(out)) {
            grabber.start();
            assertTrue(grabber.grabImage() != null);
        }
    }

    @Test
    public void portraitStreamRecordsTurnedFrames() throws Exception {
        File out = flv("portrait");
        MainActivity activity = launch();
        // Set after launch and before recording, so the launch runs in landscape while the
        // recorded frames are turned.
        MainActivity.currentOrientation = MainActivity.ORIENTATION_PORTRAIT;
        stream(activity, out);

        try (FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(out)) {
            // GRAY8 output gives one luma byte per pixel, so the plane can be read directly.
            grabber.setPixelFormat(avutil.AV_PIX_FMT_GRAY8);
            grabber.start();
            // Width and height are swapped: the 320x240 frames come out 240 wide and 320 high.
            assertEquals(HEIGHT, grabber.getImageWidth());
            assertEquals(WIDTH, grabber.getImageHeight());
            Frame image = grabber.grabImage();
            ByteBuffer luma = (ByteBuffer) image.image[0];
            // The bright left half of the camera's picture is now its top half.
            assertTrue((luma.get(WIDTH / 4 * image.imageStride + HEIGHT / 2) & 0xff) > 200);
            assertTrue((luma.get(3 * WIDTH / 4 * image.imageStride + HEIGHT / 2) & 0xff) < 50);
        }
    }

    @Test
    public void closingTheAppStopsTheStream() throws Exception {
        flv("closed");
        ActivityController<MainActivity> app = launchController();
        app.get().findViewById(R.id.recordButton).performClick();
        // Pause, stop and destroy in order, as when the user leaves the app; the stream must end
        // with them.
        app.pause().stop().destroy();

        assertTrue(!app.get().recording && app.get().recorder == null);
    }

    @Test
    public void noServerWarnsAndBuildsNoRecorder() {
        // Medium has no server set, so the click must raise a serious alert and build no recorder.
        MainActivity activity = launch();
        ((ImageButton) activity.findViewById(R.id.recordButton)).performClick();

        assertNull(activity.recorder);
        assertTrue(shows(activity, R.id.redWarning));
        assertEquals("Server not set", AlertManager.get(activity).get(true).Body);
    }

    @Test
    public void unreachableServerWarnsAndKeepsRecordState() {
        // The directory does not exist, so the output cannot be opened, as with a server that
        // can't be reached.
        mediumServer(new File("target/no-such-dir/out.flv").getAbsolutePath());
        MainActivity activity = launch();
        ImageButton record = activity.findViewById(R.id.recordButton);
        record.performClick();

        assertTrue(!activity.recording);
        assertEquals(R.drawable.ic_media_record, drawable(record));
        assertEquals("Server connect failed", AlertManager.get(activity).get(true).Body);
    }

    @Test
    public void twitchProfileStreamsToChosenServerWithStoredKey() {
        ProfileManager pm = ProfileManager.get(RuntimeEnvironment.getApplication());
        pm.getProfileNames();
        Profile medium = pm.get("Medium");
        // Type 1 builds its address from stored preferences instead of server_address.
        medium.server_type = 1;
        pm.set("Medium", medium);
        MainActivity activity = launch();

        // Called without the button; with no stream key stored, no recorder is made.
        activity.initRecorder();
        assertNull(activity.recorder);
        assertEquals("Twitch not configured", AlertManager.get(activity).get(true).Body);

        android.preference.PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("twitch_stream_key", "live_key").putInt("twitch_server", 3).commit();
        activity.initRecorder();
        assertTrue(activity.recorder != null);
        assertEquals("rtmp://live-dfw.twitch.tv/app/live_key", activity.currentProfile.server_address);

        activity.currentProfile.server_address = null;
        // Type 2 with no address raises the alert keyed justin_configuration.
        activity.currentProfile.server_type = 2;
        activity.initRecorder();
        assertTrue(AlertManager.get(activity).has("justin_configuration"));
    }
}
