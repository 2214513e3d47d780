package com.belledex.mobile_auto_wirelles.services.android_auto;

import java.nio.ByteBuffer;

/**
 * The link to the phone side, handed in by the caller.
 */
public interface Transport {
    /** Reads up to length bytes into the buffer's array at offset; the count, or -1 at the end. */
    int read(ByteBuffer buffer, int offset, int length);

    /** Writes length bytes of data; the count written, or -1 on error. */
    int write(byte[] data, int length, int timeout);

    boolean stop();
}
