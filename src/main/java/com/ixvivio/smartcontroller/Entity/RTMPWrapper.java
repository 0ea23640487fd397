/*
 * Static bridge to the native rtmpwrapper library, which is loaded when the class is first
 * initialized; all three methods run in native code.
 */
package com.ixvivio.smartcontroller.Entity;

public class RTMPWrapper {
    static {
        System.loadLibrary("rtmpwrapper");
    }

    public static native void init(String url, int width, int height, int bits, int fps);
    public static native void writeframe(byte[] data, int width, long timestamp, int bits);
    public static native void writetrailer();
}
