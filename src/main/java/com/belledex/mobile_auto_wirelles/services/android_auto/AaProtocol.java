/*
 * Gathers the numeric codes used to frame Android Auto protocol messages: frame flag bits, channel
 * numbers, connection states and the message type codes for each kind of channel. Each enum stores
 * its code in the constructor and returns it from getValue. Message type codes are held as short
 * because MessageSender writes them into a 16-bit field.
 */
package com.belledex.mobile_auto_wirelles.services.android_auto;

/**
 * Constants of the Android Auto protocol (AAP).
 */
public class AaProtocol {
    /**
     * 65536 bytes, the same size as Constants.BUFFER_SIZE.
     */
    public static final int BUFFER_SIZE = 65536;
    /**
     * 0x4000 is 16384 bytes.
     */
    public static final int MAX_FRAME_SIZE = 0x4000;

    /**
     * The flags are bits combined with OR; for example, FIRST | LAST is 3, and adding ENCRYPTED
     * gives 11.
     */
    public enum FrameFlag {
        HU_FRAME_FIRST_FRAME(1), HU_FRAME_LAST_FRAME(2), HU_FRAME_CONTROL_MESSAGE(4), HU_FRAME_ENCRYPTED(8);
        private final int value;

        FrameFlag(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * The codes run from 0 to 11 in declaration order, so each channel's code equals its ordinal.
     */
    public enum ChannelId {
        AA_CH_CTR(0), AA_CH_SEN(1), AA_CH_VID(2), AA_CH_TOU(3), AA_CH_AUD(4), AA_CH_AU1(5), AA_CH_AU2(6),
        AA_CH_MIC(7), AA_CH_BT(8), AA_CH_PSTAT(9), AA_CH_NOT(10), AA_CH_NAVI(11);
        private final int value;

        ChannelId(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * These states carry no codes; MessageSender only sends while the state is hu_STATE_STARTIN or
     * hu_STATE_STARTED.
     */
    public enum ConnectionState {
        hu_STATE_INITIAL, hu_STATE_STARTIN, hu_STATE_STARTED, hu_STATE_STOPPIN, hu_STATE_STOPPED
    }

    public enum ControlMessageType {
        VersionRequest(1), VersionResponse(2), SSLHandshake(3), AuthComplete(4);
        private final short value;

        ControlMessageType(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * The codes are not contiguous: 2 to 4, 9 and 10 have no entry.
     */
    public enum AvMessageType {
        MediaDataWithTimestamp(0), MediaData(1), ServiceDiscoveryRequest(5), ServiceDiscoveryResponse(6),
        ChannelOpenRequest(7), ChannelOpenResponse(8), PingRequest(0x0b), PingResponse(0x0c),
        NavigationFocusRequest(0x0d), NavigationFocusResponse(0x0e), ShutdownRequest(0x0f), ShutdownResponse(0x10),
        VoiceSessionRequest(0x11), AudioFocusRequest(0x12), AudioFocusResponse(0x13);
        private final short value;

        AvMessageType(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Codes of 0x8000 and above do not fit in a positive short. For example, (short) 0x8000 is
     * -32768 and 0x8008 is -32760, yet putShort still writes the bytes 0x80 0x00 and 0x80 0x08.
     */
    public enum MediaMessageType {
        MediaSetupRequest(0x8000), MediaStartRequest(0x8001), MediaStopRequest(0x8002), MediaSetupResponse(0x8003),
        MediaAck(0x8004), MicRequest(0x8005), MicResponse(0x8006), VideoFocusRequest(0x8007), VideoFocus(0x8008);
        private final short value;

        MediaMessageType(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * The same code means different things on different channels: 0x8001 is SensorStartRequest
     * here, Event for touch and PhoneStatus for phone status, so the channel decides which enum
     * applies.
     */
    public enum SensorMessageType {
        SensorStartRequest(0x8001), SensorStartResponse(0x8002), SensorEvent(0x8003);
        private final short value;

        SensorMessageType(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    public enum TouchMessageType {
        Event(0x8001), BindingRequest(0x8002), BindingResponse(0x8003);
        private final short value;

        TouchMessageType(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * As with sensors, 0x8001 to 0x8003 are reused, here for pairing and authentication data.
     */
    public enum BluetoothMessageType {
        BluetoothPairingRequest(0x8001), BluetoothPairingResponse(0x8002), BluetoothAuthData(0x8003);
        private final short value;

        BluetoothMessageType(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    public enum PhoneStatusMessageType {
        PhoneStatus(0x8001), PhoneStatusInput(0x8002);
        private final short value;

        PhoneStatusMessageType(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    public enum NotificationMessageType {
        StartGenericNotifications(0x8001), StopGenericNotifications(0x8002), GenericNotificationRequest(0x8003),
        GenericNotificationResponse(0x8004);
        private final short value;

        NotificationMessageType(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }

    /**
     * Navigation codes start at 0x8003; 0x8001 and 0x8002 have no entry here.
     */
    public enum NavigationMessageType {
        Status(0x8003), Turn(0x8004), TurnDistance(0x8005);
        private final short value;

        NavigationMessageType(int value) {
            this.value = (short) value;
        }

        public short getValue() {
            return value;
        }
    }
}
