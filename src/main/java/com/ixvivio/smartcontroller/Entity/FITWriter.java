/*
 * Static native bridge to the fitwriter library, loaded when the class initializes. Callers pass
 * init the path, image width, height, depth, Bayer type and header text fields, then send frame
 * bytes to writeframe and call writetrailer.
 */
package com.ixvivio.smartcontroller.Entity;

public class FITWriter {
    static {
        System.loadLibrary("fitwriter");
    }
    public static native void init(String filepath,
                                   int imgWidth, int imgHeight, int imgDepth, int imgBayer,
                                   String object, String telescop, String instrument,
                                   String observer, String notes);
    public static native  void writeframe(byte[] bytes);
    public static native  void writetrailer();
}
