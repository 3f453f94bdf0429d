/*
 * Stand-in for the old JavaCV FFmpeg recorder (com.googlecode.javacv), which no registry serves.
 * It keeps the old calls and hands each on to org.bytedeco.javacv.FFmpegFrameRecorder, which
 * encodes and sends for real.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import java.nio.ShortBuffer;

import org.bytedeco.ffmpeg.global.avcodec;
import org.bytedeco.ffmpeg.global.avutil;
import org.bytedeco.javacv.Frame;

public class FFmpegFrameRecorder extends FrameRecorder {
    /** H.264 in the old library's codec numbering; FFmpeg 8 numbers it differently. */
    private static final int OLD_CODEC_ID_H264 = 28;

    private final org.bytedeco.javacv.FFmpegFrameRecorder recorder;

    public FFmpegFrameRecorder(String filename, int imageWidth, int imageHeight, int audioChannels) {
        recorder = new org.bytedeco.javacv.FFmpegFrameRecorder(filename, imageWidth, imageHeight, audioChannels);
    }

    public void setFormat(String format) {
        recorder.setFormat(format);
    }

    public void setVideoCodec(int videoCodec) {
        // Only the old H.264 number is translated; any other codec number reaches the newer
        // library unchanged and is read in its numbering, whereas the old library read every codec
        // number in its own.
        recorder.setVideoCodec(videoCodec == OLD_CODEC_ID_H264 ? avcodec.AV_CODEC_ID_H264 : videoCodec);
    }

    public void setAudioCodec(int audioCodec) {
        recorder.setAudioCodec(audioCodec);
    }

    public void setPixelFormat(int pixelFormat) {
        recorder.setPixelFormat(pixelFormat);
    }

    public void setVideoOption(String key, String value) {
        recorder.setVideoOption(key, value);
    }

    public void setVideoQuality(double videoQuality) {
        recorder.setVideoQuality(videoQuality);
    }

    public void setFrameRate(double frameRate) {
        recorder.setFrameRate(frameRate);
    }

    public void setAudioChannels(int audioChannels) {
        recorder.setAudioChannels(audioChannels);
    }

    public void setAudioQuality(double audioQuality) {
        recorder.setAudioQuality(audioQuality);
    }

    public void setSampleRate(int sampleRate) {
        recorder.setSampleRate(sampleRate);
    }

    public void setTimestamp(long timestamp) {
        recorder.setTimestamp(timestamp);
    }

    public void start() throws Exception {
        try {
            recorder.start();
        } catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public void stop() throws Exception {
        try {
            recorder.stop();
        } catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    public void release() throws Exception {
        try {
            recorder.release();
        } catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    /** Records one NV21 frame of the recorder's size. */
    public boolean record(IplImage image) throws Exception {
        try {
            // The bytes are always sent as NV21 with two channels and a row step of the width,
            // whatever the image holds; JavaCV instead picks the pixel format from the image's
            // channels.
            recorder.recordImage(image.width, image.height, Frame.DEPTH_UBYTE, 2, image.width,
                    avutil.AV_PIX_FMT_NV21, image.getByteBuffer());
            return true;
        } catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
            throw new Exception(e.getMessage(), e);
        }
    }

    /** Records mono 16-bit samples. */
    public boolean record(ShortBuffer samples) throws Exception {
        try {
            return recorder.recordSamples(samples);
        } catch (org.bytedeco.javacv.FrameRecorder.Exception e) {
            throw new Exception(e.getMessage(), e);
        }
    }
}
