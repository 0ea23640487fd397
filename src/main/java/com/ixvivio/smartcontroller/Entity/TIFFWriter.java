/*
 * Static binding to the native createTIFF call in the tiffwriter library, loaded when the class
 * initializes.
 */
package com.ixvivio.smartcontroller.Entity;

public class TIFFWriter {

    static {
        System.loadLibrary("tiffwriter");
    }

    public static native void createTIFF(String dir, int width, int height, int bpp, int colorType, byte[] data);
}
