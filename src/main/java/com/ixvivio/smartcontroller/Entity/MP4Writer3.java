/*
 * Records frames to a file through VideoEncoder3. init sets up the native NV12 converter and
 * configures and starts the encoder; writeframe converts each frame into a shared NV12 buffer and
 * feeds it in; writetrailer stops the encoder. All state is static and shared, so init must
 * succeed before writeframe is called, and only one recording can run at a time.
 */
package com.ixvivio.smartcontroller.Entity;

import android.media.MediaCodecInfo;

import com.ixvivio.smartcontroller.codec.coder.VideoEncoder3;
import com.ixvivio.smartcontroller.utils.LogUtil;

public class MP4Writer3 {
    static VideoEncoder3 avcEncoder = null;
    static byte[] output = null;
    static int size = 0;
    static int channels = 0;
    /**
     * Returns false only when encoder setup throws; a failed converter setup is logged but init
     * still returns true.
     */
    public static boolean init(String filepath, int srcWidth, int srcHeight, int channel){
        size = srcWidth * srcHeight * 12 / 8;
        output = new byte[size];
        channels = channel;
        boolean ret2 = ImageTool.tonv12init(srcWidth,srcHeight,8,channels,0);
        if (!ret2){
            LogUtil.d("fasle");
        }
        try {
            avcEncoder = new VideoEncoder3();

            // Computed in long so the product does not overflow int, then cut to 80%: at 640x480,
            // 307200*12*25 = 92160000, and times 80/100 gives 73728000.
            int bitRate = (int) (srcWidth * srcHeight * 12L * 25 * 80 / 100);

            avcEncoder.setRate(bitRate);
            avcEncoder.setFrameRate(25);
            avcEncoder.setSavePath(filepath);
            // COLOR_FormatYUV420SemiPlanar is the NV12 layout, which matches the buffer that
            // tonv12 fills.
            avcEncoder.prepare(srcWidth,srcHeight, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            avcEncoder.start();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }
    public static void writeframe(byte[] bytes){
        // The same output buffer is reused for every frame, so feedData must take the data before
        // the next call overwrites it.
        ImageTool.tonv12(bytes,output, 8,channels);
        avcEncoder.feedData(output);
    }
    public static void writetrailer(){
        avcEncoder.stop();
    }
}
