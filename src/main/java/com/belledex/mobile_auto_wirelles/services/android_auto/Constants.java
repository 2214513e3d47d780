package com.belledex.mobile_auto_wirelles.services.android_auto;

public class Constants {
    /** Socket buffers and relay chunks of the Android Auto proxy. */
    public static final int BUFFER_SIZE = 65536;
    /** Chunk that the speed test server writes over and over. */
    public static final int TEST_BUFFER_SIZE = 16384;
}
