/*
 * Static native bridge to the flvwriter library, loaded when the class initializes; it takes video
 * frames, separate audio buffers with their length, and a trailer call.
 */
package com.ixvivio.smartcontroller.Entity;

public class FLVWriter {
    static {
        System.loadLibrary("flvwriter");
    }
    public static native void init(String filename, int imgWidth, int imgHeight, int imgType);
    public static native  void writeframe(byte[] bytes);
    public static native  void setAudioFrame(byte[] audioFrame,int length);
    public static native  void writetrailer();
}
