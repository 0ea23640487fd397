/*
 * Single-slot frame store shared by one writer and two readers. put overwrites the slot and raises
 * a new-frame flag for each reader. get and getRaw always copy the current contents, and each
 * returns true only the first time it sees a given frame. Every method locks the instance.
 */
package com.ixvivio.smartcontroller.Entity;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class RingBuffer {
    private byte[] buffer;
    private boolean haveNewFrame, haveNewFrameForRaw;

    public RingBuffer(int dataSize) {
        buffer = new byte[dataSize];
    }

    /**
     * Reads from position 0, so data must hold at least the buffer's length from there.
     */
    public synchronized void put(ByteBuffer data) {
        ((Buffer) data).rewind();
        data.get(buffer);

        haveNewFrame = true;
        haveNewFrameForRaw = true;
    }

    public synchronized boolean get(byte data[]) {
        boolean ret = false;

        // Copies data.length bytes, so data must not be longer than the buffer.
        System.arraycopy(buffer, 0, data, 0, data.length);
        if (haveNewFrame) {
            ret = true;
            haveNewFrame = false;
        }

        return ret;
    }

    public synchronized boolean getRaw(byte[] data) {
        boolean ret = false;

        System.arraycopy(buffer, 0, data, 0, data.length);
        if (haveNewFrameForRaw) {
            ret = true;
            haveNewFrameForRaw = false;
        }

        return ret;
    }
}
