/*
 * Stand-in for the old JavaCV recorder's base class (com.googlecode.javacv), which no registry
 * serves: only the exception type that the app catches.
 */
package com.googlecode.javacv;

public abstract class FrameRecorder {
    public static class Exception extends java.lang.Exception {
        /**
         * Only the message-and-cause constructor exists; JavaCV's exception also takes a message
         * alone.
         */
        public Exception(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
