/*
 * Records frames to a video file through one shared session held in static fields. init sizes the
 * work buffers, prepares the ImageTool conversion and starts a VideoEncoder3 that saves to the
 * given path. writeframe copies each raw frame, rotates it when ORIENTATION is vertical, stamps
 * text, converts it to the encoder's input layout and feeds it. writetrailer stops the encoder and
 * drops the buffers. Because all three share this static state, calls must run init first, then
 * writeframe any number of times, then writetrailer.
 */
package com.ixvivio.smartcontroller.Entity;

import android.media.MediaCodecInfo;

import com.ixvivio.smartcontroller.codec.coder.VideoEncoder3;
import com.ixvivio.smartcontroller.utils.LogUtil;
import com.ixvivio.smartcontroller.utils.Utils;

public class MP4Writer4 {
	
	static VideoEncoder3 avcEncoder = null;
	/**
	 * One 8-bit 4:2:0 frame of width*height*3/2 bytes; for example, 640x480 gives 460800 bytes.
	 */
	static byte[] output = null;
    static byte[] tmpBuffer = null;
    static byte[] tmpBuffer2 = null;
    static int size = 0;
    /**
     * Bytes per input pixel, taken from init's bits argument and passed to every ImageTool call.
     */
    static int type = 1;

    public static int ORIENTATION_HORIZONTAL = 0;
    public static int ORIENTATION_VERTICAL = 1;
    public static int ORIENTATION = ORIENTATION_HORIZONTAL;

	public static int mp4Orientation = ORIENTATION_HORIZONTAL;
	
	public static boolean init(String path, int width, int height, int bits, int orientation) {
		boolean ret = true;
		mp4Orientation = orientation;
		
		int colorFormat;
    	colorFormat = Utils.checkColorFormat("video/avc");
		int uv = 0;
		// uv is 1 only when the codec reports planar YUV420, and it is handed to tonv12init.
		if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
			uv = 1;
        }
		
		size = width * height * 3 / 2;
		output = new byte[size];
		
		type = bits;
    	
    	// tmpBuffer holds one input frame of width*height*bits bytes; tmpBuffer2 is allocated only
    	// when ORIENTATION is vertical at init time, the only case where rotate90 writes into it.
    	tmpBuffer = new byte[width * height * bits];
		if (ORIENTATION == ORIENTATION_VERTICAL)
			tmpBuffer2 = new byte[width * height * bits];
    	// A failed conversion setup is only logged; init goes on and can still return true.
    	if (!ImageTool.tonv12init(width, height, 8, bits, uv))
    		LogUtil.d("fasle");
    	
    	try {
	        avcEncoder = new VideoEncoder3();
	        
	        // The bit rate scales with pixel count at 9.6 per pixel, so 1280x720 gives 8847360.
	        avcEncoder.setRate((int)(width * height * 9.6));
        	avcEncoder.setFrameRate(30);
	        
	        avcEncoder.setSavePath(path);
    		if (orientation == ORIENTATION_VERTICAL)
    			avcEncoder.setRotate(90);
	        // prepare gets the same colorFormat that chose uv, so the encoder and the conversion
	        // use one layout.
	        avcEncoder.prepare(width, height, colorFormat);
            avcEncoder.start();
		} catch (Exception e) {
			LogUtil.e("MediaCodec err");
			e.printStackTrace();
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * Returns false without encoding when tmpBuffer is null, which is the case before init and
	 * after writetrailer; otherwise it returns feedData's result, and data must not be longer than
	 * tmpBuffer.
	 */
	public static boolean writeframe(byte[] data) {		
		boolean ret = false;
		if (tmpBuffer != null) {

	    	System.arraycopy(data, 0, tmpBuffer, 0, data.length);
	    	if (ORIENTATION == ORIENTATION_VERTICAL) {
	    		ImageTool.rotate90(tmpBuffer, tmpBuffer2, type);
				ImageTool.addText(tmpBuffer2, 8, type);
	    		ImageTool.tonv12(tmpBuffer2, output, 8, type);
			} else {
				// Without rotation here, mp4Orientation only chooses between the 90-degree text
				// stamp and the plain one.
				if (mp4Orientation == ORIENTATION_VERTICAL)
					ImageTool.addText90(tmpBuffer, 8, type);
				else
					ImageTool.addText(tmpBuffer, 8, type);
				ImageTool.tonv12(tmpBuffer, output, 8, type);
			}
	    	ret = avcEncoder.feedData(output);
		}
		
		return ret;
	}

	/**
	 * Needs a prior init because avcEncoder is used directly; nulling tmpBuffer afterwards makes
	 * later writeframe calls return false.
	 */
	public static void writetrailer() {
		avcEncoder.stop();
		
		tmpBuffer = null;
		tmpBuffer2 = null;
		output = null;
	}
	
}
