/*
 * Static native bridge to mp4wrapper; unlike MP4Writer, its writeframe takes an explicit byte
 * count, which MP4Writer2 uses for encoded output.
 */
package com.ixvivio.smartcontroller.Entity;

public class MP4Wrapper {
    static {
        System.loadLibrary("mp4wrapper");
    }
    public static native void init(String filepath, int width, int height, int mp4Orientation);
    public static native void writeframe(byte[] data, int length);
    public static native void writetrailer();
}
