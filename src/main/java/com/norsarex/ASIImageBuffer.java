/*
 * Wraps a ByteBuffer of a given capacity, and the private constructor makes allocate the only way
 * to build one.
 */
package com.norsarex;

import java.nio.ByteBuffer;

public class ASIImageBuffer {
    private ByteBuffer mByteBuffer;

    private ASIImageBuffer(ByteBuffer buffer) {
        this.mByteBuffer = buffer;
    }

    public static ASIImageBuffer allocate(int capacity) {
        // A direct buffer lives outside the Java heap, which lets native code reach its memory.
        return new ASIImageBuffer(ByteBuffer.allocateDirect(capacity));
    }

    public ByteBuffer getmByteBuffer() {
        return mByteBuffer;
    }
}
