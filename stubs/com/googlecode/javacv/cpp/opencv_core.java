/*
 * Stand-in for the old JavaCV OpenCV image type (com.googlecode.javacv.cpp), which no registry
 * serves: an image is a plain byte buffer of width x height x channels.
 */
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;

public class opencv_core {
    public static final int IPL_DEPTH_8U = 8;

    public static class IplImage {
        public final int width;
        public final int height;
        private final ByteBuffer buffer;

        private IplImage(int width, int height, int channels) {
            this.width = width;
            this.height = height;
            this.buffer = ByteBuffer.allocateDirect(width * height * channels);
        }

        /** Only 8-bit depth is kept; it is the one the app asks for. */
        public static IplImage create(int width, int height, int depth, int channels) {
            // depth is ignored, so every image gets one byte per channel, unlike OpenCV, which
            // sizes images by depth.
            return new IplImage(width, height, channels);
        }

        /** A fresh view of the image's bytes, positioned at the start. */
        public ByteBuffer getByteBuffer() {
            return buffer.duplicate();
        }
    }
}
