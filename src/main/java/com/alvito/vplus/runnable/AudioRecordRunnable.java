/*
 * Records mono 16-bit PCM from the default audio source at the activity's sample rate and offers
 * each read to the activity's audioStream queue, where the video runnable drains it. The loop runs
 * while mainActivity.runAudioThread is true. On exit it stops and releases the recorder and sets
 * the flag back to true, ready for a later run.
 */
package com.alvito.vplus.runnable;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.alvito.vplus.activity.MainActivity;

import java.nio.Buffer;
import java.nio.ShortBuffer;

public class AudioRecordRunnable implements Runnable{
    private final MainActivity mainActivity;

    public AudioRecordRunnable(MainActivity mainActivity){
        this.mainActivity = mainActivity;
    }

    /**
     * A single attempt at the configured rate, returning null when the rate is rejected, the
     * recorder fails to initialize or any exception is thrown.
     */
    AudioRecord findAudioRecord() {
        try {
            Log.d(MainActivity.LOG_TAG, "Attempting rate "
                    + mainActivity.sampleAudioRateInHz + "Hz, bits: "
                    + AudioFormat.ENCODING_PCM_16BIT + ", channel: "
                    + AudioFormat.CHANNEL_IN_MONO);

            int bufferSize = AudioRecord.getMinBufferSize(
                    mainActivity.sampleAudioRateInHz,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

            if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                // check if we can instantiate and have a success
                AudioRecord recorder = new AudioRecord(
                        MediaRecorder.AudioSource.DEFAULT,
                        mainActivity.sampleAudioRateInHz,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize);

                if (recorder.getState() == AudioRecord.STATE_INITIALIZED)
                    return recorder;
                // A recorder that failed to initialize is released before giving up, so its native
                // resources are freed.
                recorder.release();
            }
        } catch (Exception e) {
            Log.e(MainActivity.LOG_TAG, mainActivity.sampleAudioRateInHz
                    + " Exception, keep trying.", e);
        }
        return null;
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        // Audio
        AudioRecord audioRecord = findAudioRecord();
        // With no usable microphone nothing is queued and the stream carries video alone.
        if (audioRecord == null) return;
        // getMinBufferSize reports bytes, but the value is used as a count of shorts; a 3584-byte
        // minimum gives an array of 3584 shorts, or 7168 bytes.
        int bufferSize = AudioRecord.getMinBufferSize(audioRecord.getSampleRate(),audioRecord.getChannelConfiguration(), audioRecord.getAudioFormat());
        try {
            short[] audioData = new short[bufferSize];

            Log.d(MainActivity.LOG_TAG, "audioRecord.startRecording()");
            audioRecord.startRecording();

            /* audio capture loop */
            mainActivity.audioStartTimeNano = System.nanoTime();

            while (mainActivity.runAudioThread) {
                // read blocks for data and returns the number of shorts read or a negative error
                // code, so errors and empty reads queue nothing.
                int bufferReadResult = audioRecord.read(audioData, 0, audioData.length);
                if (bufferReadResult > 0) {
                    // Queue the recorded audio to be muxed with the video frames
                    ShortBuffer audioBuffer = ShortBuffer.allocate(bufferReadResult);
                    // With audio disabled the buffer is still queued, left zero-filled, with the
                    // same length as the read, so the queue carries silence.
                    if(mainActivity.currentProfile.audio_enabled) {
                        audioBuffer.put(audioData, 0, bufferReadResult);
                        ((Buffer) audioBuffer).rewind();
                    }
                    mainActivity.audioStream.offer(audioBuffer);
                }
            }
            Log.v(MainActivity.LOG_TAG, "AudioThread Finished");
        } finally {
            // If stop throws, the exception is swallowed and release and the flag reset are
            // skipped.
            try{
                audioRecord.stop();
                audioRecord.release();
                Log.v(MainActivity.LOG_TAG, "audioRecord released");
                mainActivity.runAudioThread = true;
            }catch (Exception ignored){}
        }
    }
}
