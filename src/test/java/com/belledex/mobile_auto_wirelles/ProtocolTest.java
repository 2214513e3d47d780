/*
 * Plays the phone's side of the head-unit link over a loopback socket pair. The head unit's
 * AaSession and AaManager read and write through a Transport that wraps one socket, while the test
 * writes and reads frames on the other. Exchanges that block on both sides run the phone's part on
 * a single peer thread and the head unit's call on the test thread. Tests cover the version
 * exchange, a TLS handshake served with a locally generated key, encrypted and plain messages,
 * split and broken frames, and shutdown.
 */
package com.belledex.mobile_auto_wirelles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belledex.mobile_auto_wirelles.connection2.Logger;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaManager;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.AvMessageType;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaProtocol.ConnectionState;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaReceiver;
import com.belledex.mobile_auto_wirelles.services.android_auto.AaSession;
import com.belledex.mobile_auto_wirelles.services.android_auto.HeadUnitSSL;
import com.belledex.mobile_auto_wirelles.services.android_auto.Transport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLog;

/** The head unit side over a loopback socket; the test plays the phone's side of the link. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ProtocolTest {
    /**
     * A single thread runs the phone side, so its blocking reads and writes overlap the head
     * unit's calls on the test thread.
     */
    private final ExecutorService peerThread = Executors.newSingleThreadExecutor();
    private Socket headUnitSide;
    private Socket phone;
    /**
     * Set by the transport's stop and checked after shutdown.
     */
    private boolean stopped;
    private AaSession session;
    private AaManager manager;

    @Before
    public void setUp() throws Exception {
        // Binds an ephemeral port just long enough to pair the two ends; the listener is closed
        // once accept returns.
        try (ServerSocket server = new ServerSocket(0)) {
            headUnitSide = new Socket("127.0.0.1", server.getLocalPort());
            phone = server.accept();
        }
        // Limits each read on the phone side to 10 seconds, so a missing frame fails the test
        // instead of hanging it.
        phone.setSoTimeout(10000);
        Transport transport = new Transport() {
            @Override
            public int read(ByteBuffer buffer, int offset, int length) {
                try {
                    // readFully either fills all length bytes or throws, so read returns length,
                    // or -1 on end of stream or error.
                    new DataInputStream(headUnitSide.getInputStream()).readFully(buffer.array(), offset, length);
                    return length;
                } catch (IOException e) {
                    return -1;
                }
            }

            @Override
            public int write(byte[] data, int length, int timeout) {
                try {
                    // Writes go straight to the socket, and the timeout argument is not used.
                    headUnitSide.getOutputStream().write(data, 0, length);
                    return length;
                } catch (IOException e) {
                    return -1;
                }
            }

            @Override
            public boolean stop() {
                stopped = true;
                return true;
            }
        };
        session = new AaSession(new Logger(), transport, new HeadUnitSSL());
        manager = new AaManager(new Logger(), session);
        // The session starts in STARTIN, the state from which the version exchange and the
        // handshake are run.
        manager.setState(ConnectionState.hu_STATE_STARTIN);
    }

    @After
    public void tearDown() throws IOException {
        peerThread.shutdownNow();
        headUnitSide.close();
        phone.close();
    }

    /** A frame: channel, flags, 16-bit length, then the message type and payload. */
    private void send(int channel, int flags, int type, byte[] payload) throws IOException {
        DataOutputStream out = new DataOutputStream(phone.getOutputStream());
        out.writeByte(channel);
        out.writeByte(flags);
        // The length counts the two type bytes plus the payload, so a 6-byte payload gives 8.
        out.writeShort(payload.length + 2);
        out.writeShort(type);
        out.write(payload);
        out.flush();
    }

    /** The payload of the next frame, after checking its header and message type. */
    private byte[] receive(int type) throws IOException {
        DataInputStream in = new DataInputStream(phone.getInputStream());
        // Every frame the head unit sends in these tests is checked for channel 0 and flags 3.
        assertEquals(0, in.readByte());
        assertEquals(3, in.readByte());
        byte[] body = new byte[in.readUnsignedShort()];
        in.readFully(body);
        // The type is the first two body bytes read big-endian, and the rest is returned as the
        // payload.
        assertEquals(type, ((body[0] & 0xff) << 8) | (body[1] & 0xff));
        return Arrays.copyOfRange(body, 2, body.length);
    }

    private <T> T peer(Callable<T> work, Callable<Boolean> headUnit) throws Exception {
        Future<T> result = peerThread.submit(work);
        // The head unit's call runs on the test thread and must return true; the phone's part is
        // then awaited for at most 20 seconds.
        assertTrue(headUnit.call());
        return result.get(20, TimeUnit.SECONDS);
    }

    @Test
    public void versionExchange() throws Exception {
        byte[] request = peer(() -> {
            byte[] version = receive(1);
            // Replies with message type 2 and six bytes, which the head unit accepts, returning
            // true.
            send(0, 3, 2, new byte[] {0, 1, 0, 1, 0, 0});
            return version;
        }, () -> manager.sendVersionRequest(new byte[] {0, 1, 0, 1}));
        assertArrayEquals(new byte[] {0, 1, 0, 1}, request);

        manager.setState(ConnectionState.hu_STATE_STARTIN);
        peerThread.submit(() -> {
            receive(1);
            // A reply of type 5 instead makes the request fail and moves the manager to STOPPED.
            send(0, 3, 5, new byte[0]);
            return null;
        });
        assertFalse(manager.sendVersionRequest(new byte[] {0, 1, 0, 1}));
        assertEquals(ConnectionState.hu_STATE_STOPPED, manager.getState());

        manager.setState(ConnectionState.hu_STATE_STARTIN);
        peerThread.submit(() -> {
            receive(1);
            // Ending the phone's output makes the transport's read return -1, so the request
            // fails.
            phone.shutdownOutput();
            return null;
        });
        assertFalse(manager.sendVersionRequest(new byte[] {0, 1, 0, 1}));
    }

    private SSLEngine phoneTls() throws Exception {
        File store = Files.createTempDirectory("tls").resolve("phone.p12").toFile();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "phone", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=phone", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "secret", "-keypass", "secret")
                .inheritIO().start();
        // keytool must exit with 0 before the store it wrote is loaded.
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLSv1.2");
        context.init(factory.getKeyManagers(), null, null);
        SSLEngine engine = context.createSSLEngine();
        // The phone side is the TLS server, so the head unit's engine takes the client role.
        engine.setUseClientMode(false);
        return engine;
    }

    /** The phone's side of the handshake, each flight carried in SSLHandshake messages. */
    private Void serveHandshake(SSLEngine engine) throws Exception {
        ByteBuffer in = ByteBuffer.allocate(0);
        ByteBuffer plain = ByteBuffer.allocate(65536);
        engine.beginHandshake();
        // Loops until the engine reports the handshake done; FINISHED is accepted as well, since
        // it is returned right after the last step.
        while (engine.getHandshakeStatus() != HandshakeStatus.NOT_HANDSHAKING
                && engine.getHandshakeStatus() != HandshakeStatus.FINISHED) {
            switch (engine.getHandshakeStatus()) {
                case NEED_UNWRAP:
                    // A new type-3 frame is read only when the previous one is used up, so one
                    // frame can hold several records.
                    if (!in.hasRemaining()) in = ByteBuffer.wrap(receive(3));
                    engine.unwrap(in, plain);
                    break;
                case NEED_TASK:
                    engine.getDelegatedTask().run();
                    break;
                default:
                    ByteBuffer out = ByteBuffer.allocate(65536);
                    while (engine.getHandshakeStatus() == HandshakeStatus.NEED_WRAP) engine.wrap(ByteBuffer.allocate(0), out);
                    out.flip();
                    send(0, 3, 3, Arrays.copyOf(out.array(), out.limit()));
            }
        }
        return null;
    }

    @Test
    public void tlsHandshakeThenEncryptedAndPlainMessages() throws Exception {
        SSLEngine engine = phoneTls();
        // doSslHandshakeStep runs on the test thread while the phone answers on the peer thread.
        peer(() -> serveHandshake(engine), manager::doSslHandshakeStep);

        manager.setState(ConnectionState.hu_STATE_STARTED);
        ByteBuffer record = ByteBuffer.allocate(65536);
        // The four plaintext bytes become one TLS record, sent by the phone after the handshake.
        engine.wrap(ByteBuffer.wrap(new byte[] {0, 5, 42, 43}), record);
        record.flip();
        DataOutputStream out = new DataOutputStream(phone.getOutputStream());
        out.write(new byte[] {0, 0x0b});
        // The header is written by hand, with its length set to the record's size, so the frame
        // carries the ciphertext.
        out.writeShort(record.limit());
        out.write(record.array(), 0, record.limit());
        AaReceiver.Message discovery = session.waitResponse(AvMessageType.ServiceDiscoveryRequest.getValue(), 5000);
        // The head unit decrypts the record and takes its first two bytes as the message type,
        // leaving 42, 43 as the payload.
        assertArrayEquals(new byte[] {42, 43}, discovery.getPayload());

        // A plain frame sent through send arrives as the ChannelOpenRequest being waited for, with
        // its payload unchanged.
        send(0, 3, 7, new byte[] {8, 1});
        assertArrayEquals(new byte[] {8, 1}, session.waitResponse(AvMessageType.ChannelOpenRequest.getValue(), 5000).getPayload());

        // Two raw frames each carry part of one message, and the session must join their pieces
        // into the single payload 1, 2, 3, 4.
        phone.getOutputStream().write(new byte[] {0, 1, 0, 4, 0, 0, 0, 6, 0, 7, 1, 2});
        phone.getOutputStream().write(new byte[] {0, 2, 0, 2, 3, 4});
        assertArrayEquals(new byte[] {1, 2, 3, 4}, session.waitResponse(AvMessageType.ChannelOpenRequest.getValue(), 5000).getPayload());

        // A type from 0x8000 is a channel message, dispatched by channel.
        send(12, 3, 0x8001, new byte[] {1});
        // Nothing comes back for the awaited type; the frame is only logged.
        assertNull(session.waitResponse(AvMessageType.ChannelOpenRequest.getValue(), 5000));
        assertTrue(ShadowLog.getLogsForTag("AATransportReceiver").stream().anyMatch(log -> log.msg.equals("Unknown chan: 12")));

        phone.getOutputStream().write(new byte[] {0, 3, 0x50, 0});
        // Bytes that do not complete a frame give no message within the wait.
        assertNull(session.waitResponse(AvMessageType.ChannelOpenRequest.getValue(), 5000));

        DataOutputStream first = new DataOutputStream(phone.getOutputStream());
        first.write(new byte[] {0, 1, 0, 4, 0, 0, 0, 8, 0, 7, 1, 2});
        send(1, 2, 7, new byte[] {3, 4});
        // A first part followed by a frame that does not continue it also gives no message.
        assertNull(session.waitResponse(AvMessageType.ChannelOpenRequest.getValue(), 5000));

        phone.shutdownOutput();
        // shutdown succeeds and stops the transport.
        assertTrue(manager.shutdown());
        assertTrue(stopped);
    }

    @Test
    public void emptyReadInsideAFrameEndsTheMessage() throws Exception {
        Transport quiet = new Transport() {
            private boolean headerSent;

            @Override
            public int read(ByteBuffer buffer, int offset, int length) {
                // After the four header bytes, every read returns 0, as if no data were available.
                if (headerSent) return 0;
                headerSent = true;
                System.arraycopy(new byte[] {0, 3, 0, 4}, 0, buffer.array(), offset, 4);
                return 4;
            }

            @Override
            public int write(byte[] data, int length, int timeout) {
                return length;
            }

            @Override
            public boolean stop() {
                return true;
            }
        };
        AaSession quietSession = new AaSession(new Logger(), quiet, new HeadUnitSSL());
        quietSession.setState(ConnectionState.hu_STATE_STARTIN);
        // waitResponse must give up with null after its 1-second wait; running it on the peer
        // thread with a 10-second limit catches a loop that never ends.
        assertNull(peerThread.submit(() -> quietSession.waitResponse(AvMessageType.ChannelOpenRequest.getValue(), 1000))
                .get(10, TimeUnit.SECONDS));
    }

    @Test
    public void garbageHandshakeFails() throws Exception {
        peerThread.submit(() -> {
            // Waits for the head unit's first handshake frame, then answers with bytes that are
            // not a TLS record.
            receive(3);
            send(0, 3, 3, "not a TLS record at all".getBytes());
            return null;
        });
        // The handshake step returns false rather than throwing or hanging.
        assertFalse(manager.doSslHandshakeStep());
    }
}
