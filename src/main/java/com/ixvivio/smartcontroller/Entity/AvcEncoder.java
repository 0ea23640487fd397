/*
 * Sets up a MediaCodec H.264 encoder in the constructor. encode is called once per frame, and
 * close ends the codec, after which encode can no longer be used. Presentation times come from a
 * frame counter and the configured rate, not from capture time.
 */
package com.ixvivio.smartcontroller.Entity;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Synchronous H.264 encoder: each encode call queues one NV12 frame and copies out whatever
 * encoded data the codec has ready.
 */
public class AvcEncoder {
    private MediaCodec mediaCodec;
    /**
     * Counts the frames queued so far. It is used only to derive presentation times.
     */
    private long frameIndex;
    private int frameRate;

    public AvcEncoder(String path, int width, int height, int frameRate, int bitRate) throws IOException {
        this.frameRate = frameRate;
        MediaFormat format = MediaFormat.createVideoFormat("video/avc", width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Asks for a key frame every second of stream time.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        // Input must be semi-planar YUV 4:2:0, which is width * height * 3 / 2 bytes per frame.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        mediaCodec = MediaCodec.createEncoderByType("video/avc");
        mediaCodec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        mediaCodec.start();
    }

    /**
     * Returns the number of encoded bytes written to output at outOffset.
     */
    public int encode(byte[] input, int inOffset, int inLength, byte[] output, int outOffset) {
        // A timeout of -1 waits with no limit, so encode blocks until the codec has a free input
        // buffer.
        int inIndex = mediaCodec.dequeueInputBuffer(-1);
        if (inIndex >= 0) {
            ByteBuffer inputBuffer = mediaCodec.getInputBuffer(inIndex);
            inputBuffer.clear();
            inputBuffer.put(input, inOffset, inLength);
            // Times are in microseconds. At 25 fps, frame 3 gets 3 * 1000000 / 25 = 120000. The
            // long literal keeps the product from overflowing. A frameRate of 0 throws
            // ArithmeticException here.
            mediaCodec.queueInputBuffer(inIndex, 0, inLength, frameIndex++ * 1000000L / frameRate, 0);
        }
        int length = 0;
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // A timeout of 0 does not wait, so output for this frame may come out in a later call.
        // Negative codes such as try-again end the loop.
        int outIndex = mediaCodec.dequeueOutputBuffer(info, 0);
        while (outIndex >= 0) {
            ByteBuffer outputBuffer = mediaCodec.getOutputBuffer(outIndex);
            // Copies are clamped to the space left. With 1000 bytes of output, outOffset 0, length
            // 900 and info.size 300, only 100 bytes are copied and the rest of that buffer is
            // dropped.
            int size = Math.min(info.size, output.length - outOffset - length);
            outputBuffer.position(info.offset);
            outputBuffer.get(output, outOffset + length, size);
            length += size;
            // Hands the buffer back to the codec so it can be filled again.
            mediaCodec.releaseOutputBuffer(outIndex, false);
            outIndex = mediaCodec.dequeueOutputBuffer(info, 0);
        }
        return length;
    }

    public void close() {
        mediaCodec.stop();
        mediaCodec.release();
    }
}
