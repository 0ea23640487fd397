/*
 * Static bindings to native init, frame and trailer functions in the serwriter library, which is
 * loaded when the class initializes.
 */
package com.ixvivio.smartcontroller.Entity;

public class SERWriter {

    static {
        System.loadLibrary("serwriter");
    }

    public static native void init(String dir, int width, int height, int bpp, int colorType);
    
    public static native void writeframe(byte[] data);
    
    public static native void writetrailer();
    
}
