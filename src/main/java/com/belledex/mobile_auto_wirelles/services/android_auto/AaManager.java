/*
 * Runs the head-unit side of connection setup through an AaSession: a version request and its
 * reply, then a TLS handshake relayed over the control channel, and finally a shutdown that stops
 * the transport. The manager keeps its own connection state and copies every change into the
 * session, which passes it on to the receiver. The receiver reads nothing outside STARTIN or
 * STARTED, so callers must set STARTIN before the version request or the handshake. Each step logs
 * a failure and returns false, and some failures also set STOPPED.
 */
package com.belledex.mobile_auto_wirelles.services.android_auto;

import static com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.BUFFER_SIZE;

import com.belledex.mobile_auto_wirelles.connection2.Logger;
import com.belledex.mobile_auto_wirelles.flutter.ByteBufferUtils;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.AvMessageType;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.ChannelId;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.ConnectionState;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.ControlMessageType;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaReceiver.Message;
import java.nio.ByteBuffer;

public class AaManager {
    private static final String TAG = "AAManager";
    private static final int TIMEOUT = 2000;

    private Logger logger;
    private AaSession session;
    private ConnectionState state = ConnectionState.hu_STATE_INITIAL;

    public AaManager(Logger logger, AaSession session) {
        this.logger = logger;
        this.session = session;
    }

    public boolean shutdown() {

        // The shutdown response is awaited only in STARTED, but the transport is stopped in every
        // state and its result is returned.
        if (getState() == ConnectionState.hu_STATE_STARTED) {
            Message messageShutDown = session.waitResponse(AvMessageType.ShutdownResponse.getValue(), TIMEOUT);
            session.waitResponse(AvMessageType.ShutdownResponse.getValue(), TIMEOUT);
            logger.debug(TAG, "Received shutdown response " + messageShutDown);
        }
        return session.stop();
    }

    public boolean doSslHandshakeStep() {
        if (getState() != ConnectionState.hu_STATE_STARTIN) {
            logger.error(TAG, "Wrong state. You should move process to STATE_STARTIN before doSSLHandshakeStep");
            return false;
        }
        // Set on the first round trip, so a handshake that finishes without any exchange counts as
        // a failure below.
        boolean haveRequest = false;
        HeadUnitSSL ssl = session.getSsl();
        if (!ssl.initSslBeginHandshake()) {
            logger.error(TAG, "Init ssl handshakedoSSLHandshakeStep failed");
            setState(ConnectionState.hu_STATE_STOPPED);
            return false;
        }
        int result = ssl.doSSLHandshake();
        // Each round takes the engine's outgoing handshake bytes and sends them as an SSLHandshake
        // control message. It then waits for the peer's SSLHandshake reply, feeds the reply into
        // the engine and steps the handshake again. The loop ends when the engine no longer
        // reports that it wants to continue.
        while (ssl.isContinueHandshake(result)) {
            haveRequest = true;
            // A new buffer is used each round; outgoing handshake data longer than BUFFER_SIZE
            // does not fit, and the put inside readBioMessage throws BufferOverflowException.
            ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);
            int bioMessageSize = ssl.readBioMessage(buffer, 0, buffer.capacity());
            byte[] data = ByteBufferUtils.readBytes(buffer, 0, bioMessageSize);
            if (session.sendMessage(0, ChannelId.AA_CH_CTR.getValue(), ControlMessageType.SSLHandshake.getValue(), data, TIMEOUT) == false) {
                logger.error(TAG, "Send SSLHandshake failed.");
                return false;
            }
            Message message = session.waitResponse(ControlMessageType.SSLHandshake.getValue(), TIMEOUT);
            if (message == null) {
                logger.error(TAG, "Received SSLHandshake response failed");
                setState(ConnectionState.hu_STATE_STOPPED);
                return false;
            }
            // The reply goes at offset 0 because writeBioMessage reads from the offset it is
            // given; a reply payload longer than BUFFER_SIZE throws BufferOverflowException here.
            buffer.clear();
            buffer.put(message.getPayload());

            int bytesWritten = ssl.writeBioMessage(buffer, 0, message.getPayload().length);
            if (bytesWritten <= 0) {
                logger.error(TAG, "Handle SLHandshake response failed");
                ssl.printSslError(bytesWritten);
                ssl.printSslInfo();
                return false;
            }
            result = ssl.doSSLHandshake();
        }
        if (!haveRequest) {
            logger.error(TAG, "Handshake request should do no less one time.");
            return false;
        }
        // The loop also stops on an error code, not only on success, so the last result is checked
        // before the handshake is finished.
        if (ssl.isErrorHandshake(result)) {
            logger.error(TAG, "Handle SLHandshake response failed");
            ssl.printSslError(result);
            ssl.printSslInfo();
            return false;
        }
        if (!ssl.finishHandshake()) {
            logger.error(TAG, "SSL handshale finished failed");
            return false;
        }

        return true;
    }

    public  boolean isReady() {
        return false;
    }

    /**
     * msg is sent unchanged as the payload, and then exactly one incoming message is consumed; the
     * call succeeds only if that message is a VersionResponse. Either failure sets STOPPED.
     */
    public boolean sendVersionRequest( byte[] msg) {
        boolean sent = session.sendMessage(0, ChannelId.AA_CH_CTR.getValue(), ControlMessageType.VersionRequest.getValue(), msg, TIMEOUT);

        if (!sent) {
            logger.error(TAG, "Send version request failed");
            setState(ConnectionState.hu_STATE_STOPPED);
            return false;
        }

        boolean received = session.hasResponse(ControlMessageType.VersionResponse.getValue(), TIMEOUT);
        if (received) {
            return true;
        } else {
            logger.error(TAG, "Received version response failed");
            setState(ConnectionState.hu_STATE_STOPPED);
            return false;
        }

    }


    public ConnectionState getState() {
        return state;
    }

    /**
     * Stores the state here and then passes it through the session to the sender, the state
     * listener and the receiver, so that all of them hold the same value.
     */
    public void setState(ConnectionState state) {
        this.state = state;
        session.setState(state);
    }
}
