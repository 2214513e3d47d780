/*
 * Puts a MessageSender, a StateListener and an AaReceiver around one transport and one
 * HeadUnitSSL, and gives AaManager a single place to send, wait for replies and change state.
 * waitResponse reads exactly one message through the receiver and returns it only if its type
 * matches. setState passes the new state to the sender, the listener and the receiver, in that
 * order.
 */
package com.belledex.mobile_auto_wirelles.services.android_auto;

import com.belledex.mobile_auto_wirelles.connection2.Logger;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.ConnectionState;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaReceiver.Message;

public class AaSession {
    private static final String TAG = "AATransport";

    private Logger logger;
    private Transport transport;
    private HeadUnitSSL ssl;
    private AaReceiver receiver;
    private MessageSender sender;
    private StateListener stateListener;

    public AaSession(Logger logger, Transport transport, HeadUnitSSL ssl) {
        this.logger = logger;
        this.transport = transport;
        this.ssl = ssl;
        this.sender = new MessageSender(this.transport, this.logger);
        this.stateListener = new StateListener(this.logger, this.ssl, this.transport);
        this.receiver = new AaReceiver(this.logger, this.sender, this.transport, this.ssl);
    }

    public boolean stop() {
        return transport.stop();
    }

    public HeadUnitSSL getSsl() {
        return ssl;
    }

    public boolean hasResponse(short msgType, int timeout) {
        return waitResponse(msgType, timeout) != null;
    }

    public Message waitResponse(short msgType, int timeout) {
        Message message = receiver.receive(timeout);

        if (message == null) {
            logger.error(TAG, "Response is null");
            return null;
        }

        // A message of another type has already been consumed from the transport; it is dropped
        // here, not kept for a later wait.
        if (message.getMsgType() != msgType) {
            logger.error(TAG, "Received wrong Response. Message codes don't match");
            return null;
        }
        return message;
    }

    public boolean sendMessage(int chan, int flags, short messageType, byte[] payload, int timeout) {
        return sender.sendMessage(chan, flags, messageType, payload, timeout);
    }

    public void setState(ConnectionState state) {
        sender.setState(state);
        stateListener.onStateChanged(state);
        receiver.setState(state);
    }
}
