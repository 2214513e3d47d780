package com.belledex.mobile_auto_wirelles.flutter;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Byte helpers of the Android Auto framing. Java buffers are big-endian, the protocol's order, so
 * the identity conversions return their value unchanged.
 */
public class ByteBufferUtils {
    public static byte[] readBytes(ByteBuffer buffer, int offset, int length) {
        return Arrays.copyOfRange(buffer.array(), offset, offset + length);
    }

    public static short identityShort(short value) {
        return value;
    }

    public static int identityInt(int value) {
        return value;
    }

    /** The buffer itself when it holds capacity bytes, else a larger copy of it. */
    public static ByteBuffer ensureCapacity(ByteBuffer buffer, int capacity) {
        if (buffer.capacity() >= capacity) return buffer;
        ByteBuffer larger = ByteBuffer.allocate(capacity);
        larger.put(buffer.array(), 0, buffer.position());
        return larger;
    }

    /** A new buffer, at position 0, with the length bytes that start at offset. */
    public static ByteBuffer copyRange(ByteBuffer buffer, int offset, int length) {
        return ByteBuffer.wrap(readBytes(buffer, offset, length));
    }
}
