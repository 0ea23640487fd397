/*
 * Static native bridge to image-processing code in the imagetool library, loaded after OpenCV's
 * Java library. It stamps text, keeps a gamma value that CameraSettings reads back, and resizes,
 * debayers, rotates and saves images. It also converts frames to NV12: the conversion is set up
 * once with tonv12init and then run on each frame with tonv12, as MP4Writer2 and MP4Writer3 do.
 */
package com.ixvivio.smartcontroller.Entity;

public class ImageTool {
    static {
        System.loadLibrary("opencv_java3");
        System.loadLibrary("imagetool");
    }

    public static native void addText(byte[] bytes, int srcWidth, int srcHeight);
    public static native void addText90(byte[] bytes, int srcWidth, int srcHeight);
    public static native void setGamma(int gamma);
    public static native int getGamma();
    public static native byte[] resize(byte[] input, int inWidth, int inHeight, int outWidth, int outHeight, int colorBit, int channel);
    public static native void debayer(byte[] input, byte[] output,byte[] temp,int width,int height, int type, int channels, int flag);
    public static native void rotate90(byte[] srcBytes, byte[] dstBytes, int bmpBits);
    public static native int saveImage(byte[] dstBytes,String path,int srcWidth, int srcHeight,int depth,int type);
    public static native boolean tonv12init(int imgWidth, int imgHeight, int imgDepth, int channels, int rotate);
    public static native void tonv12(byte[] src,byte[] dst, int bpp, int channels);
    public static native void tonv12release();
}
