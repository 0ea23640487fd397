/*
 * Converts 8-bit single-channel frames to NV12, passes them through an AvcEncoder and writes the
 * result through MP4Wrapper. init sizes a shared NV12 buffer and sets up the native converter, the
 * encoder and the wrapper. writeframe converts a frame, encodes it and hands the encoded length to
 * the wrapper, and writetrailer closes the wrapper, the encoder and the stream. All state is
 * static, so only one recording can be open at a time, and init must run before the other calls.
 */
package com.ixvivio.smartcontroller.Entity;

import com.ixvivio.smartcontroller.utils.LogUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MP4Writer2 {
    static FileOutputStream fos = null;
    static AvcEncoder avcEncoder = null;
    static byte[] output = null;
    static int size = 0;
    public static void init(String filepath, int srcWidth, int srcHeight, int imgType) throws IOException {
        // NV12 uses 12 bits per pixel, so a 640x480 frame needs 640*480*12/8 = 460800 bytes.
        size = srcWidth * srcHeight * 12 / 8;
        output = new byte[size];
        boolean ret2 = ImageTool.tonv12init(srcWidth,srcHeight,8,1,0);
        // A failed converter setup is only logged, and init carries on.
        if (!ret2){
            LogUtil.d("fasle");
        }
        // Passes 25 and width*height*12*25 to the encoder, which is 92160000 at 640x480.
        avcEncoder = new AvcEncoder(filepath,srcWidth,srcHeight,25,srcWidth * srcHeight * 12* 25);
        MP4Wrapper.init(filepath,srcWidth,srcHeight,0);
        File file = new File("/sdcard/DCIM/capture.h264");
        try {
            fos = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }
    public static void writeframe(byte[] bytes){
        ImageTool.tonv12(bytes,output, 8,1);
        // The same buffer is passed as both source and destination; len is the byte count that
        // MP4Wrapper then writes.
        int len = avcEncoder.encode(output, 0,size, output,0);
        MP4Wrapper.writeframe(output,len);
        LogUtil.d(""+len + "..." + size);
    }
    public static void writetrailer(){
        MP4Wrapper.writetrailer();
        avcEncoder.close();
        try {
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
