/*
 * Drains camera frames from the activity's videoStream and writes them through
 * mainActivity.recorder. Before each frame it records the audio that is queued in audioStream.
 * Each pass trims the frame backlog, takes a frame, sends the audio, sets the recorder timestamp
 * to the frame's timestamp, records the frame and returns its byte array to the camera. After
 * runVideoThread goes false, one more audio pass runs with flushing set, then the flag is reset to
 * true.
 */
package com.alvito.vplus.runnable;

import android.os.Looper;
import android.util.Log;

import com.googlecode.javacv.FrameRecorder;
import com.googlecode.javacv.cpp.opencv_core;
import com.alvito.vplus.activity.MainActivity;
import com.alvito.vplus.data.VideoFrame;

import java.nio.Buffer;
import java.nio.ShortBuffer;

public class VideoRecordRunnable implements Runnable{
    private long framesSent = 0;
    private long framesDropped = 0;
    private long detectedSentFramerate;
    private long framesSentSecond = 0;
    /**
     * Start of the current one-second measuring window; it moves forward by exactly one second
     * each time rather than being set to now.
     */
    private long lastFrameSentTime = System.nanoTime();
    private final MainActivity mainActivity;
    /**
     * One image reused for every frame, sized width x height with two 8-bit channels; for 640x480
     * that is 614400 bytes.
     */
    private final opencv_core.IplImage yuvIplimage;
    // Set for the last sendAudio, after runVideoThread has gone false, so that queued audio is
    // still sent.
    private boolean flushing = false;

    public VideoRecordRunnable(MainActivity mainActivity){
        this.mainActivity = mainActivity;
        // Starting at the profile's rate means no drift is logged for the first second when the
        // actual rate matches the target.
        detectedSentFramerate = mainActivity.currentProfile.video_frames;
        yuvIplimage = opencv_core.IplImage.create(mainActivity.recorderWidth, mainActivity.recorderHeight, opencv_core.IPL_DEPTH_8U, 2);
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        Looper.prepare();
        VideoFrame frame;

        while (mainActivity.runVideoThread) {
            // Trimming before take keeps the backlog bounded, so queued frames do not stay far
            // behind real time.
            checkVideoStream();
            try {
                // Take a frame in the buffer and send to recorder, if it exists
                frame = mainActivity.videoStream.take();
                // send audio first
                sendAudio();
                // Write video to output
                mainActivity.recorder.setTimestamp(frame.timestamp);
                sendVideo(frame);
            } catch (InterruptedException e) {
                e.printStackTrace();
                // An interrupted take skips the send and the buffer return for this pass and
                // rechecks the run flag.
                continue;
            }
            // Handing the array back with addCallbackBuffer lets the camera fill it again.
            if(mainActivity.camera != null && frame != null) mainActivity.camera.addCallbackBuffer(frame.data);
        }
        // flushing lets sendAudio loop although runVideoThread is now false, so audio already
        // queued is still recorded.
        flushing = true;
        sendAudio();
        mainActivity.runVideoThread = true;
    }

    void sendVideo(VideoFrame videoFrame) {
        try {
            // Copies the frame bytes into the reused image before recording it.
            yuvIplimage.getByteBuffer().put(videoFrame.data);
            mainActivity.recorder.record(yuvIplimage);
            framesSent++;
            framesSentSecond++;

            // Example: 28 frames recorded in a window after a detected rate of 30 logs 28 and
            // stores it; a steady 28 then logs nothing.
            if (System.nanoTime() > lastFrameSentTime + 1000000000L) {
                if (detectedSentFramerate != framesSentSecond) {
                    Log.d(MainActivity.LOG_TAG, "Transmit framerate drift " + framesSentSecond + " fps (target: " + mainActivity.currentProfile.video_frames + ')');
                    detectedSentFramerate = framesSentSecond;
                }
                lastFrameSentTime += 1000000000L;
                framesSentSecond = 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blocks in take when the queue is empty; returns false only if take throws.
     */
    private boolean dropFrame() {
        try {
            if(mainActivity.camera != null) mainActivity.camera.addCallbackBuffer(mainActivity.videoStream.take().data);
            else mainActivity.videoStream.take();
            framesDropped++;
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    void checkVideoStream() {
        // Integer division sets the thresholds: with 30 fps, more than 15 queued frames are
        // dropped down to 15, and 8 to 15 queued frames lose one.
        if (mainActivity.videoStream.size() > mainActivity.currentProfile.video_frames / 2) {
            while (mainActivity.videoStream.size() > mainActivity.currentProfile.video_frames / 2 && dropFrame()) ;
        } else if (mainActivity.videoStream.size() > mainActivity.currentProfile.video_frames / 4) {
            dropFrame();
        }
    }

    void sendAudio() {
        boolean hasWaited = false;

        // Record audio for the duration of one frame if it exists
        int audioFramesAvailable = mainActivity.audioStream.size();
        // Example: 44100 Hz at 30 fps gives chunks of 1470 samples, one video frame's worth.
        int audioSamplesPerFrame = mainActivity.sampleAudioRateInHz / mainActivity.currentProfile.video_frames;
        ShortBuffer audioBuffer = ShortBuffer.allocate(audioSamplesPerFrame);
        short[] tmpBuffer;
        // The size snapshot bounds how many whole queued buffers this call consumes; partial
        // copies do not count toward it.
        while (audioFramesAvailable > 0 && (mainActivity.runVideoThread || flushing)) {
            ((Buffer) audioBuffer).clear();
            while (audioBuffer.remaining() > 0 && (mainActivity.runVideoThread || flushing)) {
                ShortBuffer audioFrame = mainActivity.audioStream.peek();
                if (audioFrame == null) {
                    // Busy-waiting happens at most once per call, before the first buffer is seen;
                    // later, an empty queue ends the chunk early.
                    if (!hasWaited) {
                        while ((audioFrame = mainActivity.audioStream.peek()) == null) {
                            Thread.yield();
                        }
                    } else break;
                }
                hasWaited = true;
                // A buffer that fits is taken off the queue and all of its remaining samples are
                // copied in.
                if (audioFrame.remaining() <= audioBuffer.remaining()) {
                    try {
                        audioBuffer.put(mainActivity.audioStream.take());
                        audioFramesAvailable--;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Otherwise only enough samples to fill the chunk are copied; the buffer stays
                    // at the head of the queue with its position advanced, so the next chunk
                    // continues from there.
                    tmpBuffer = new short[audioBuffer.remaining()];
                    audioFrame.get(tmpBuffer);
                    audioBuffer.put(tmpBuffer);
                }
            }
            // Setting the limit to the position and rewinding makes a short final chunk record
            // only its filled samples; an empty chunk just yields.
            if (audioBuffer.position() > 0) {
                ((Buffer) audioBuffer).limit(audioBuffer.position());
                ((Buffer) audioBuffer).rewind();
                try {
                    mainActivity.recorder.record(audioBuffer);
                } catch (FrameRecorder.Exception e) {
                    e.printStackTrace();
                }
            } else Thread.yield();
        }
    }
}
