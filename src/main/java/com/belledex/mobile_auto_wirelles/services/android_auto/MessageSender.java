/*
 * Frames outgoing messages and writes them through the Transport it is given. Nothing is sent
 * until setState moves it into a starting or started state.
 */
package com.belledex.mobile_auto_wirelles.services.android_auto;

import com.belledex.mobile_auto_wirelles.connection2.Logger;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.ConnectionState;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.FrameFlag;

import java.nio.ByteBuffer;

/**
 * Writes each message as one plain frame: channel, flags (first and last frame), 16-bit length of
 * what follows, 16-bit message type, payload.
 */
public class MessageSender {
    private static final String TAG = "AATransportSender";
    private final Transport transport;
    private final Logger logger;
    /**
     * In the initial state every sendMessage call is refused, until setState is called.
     */
    private ConnectionState state = ConnectionState.hu_STATE_INITIAL;

    public MessageSender(Transport transport, Logger logger) {
        this.transport = transport;
        this.logger = logger;
    }

    public boolean sendMessage(int chan, int flags, short msgType, byte[] payload, int timeout) {
        if (state != ConnectionState.hu_STATE_STARTIN && state != ConnectionState.hu_STATE_STARTED) {
            logger.error(TAG, "CHECK: iaap_state: " + state);
            return false;
        }
        // The 6 header bytes are the channel (1), flags (1), length (2) and message type (2).
        ByteBuffer frame = ByteBuffer.allocate(6 + payload.length);
        frame.put((byte) chan);
        // Caller flags are kept and the first and last bits are added; for example, a flags value
        // of 4 becomes 7.
        frame.put((byte) (flags | FrameFlag.HU_FRAME_FIRST_FRAME.getValue() | FrameFlag.HU_FRAME_LAST_FRAME.getValue()));
        // The length counts the type field plus the payload; a 10-byte payload gives 12, in a
        // 16-byte frame.
        frame.putShort((short) (2 + payload.length));
        frame.putShort(msgType);
        frame.put(payload);
        // The send succeeds only when the transport reports the whole frame as written; a short
        // write or -1 returns false.
        return transport.write(frame.array(), frame.capacity(), timeout) == frame.capacity();
    }

    public void setState(ConnectionState state) {
        this.state = state;
    }
}
