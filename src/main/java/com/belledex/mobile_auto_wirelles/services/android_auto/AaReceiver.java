/*
 * Reads one protocol message per call from the transport. It reads each 4-byte frame header, pulls
 * in the rest of the frame, and joins frames from the first-frame flag to the last-frame flag into
 * one buffer. When the encrypted flag is set, each frame body is decrypted through HeadUnitSSL on
 * the way in. processMessage then splits off the 2-byte message type and, based on connection
 * state, channel and type, either wraps the bytes in a Message or returns null. The state is set
 * from outside, and reads happen only in STARTIN or STARTED.
 */
package com.belledex.mobile_auto_wirelles.services.android_auto;

import static com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.BUFFER_SIZE;
import static com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.MAX_FRAME_SIZE;
import static com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.FrameFlag.HU_FRAME_ENCRYPTED;
import static com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.FrameFlag.HU_FRAME_FIRST_FRAME;
import static com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.FrameFlag.HU_FRAME_LAST_FRAME;

import com.belledex.mobile_auto_wirelles.connection2.Logger;
import com.belledex.mobile_auto_wirelles.flutter.ByteBufferUtils;
import com.belledex.mobile_auto_wirelles.flutter.SystemUtils;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.AvMessageType;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.BluetoothMessageType;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.ChannelId;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.ConnectionState;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.ControlMessageType;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.MediaMessageType;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.NavigationMessageType;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.NotificationMessageType;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.PhoneStatusMessageType;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.SensorMessageType;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.TouchMessageType;
import java.nio.ByteBuffer;

public class AaReceiver {
    private static final String TAG = "AATransportReceiver";
    /**
     * The fewest bytes a header read must return; anything shorter aborts the message.
     */
    private static final int MESSAGE_HEADER_SIZE = 4;
    private static final int MESSAGE_PACKET_HEADER_SIZE = 4;
    /**
     * The plain 4-byte frame header followed by the 4-byte total message length that a first frame
     * of a multi-frame message carries.
     */
    private static final int MESSAGE_FIRST_PACKET_HEADER_SIZE = 8;
    /**
     * The message type field at the start of every assembled message; the payload begins after it.
     */
    private static final int BASIC_MESSAGE_HEADER_SIZE = 2;

    private Logger logger;
    private Transport transport;
    /**
     * Starts at INITIAL, so receive returns null until setState moves it to STARTIN or STARTED.
     */
    private ConnectionState state = ConnectionState.hu_STATE_INITIAL;
    /**
     * Holds one raw frame (header plus body) from offset 0. It is reused for every frame, so its
     * contents are overwritten on each read.
     */
    ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
    /**
     * AaSession hands this same engine to the manager as well, so the handshake and the frame
     * decryption work on one native SSL state.
     */
    private HeadUnitSSL ssl;
    /**
     * Keeps the message type and the payload that follows the 2-byte type field; the private
     * constructor means only AaReceiver creates these.
     */
    public static class Message {
        private short msgType;
        private byte[] payload;

        private Message(int chan, int flags, short length, short msgType, byte[] buff, byte[] messageBuffer) {
            this.msgType = msgType;
            this.payload = messageBuffer;

        }

        public byte[] getPayload() {
            return payload;
        }

        public short getMsgType() {
            return msgType;
        }
    }

    public AaReceiver(Logger logger, MessageSender sender, Transport transport, HeadUnitSSL ssl) {
        this.logger = logger;
        this.transport = transport;
        this.ssl = ssl;


    }


    /**
     * Returns one complete message, or null on any failure; a message left partly assembled is
     * discarded, never returned.
     */
    private Message readMessage(int timeout) {
        // A zero-capacity placeholder, replaced once the first frame reveals the size.
        ByteBuffer assembledBuffer = ByteBuffer.allocate(0);

        int offset;
        boolean hasAssembledMessage = false;
        boolean hasFrame = false;
        int chan = -1;
        short msgType;
        byte flags = -1;
        short length = -1;


        logger.debug(TAG, "hu_aap_recv_process");

        if (getState() != ConnectionState.hu_STATE_STARTED && getState() != ConnectionState.hu_STATE_STARTIN) {
            logger.error(TAG, "CHECK: iaap_state: " + getState());

            return null;
        }
        assembledBuffer.clear();
        assembledBuffer.rewind();

        while (!hasAssembledMessage) {
            buffer.rewind();
            // Reads the 4-byte frame header: byte 0 is the channel, byte 1 the flags and bytes 2
            // to 3 the body length.
            int dataLength = readTransport(buffer, 0, 4, timeout);
            // Zero bytes before any frame returns null without logging an error; a short header at
            // any point is logged and also returns null.
            if (dataLength == 0 && !hasFrame) return null;
            if (dataLength < MESSAGE_HEADER_SIZE) {
                logger.error(TAG, "Recv have_len: " + dataLength);

                return null;
            }
            logger.debug(TAG, "Recv while (have_len > 0):" + dataLength);

            int newChan = buffer.get(0);
            // Every frame of one message must arrive on the channel of its first frame; a frame
            // from another channel aborts the whole message.
            if (newChan != chan && chan >= 0) {
                logger.error(TAG, "Interleaved channels");
                return null;

            }
            chan = newChan;

            flags = buffer.get(1);
            // ByteBuffer reads big-endian by default. A length with its top bit set comes out
            // negative and is rejected just below.
            length = buffer.getShort(2);
            ByteBufferUtils.identityShort(length);
            logger.debug(TAG, "Frame flags " + flags + " len " + length);

            if (length < 0 || length > MAX_FRAME_SIZE) {
                logger.error(TAG, "Too big");

                return null;
            }

            int currentMessageHeaderSize = MESSAGE_PACKET_HEADER_SIZE;
            boolean firstFramePresent = (flags & HU_FRAME_FIRST_FRAME.getValue()) > 0;
            boolean lastFramePresent = (flags & HU_FRAME_LAST_FRAME.getValue()) == 0;
            // True when the first-frame bit is set and the last-frame bit is clear, meaning a
            // multi-frame message whose header also carries the total length.
            boolean isFirstFrameOnly = firstFramePresent & lastFramePresent;
            //If isFirstFrame only There is an extra four bytes written to the header, so that the offset is offset by 4 + 4 = 8 instead of 4.
            if (isFirstFrameOnly) {
                currentMessageHeaderSize = MESSAGE_FIRST_PACKET_HEADER_SIZE;
            }

            int gotBytes;
            // needBytes counts the frame bytes still missing after the header read. For a body
            // length of 100 and a 4-byte header, 100 more bytes are read at offset 4; for a
            // first-only frame with an 8-byte header, 104. Partial reads repeat until nothing is
            // missing.
            for (int needBytes = length + currentMessageHeaderSize - dataLength; needBytes > 0; needBytes -= gotBytes) {
                logger.debug(TAG, "Getting more " + needBytes);

                gotBytes = readTransport(buffer, dataLength, needBytes, timeout);

                if (gotBytes <= 0) {
                    logger.error(TAG, "Recv got_bytes: " + gotBytes);
                    return null;
                }
                dataLength += gotBytes;

            }
            // A frame is accepted only if a message is already being assembled or this frame
            // carries the first-frame flag.
            if (hasFrame || (flags & HU_FRAME_FIRST_FRAME.getValue()) != 0) {
                // The last-frame flag ends the outer loop once this frame's body has been
                // appended.
                if ((flags & HU_FRAME_LAST_FRAME.getValue()) != 0) {
                    hasAssembledMessage = true;
                }
                if (isFirstFrameOnly) {
                    // The 4-byte total length sits right after the plain header. For example, a
                    // total of 3000 with a first frame of 1000 gives a 3000-byte buffer, while a
                    // total smaller than the first frame is rejected.
                    int totalLength = buffer.getInt(MESSAGE_PACKET_HEADER_SIZE);
                    ByteBufferUtils.identityInt(totalLength);
                    logger.debug(TAG, "First only, total len %u" + totalLength);
                    if (totalLength < length) {
                        logger.error(TAG, "Invalid total len: " + totalLength + "  frame len: " + length);
                        return null;
                    }
                    assembledBuffer = ByteBuffer.allocate(totalLength);
                } else if (!hasFrame) {
                    // A message that both starts and ends in this frame gets a buffer the size of
                    // the frame body; middle and last frames reuse the buffer sized earlier.
                    assembledBuffer = ByteBuffer.allocate(length);


                }
                // The ciphertext body is written into the SSL engine and the plaintext is read
                // back at the current assembly position. The position then moves forward by the
                // bytes actually decrypted, not by the frame length.
                if (((flags) & HU_FRAME_ENCRYPTED.getValue()) > 0) {
                    offset = assembledBuffer.position();
                    assembledBuffer = ByteBufferUtils.ensureCapacity(assembledBuffer, offset + length);
                    int bytesWritten = ssl.writeBioMessage(buffer, currentMessageHeaderSize, length);
                    if (bytesWritten <= 0) {
                        logger.error(TAG, "BIO_write() bytes_written: " + bytesWritten);
                        return null;
                    }

                    if (bytesWritten != length)
                        logger.error(TAG, "BIO_write() len: " + length + "  bytes_written: " + bytesWritten + "  chan: " + chan);
                    else
                        logger.debug(TAG, "BIO_write() len: " + length + "  bytes_written: " + bytesWritten + "  chan: " + chan);

                    int bytesRead = ssl.readSslMessage(assembledBuffer, offset, length);

                    // Fails both on a read error and on a read that claims more plaintext bytes
                    // than the frame body had.
                    if (bytesRead <= 0 || bytesRead > length) {
                        logger.error(TAG, "SSL_read() bytes_read: " + bytesRead + "errno");
                        ssl.printSslError(bytesRead);
                        return null;

                    }
                    logger.debug(TAG, "SSL_read() bytes_read: " + bytesRead);

                    offset += bytesRead;
                    ByteBufferUtils.ensureCapacity(assembledBuffer, offset);
                    assembledBuffer.position(offset);
                } else {
                    // Unencrypted bodies are copied as they are, and put moves the position
                    // forward by length.
                    assembledBuffer.put(buffer.array(), currentMessageHeaderSize, length);
                }
                hasFrame = true;
                chan = newChan;
            } else {
                logger.error(TAG, "No HU_FRAME_FIRST_FRAME");
                return null;
            }


        }
        // position equals the number of message bytes assembled; fewer than 2 cannot hold a
        // message type.
        int position = assembledBuffer.position();
        if (position < 2) {
            return null;
        }
        msgType = assembledBuffer.getShort(0);
        ByteBufferUtils.identityShort(msgType);


        // flags and length passed here belong to the last frame read, not to the whole message.
        return processMessage(chan, flags, length, msgType, assembledBuffer, position);

    }

    /**
     * Returns -1 on a wrong state or a negative transport result; otherwise it returns the
     * transport's count, which may be 0.
     */
    private int readTransport(ByteBuffer buff, int offset, int length, int timeout) {
        if (getState() != ConnectionState.hu_STATE_STARTED && getState() != ConnectionState.hu_STATE_STARTIN) {

            logger.error(TAG, "CHECK: iaap_state: " + getState());
            return -1;
        }
        int result = transport.read(buff, offset, length);
        if (result < 0) {
            logger.error(TAG, "ihu_tra_recv() error so stop Transport & AAP  ret: " + result);
            return -1;
        }
        return result;


    }

    /**
     * The entry point AaSession.waitResponse uses; each call consumes one whole message.
     */
    public Message receive(int timeout) {
        return readMessage(timeout);
    }

    public ConnectionState getState() {
        return state;
    }

    /**
     * loadLength is the assembled byte count including the type field. For example, loadLength 10
     * gives an 8-byte payload copied from offset 2, while headerBuffer holds all 10 bytes.
     */
    public Message processMessage(int channel, int flags, short length, short msgType, ByteBuffer assembledBuffer, int loadLength) {

        int payloadSize = loadLength - BASIC_MESSAGE_HEADER_SIZE;
        ByteBuffer msgBuffer = ByteBufferUtils.copyRange(assembledBuffer, BASIC_MESSAGE_HEADER_SIZE, payloadSize);


        logger.debug(TAG, "iaap_msg_process msg_type: " + msgType + "  len: " + payloadSize + "  buf: " + SystemUtils.toHexString(msgBuffer.array()));

        byte[] messageBuffer = new byte[payloadSize];
        msgBuffer.rewind();
        msgBuffer.get(messageBuffer, 0, payloadSize);

        byte[] headerBuffer = new byte[loadLength];
        assembledBuffer.rewind();
        assembledBuffer.get(headerBuffer, 0, loadLength);

        // During STARTIN, only VersionResponse and SSLHandshake produce a Message, whatever the
        // channel; every other type returns null.
        if (getState() == ConnectionState.hu_STATE_STARTIN) {
            if (msgType == ControlMessageType.VersionResponse.getValue()) {
                return new Message(channel, flags, length, msgType, headerBuffer, messageBuffer);

            }
            if (msgType == ControlMessageType.SSLHandshake.getValue()) {
                return new Message(channel, flags, length, msgType, headerBuffer, messageBuffer);
            }
            logger.error(TAG, "Unknown msg_type: " + msgType);
            return null;

        }


        // Channel messages have types from 0x8000, which a signed short holds as negative values.
        if (!((msgType & 0xFFFF) < 32768)) {
            // Types from 0x8000 are matched per channel, and each channel has its own table of
            // message types.
            if (channel == ChannelId.AA_CH_SEN.getValue()) {
                if (msgType == SensorMessageType.SensorStartRequest.getValue()) {
                    throw new RuntimeException("Not yet implemented");

                } else {
                    logger.error(TAG, "Unknown msg_type: " + msgType);

                    return null;
                }

            }
            if (channel == ChannelId.AA_CH_TOU.getValue()) {
                if (msgType == TouchMessageType.BindingRequest.getValue()) {
                    throw new RuntimeException("Not yet implemented");

                } else {
                    logger.error(TAG, "Unknown msg_type: " + msgType);

                    return null;
                }

            }
            if (channel == ChannelId.AA_CH_BT.getValue()) {
                if (msgType == BluetoothMessageType.BluetoothPairingRequest.getValue()) {
                    throw new RuntimeException("Not yet implemented");

                } else if (msgType == BluetoothMessageType.BluetoothAuthData.getValue()) {
                    throw new RuntimeException("Not yet implemented");

                } else {
                    logger.error(TAG, "Unknown msg_type: " + msgType);

                    return null;
                }

            }
            if (channel == ChannelId.AA_CH_PSTAT.getValue()) {
                if (msgType == PhoneStatusMessageType.PhoneStatus.getValue()) {
                    throw new RuntimeException("Not yet implemented");

                } else {
                    logger.error(TAG, "Unknown msg_type: " + msgType);

                    return null;
                }

            }
            if (channel == ChannelId.AA_CH_NOT.getValue()) {
                if (msgType == NotificationMessageType.StartGenericNotifications.getValue()) {
                    throw new RuntimeException("Not yet implemented");

                } else if (msgType == NotificationMessageType.StopGenericNotifications.getValue()) {
                    throw new RuntimeException("Not yet implemented");

                } else if (msgType == NotificationMessageType.GenericNotificationResponse.getValue()) {
                    throw new RuntimeException("Not yet implemented");

                } else {
                    logger.error(TAG, "Unknown msg_type: " + msgType);

                    return null;
                }

            }
            // The audio, microphone and video channels share one media type table.
            if (channel == ChannelId.AA_CH_AUD.getValue() || channel == ChannelId.AA_CH_AU1.getValue() || channel == ChannelId.AA_CH_AU2.getValue()
                    || channel == ChannelId.AA_CH_VID.getValue() || channel == ChannelId.AA_CH_MIC.getValue()) {
                if (msgType == MediaMessageType.MediaSetupRequest.getValue()) {
                    throw new RuntimeException("Not yet implemented");

                } else if (msgType == MediaMessageType.MediaStartRequest.getValue()) {
                    throw new RuntimeException("Not yet implemented");

                } else if (msgType == MediaMessageType.MediaStopRequest.getValue()) {
                    throw new RuntimeException("Not yet implemented");

                } else if (msgType == MediaMessageType.MediaAck.getValue()) {
                    throw new RuntimeException("Not yet implemented");

                } else if (msgType == MediaMessageType.MicRequest.getValue()) {
                    throw new RuntimeException("Not yet implemented");

                } else if (msgType == MediaMessageType.VideoFocusRequest.getValue()) {
                    throw new RuntimeException("Not yet implemented");

                } else {
                    logger.error(TAG, "Unknown msg_type: " + msgType);

                    return null;
                }

            }
            if (channel == ChannelId.AA_CH_NAVI.getValue()) {
                logger.debug(TAG, "AA_CH_NAVI");
                logger.debug(TAG, "AA_CH_NAVI msg_type: " + msgType + "  len: " + payloadSize + "  buf: " + messageBuffer);
                if (msgType == NavigationMessageType.Status.getValue()) {
                    logger.debug(TAG, "AA_CH_NAVI: HU_NAVI_CHANNEL_MESSAGE::Status");
                    throw new RuntimeException("Not yet implemented");

                } else if (msgType == NavigationMessageType.Turn.getValue()) {
                    logger.debug(TAG, "AA_CH_NAVI: HU_NAVI_CHANNEL_MESSAGE::Turn");

                    throw new RuntimeException("Not yet implemented");
                } else if (msgType == NavigationMessageType.TurnDistance.getValue()) {
                    logger.debug(TAG, "AA_CH_NAVI: HU_NAVI_CHANNEL_MESSAGE::TurnDistance");
                    throw new RuntimeException("Not yet implemented");
                } else {
                    logger.error(TAG, "Unknown msg_type: " + msgType);
                    return null;
                }

            }
            // A channel-typed message on a channel outside these tables returns null.
            logger.error(TAG, "Unknown chan: " + channel);
            return null;
        }
        // Among types below 0x8000, a Message is built only for service discovery, channel open
        // and audio focus requests; unknown types return null.
        if (msgType == AvMessageType.MediaDataWithTimestamp.getValue()) {
            throw new RuntimeException("Not yet implemented");
        } else if (msgType == AvMessageType.MediaData.getValue()) {
            throw new RuntimeException("Not yet implemented");
        } else if (msgType == AvMessageType.ServiceDiscoveryRequest.getValue()) {
            return new Message(channel, flags, length, msgType, headerBuffer, messageBuffer);
        } else if (msgType == AvMessageType.ChannelOpenRequest.getValue()) {
            return new Message(channel, flags, length, msgType, headerBuffer, messageBuffer);
        } else if (msgType == AvMessageType.PingRequest.getValue()) {
            throw new RuntimeException("Not yet implemented");
        } else if (msgType == AvMessageType.NavigationFocusRequest.getValue()) {
            throw new RuntimeException("Not yet implemented");
        } else if (msgType == AvMessageType.ShutdownRequest.getValue()) {
            throw new RuntimeException("Not yet implemented");
        } else if (msgType == AvMessageType.VoiceSessionRequest.getValue()) {
            throw new RuntimeException("Not yet implemented");
        } else if (msgType == AvMessageType.AudioFocusRequest.getValue()) {
            return new Message(channel, flags, length, msgType, headerBuffer, messageBuffer);
        } else {
            logger.error(TAG, "Unknown msg_type: " + msgType);
            return null;
        }
    }

    /**
     * Called from AaSession.setState so that the receiver follows the manager's state.
     */
    public void setState(ConnectionState state) {
        this.state = state;
    }
}
