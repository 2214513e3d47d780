/*
 * Receives each connection-state change passed on by AaSession.setState. onStateChanged has an
 * empty body, and no code assigns the state field, so it stays at hu_STATE_INITIAL.
 */
package com.belledex.mobile_auto_wirelles.services.android_auto;

import static com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.BUFFER_SIZE;

import com.belledex.mobile_auto_wirelles.connection2.Logger;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.ConnectionState;
import java.nio.ByteBuffer;

public class StateListener {
    private ConnectionState state = ConnectionState.hu_STATE_INITIAL;

    ByteBuffer buffer = ByteBuffer.allocate(BUFFER_SIZE);

    public StateListener(Logger logger, HeadUnitSSL ssl, Transport transport) {
    }


    public void onStateChanged(ConnectionState state) {

    }

}
