/*
 * Allocates direct float and short buffers in native order, and refills a short buffer from an
 * array so that GL can read it from position 0.
 */
package com.galvevo.utils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Direct buffers in native byte order: GL reads them, and the native "particle" library writes
 * into them through JNI.
 */
public class BufferUtils {

    public static FloatBuffer newFloatBuffer(int numFloats) {
        // Four bytes per float; the new buffer is zeroed and sits at position 0.
        return ByteBuffer.allocateDirect(numFloats * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public static ShortBuffer newShortBuffer(int numShorts) {
        return ByteBuffer.allocateDirect(numShorts * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
    }

    /**
     * Copies numElements shorts from src, starting at offset, to the start of dst and leaves dst
     * positioned at 0 for GL.
     */
    public static void copy(short[] src, int offset, ShortBuffer dst, int numElements) {
        // clear makes the whole capacity writable again; numElements beyond the capacity throw
        // BufferOverflowException, and the limit stays at capacity after the put.
        dst.clear();
        dst.put(src, offset, numElements);
        dst.position(0);
    }
}
