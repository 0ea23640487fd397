/*
 * Static native bridge to the aviwriter library, loaded when the class initializes, taking init,
 * frame and trailer calls.
 */
package com.ixvivio.smartcontroller.Entity;

public class AVIWriter {
    static {
        System.loadLibrary("aviwriter");
    }
    public static native void init(String filename, int imgWidth, int imgHeight, int imgType);
    public static native  void writeframe(byte[] bytes);
    public static native  void writetrailer();
}
