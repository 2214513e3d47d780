/*
 * Loads the native headunitssl library when the class is first used and wraps its SSL calls for
 * Java ByteBuffers. As AaManager and AaReceiver use it, bytes from readBioMessage are sent as
 * handshake messages, received bytes go into writeBioMessage, and readSslMessage returns the
 * plaintext of encrypted frame bodies.
 */
package com.belledex.mobile_auto_wirelles.services.android_auto;

import static com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.BUFFER_SIZE;

import java.nio.ByteBuffer;

public class HeadUnitSSL {
    static {
        System.loadLibrary("headunitssl");
    }

    private native boolean nativeFinishHandleSSLHandShake();

    private native int nativeDoSSLHandshake();

    private native int nativeIsContinueSSLHandShakeByResultCode(int resultCode);

    private native boolean nativeInitSslBeginHandshake();

    private native boolean nativeIsErrorSSLHandShakeByResultCode(int resultCode);

    private native byte[] nativeReadBioMessage(int length);

    private native byte[] nativeReadSSLMessage(int length);

    private native int nativeWriteBioMessage(byte[] data, int length);

    /**
     * A null from the native side becomes -1. Otherwise the bytes are put at offset, which moves
     * the buffer's position, and their count is returned.
     */
    public int readBioMessage(ByteBuffer byteBuffer, int offset, int length) {
        byte[] message = nativeReadBioMessage(length);
        if (message == null) {
            return -1;
        }
        byteBuffer.position(offset);
        byteBuffer.put(message);
        return message.length;
    }

    /**
     * Copies length bytes from offset into a BUFFER_SIZE array, so length must not exceed
     * BUFFER_SIZE or the bytes remaining after offset, or get throws.
     */
    public int writeBioMessage(ByteBuffer byteBuffer, int offset, int length) {
        byte[] data = new byte[BUFFER_SIZE];
        byteBuffer.position(offset);
        byteBuffer.get(data, 0, length);
        return nativeWriteBioMessage(data, length);
    }

    public native void printSslError(int resultCode);

    public native void printSslInfo();

    public int doSSLHandshake() {
        return nativeDoSSLHandshake();
    }

    public boolean finishHandshake() {
        return nativeFinishHandleSSLHandShake();
    }

    public boolean initSslBeginHandshake() {
        return nativeInitSslBeginHandshake();
    }

    /**
     * The native call returns an int, and only the value 1 means the handshake needs another
     * round.
     */
    public boolean isContinueHandshake(int resultCode) {
        return nativeIsContinueSSLHandShakeByResultCode(resultCode) == 1;
    }

    public boolean isErrorHandshake(int resultCode) {
        return nativeIsErrorSSLHandShakeByResultCode(resultCode);
    }

    public int readSslMessage(ByteBuffer byteBuffer, int offset, int length) {
        byte[] message = nativeReadSSLMessage(length);
        if (message == null) {
            return -1;
        }
        byteBuffer.position(offset);
        byteBuffer.put(message);
        return message.length;
    }
}
