/*
 * Static native bridge to the mp4writer library, loaded when the class initializes, with init,
 * raw-frame, trailer and a no-argument test call.
 */
package com.ixvivio.smartcontroller.Entity;

public class MP4Writer {
    static {
        System.loadLibrary("mp4writer");
    }
    public static native void test();
    public static native void init(String filepath, int width, int height, int mp4Orientation);
    public static native void writeframe(byte[] data);
    public static native void writetrailer();
}
