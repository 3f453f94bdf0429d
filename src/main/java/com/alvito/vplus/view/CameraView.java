/*
 * Shows the camera preview on a SurfaceView and, while recording, queues each preview frame into
 * the activity's video stream, timestamped against the audio start time and rotated to the
 * recorder orientation. All state outside the fps counter lives on MainActivity: the camera, the
 * profile's size and framerate, zoom bounds, orientation, the recording flag and the queue.
 * surfaceCreated opens and configures the camera and starts the preview, surfaceChanged allocates
 * callback buffers, and surfaceDestroyed releases the camera.
 */
package com.alvito.vplus.view;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.alvito.vplus.R;
import com.alvito.vplus.Util;
import com.alvito.vplus.activity.MainActivity;
import com.alvito.vplus.data.VideoFrame;

public class CameraView extends SurfaceView implements SurfaceHolder.Callback,
        Camera.PreviewCallback {

    /**
     * Start of the current one-second fps window in nanoseconds; frames counts preview frames seen
     * inside that window.
     */
    private long lastFrameTime = System.nanoTime();
    private long frames = 0;

    private final SurfaceHolder holder;
    private final MainActivity mainActivity;
    private int cameraID;

    /**
     * Last measured fps, seeded with the profile target so the indicator only changes once the
     * measured count differs.
     */
    private long detectedFramerate;

    public CameraView(MainActivity mainActivity, Context context, int cameraID) {
        super(context);

        this.mainActivity = mainActivity;
        this.detectedFramerate = mainActivity.currentProfile.video_frames;

        this.holder = getHolder();
        assert (this.holder != null);
        this.holder.addCallback(this);
        this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        this.cameraID = cameraID;
    }

    public void surfaceCreated(final SurfaceHolder holder) {
        // Reuses a camera the activity already holds; surfaceDestroyed nulls the field so a
        // recreated surface opens it again.
        if (null == mainActivity.camera) {
                mainActivity.camera = Camera.open(cameraID);
        }

        try {
            mainActivity.camera.setPreviewDisplay(holder);
            mainActivity.camera.setPreviewCallback(this);

            Camera.Parameters currentParams = mainActivity.camera.getParameters();

            mainActivity.minZoom = currentParams.getZoom();
            mainActivity.maxZoom = currentParams.getMaxZoom();

            int nearestHeight=0;
            int nearestWidth=0;
            boolean supported = false;
            boolean almostSupported=false;

            // Prefers a size whose height equals the profile height, otherwise the tallest size
            // seen before any height match. With profile 1280x720 and sizes 1920x1080 then
            // 960x720, 1920x1080 is first kept as tallest, 960x720 then matches the height and
            // replaces it, and since its width differs the profile becomes 960x720; an exact
            // 1280x720 leaves the profile unchanged.
            for (Camera.Size previewSize : currentParams.getSupportedPreviewSizes()) {
                Log.d(MainActivity.LOG_TAG, "Supported Preview: " + previewSize.width + "x"
                        + previewSize.height);
                if (mainActivity.currentProfile.video_height == previewSize.height) {
                    almostSupported = true;
                    nearestHeight = previewSize.height;
                    nearestWidth = previewSize.width;
                    if(mainActivity.currentProfile.video_width == previewSize.width)
                        supported = true;
                    // Skips the tallest-size check so a height match is not replaced by a taller
                    // size later in the list.
                    continue;
                }
                if(!almostSupported)
                if (nearestHeight < previewSize.height) {
                    nearestHeight = previewSize.height;
                    nearestWidth = previewSize.width;
                }
            }
            if(!almostSupported || !supported)
            {
                mainActivity.currentProfile.video_width = nearestWidth;
                mainActivity.currentProfile.video_height = nearestHeight;
            }

            currentParams.setPreviewSize(mainActivity.currentProfile.video_width,
                    mainActivity.currentProfile.video_height);

            mainActivity.camera.setParameters(currentParams);

            // Each optional setting rereads the parameters and is applied on its own, so a device
            // that rejects focus or fps settings still keeps the preview size.
            try {
                currentParams = mainActivity.camera.getParameters();
                currentParams.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                mainActivity.camera.setParameters(currentParams);
            } catch (Exception e1) {

                Log.v(MainActivity.LOG_TAG, "Could not set focus mode");
            }

            // clamp the requested framerate into the supported preview fps range
            try {
                int[] fpsrange = new int[2];
                currentParams = mainActivity.camera.getParameters();
                currentParams.getPreviewFpsRange(fpsrange);

                // The range is in thousandths of fps: a 30 fps profile with range 15000..30000
                // sets 30000, and a 60 fps profile is clamped down to 30000.
                int requestedFramerate = Math.min(fpsrange[1],
                        Math.max(fpsrange[0], mainActivity.currentProfile.video_frames * 1000));
                currentParams.setPreviewFpsRange(requestedFramerate, requestedFramerate);

                mainActivity.camera.setParameters(currentParams);

            } catch (Exception e) {
                Log.v(MainActivity.LOG_TAG, "Could not set fps range");
            }

            // Reads the size from the last parameters object fetched and writes it to the profile,
            // so buffer sizes and rotation use the active dimensions.
            Camera.Size size = currentParams.getPreviewSize();

            assert (size != null);
            Log.v(MainActivity.LOG_TAG, "Preview videoWidth: " + size.width + " videoHeight: "
                    + size.height);

            this.mainActivity.currentProfile.video_width = size.width;
            this.mainActivity.currentProfile.video_height = size.height;

            mainActivity.camera.startPreview();

        } catch (Exception e) {
            Log.v(MainActivity.LOG_TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    }

    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width,
            final int height) {
        Log.v(MainActivity.LOG_TAG, "Surface Changed: width " + width + " height: " + height);
        Camera.Parameters currentParams = mainActivity.camera.getParameters();

        Camera.Size size = currentParams.getPreviewSize();
        assert (size != null);
        Log.v(MainActivity.LOG_TAG, "Preview videoWidth: " + size.width + " videoHeight: "
                + size.height);
        this.mainActivity.currentProfile.video_width = size.width;
        this.mainActivity.currentProfile.video_height = size.height;

        // With NV21 at 12 bits per pixel, 640x480 gives 640*480*12/8 = 460800 bytes per buffer.
        int imgformat = currentParams.getPreviewFormat();
        int bitsperpixel = ImageFormat.getBitsPerPixel(imgformat);

        int frame_size = ((size.width * size.height) * bitsperpixel) / 8;

        // Queues one buffer per target frame per second, for example 30 buffers at 30 fps.
        for (int i = 0; i < mainActivity.currentProfile.video_frames; i++) {
            byte[] frame = new byte[frame_size];
            mainActivity.camera.addCallbackBuffer(frame);
        }
    }

    public void surfaceDestroyed(final SurfaceHolder holder) {
        try {
            // Stops frame callbacks before release, and nulling the field lets surfaceCreated open
            // the camera again.
            mainActivity.camera.setPreviewCallbackWithBuffer(null);
            mainActivity.camera.release();
            mainActivity.camera = null;
        } catch (RuntimeException e) {
            Log.v(MainActivity.LOG_TAG, String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    }

    /**
     * Rotation uses the source width and height. Left-hand landscape and unknown values return the
     * input array as is.
     */
    byte[] rotateData(byte[] data) {
        // Width and height are the unrotated preview dimensions that surfaceCreated and
        // surfaceChanged store in the profile.
        switch (mainActivity.recorderOrientation) {
            case MainActivity.ORIENTATION_PORTRAIT:
                data = Util.rotateYUV420Degree90(data, mainActivity.currentProfile.video_width,  mainActivity.currentProfile.video_height);
                break;
            case MainActivity.ORIENTATION_LANDSCAPE_LEFTHAND:
                break;
            case MainActivity.ORIENTATION_PORTRAIT_INVERT:
                data = Util.rotateYUV420Degree270(data, mainActivity.currentProfile.video_width, mainActivity.currentProfile.video_height);
                break;
            case MainActivity.ORIENTATION_LANDSCAPE_RIGHTHAND:
                data = Util.flipYUV420(data, mainActivity.currentProfile.video_width, mainActivity.currentProfile.video_height);
                break;
            default:
                break;
        }

        return data;
    }

    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // Microseconds since audio start, taken on arrival before any processing, so video and
        // audio share one time base.
        final long timestamp = (System.nanoTime() - mainActivity.audioStartTimeNano) / 1000;


        // drop queued frames that still reference the buffer being reused
        for (VideoFrame frame: mainActivity.videoStream) {
            // Compares references, not contents: a match means the camera handed back a byte array
            // that a queued frame still points to.
            if(frame.data == data) {
                Log.d(MainActivity.LOG_TAG, "Dropping frame due to buffer re-use");
                mainActivity.videoStream.remove(frame);
            }
        }


        // measure the actual fps once per second
        this.frames++;
        if (System.nanoTime() > this.lastFrameTime + 1000000000) {
            if (detectedFramerate != frames) {
                Log.d(MainActivity.LOG_TAG, "Framerate drift " + frames +
                        " fps (target: " + mainActivity.currentProfile.video_frames
                        + ")");
                TextView fpsIndicator = (TextView) mainActivity.findViewById(R.id.fps);
                if (fpsIndicator != null)
                    fpsIndicator.setText("fps: " + frames);
                detectedFramerate = frames;

            }

            // Advancing by exactly one second instead of resetting to now keeps the windows
            // aligned, so frames past the boundary count toward the next window.
            this.lastFrameTime += 1000000000;
            this.frames = 0;
        }
        // Frames that arrive while not recording still count toward fps but are not queued.
        if (mainActivity.recording)
            mainActivity.videoStream.offer(new VideoFrame(timestamp, rotateData(data)));
    }
}
