/*
 * Bridges a device connection accepted on a listening port to an Android Auto socket, and copies
 * bytes both ways on pool threads. start binds the listener and runs an accept loop. Each accepted
 * socket goes to handleConnection, which replaces any earlier session and hands the streams to
 * startRelay or startLegacyRelay. Those read the device's first chunk and open the Android Auto
 * side: a fixed port on host, a test server that floods bytes, or a one-shot listener that a
 * launched activity dials. They forward the chunk, then start one pump per direction. Every pump
 * loops while running is set and its captured socket is still aaSocket, so stopServer, which
 * clears running, ends them once their blocking call returns.
 */
package com.belledex.mobile_auto_wirelles.socket;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.belledex.mobile_auto_wirelles.connection.ConnectionSettings;
import com.belledex.mobile_auto_wirelles.connection2.AndroidAutoController;
import com.belledex.mobile_auto_wirelles.connection2.Logger;
import com.belledex.mobile_auto_wirelles.flutter.AndroidAutoUtils;
import com.belledex.mobile_auto_wirelles.flutter.SystemUtils;
import com.belledex.mobile_auto_wirelles.services.android_auto.Constants;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds one listener and one session at a time; start and stopServer lock the instance, while pump
 * threads read the volatile fields without locking.
 */
public class AaSocketServer {

    /**
     * Set by start and startTestServer and cleared first by stopServer; every accept loop and pump
     * checks it before each iteration.
     */
    private volatile boolean running;
    /**
     * Most recently accepted listener connection; each accept overwrites it, and stopServer closes
     * only this one.
     */
    private volatile Socket clientSocket;
    /**
     * Android Auto side of the current session; pumps compare their captured socket with this
     * reference to learn that they were replaced or stopped.
     */
    private volatile Socket aaSocket;
    /**
     * Device connection of the current session, closed by handleConnection when a newer connection
     * replaces it.
     */
    private volatile Socket deviceSocket;
    private final Logger logger;
    private ServerSocket aaServerSocket;
    private ServerSocket originalServerSocket;
    private ServerSocket testServerSocket;
    private final int port;
    private final String host;
    private final Context context;
    /**
     * Payload that the test server writes back-to-back to each client.
     */
    private byte[] testData = new byte[Constants.TEST_BUFFER_SIZE];
    /**
     * Receives the first read of a connection in direct-port mode; only its first four bytes are
     * interpreted.
     */
    private byte[] headerBuffer = new byte[Constants.BUFFER_SIZE];
    /**
     * Holds the device's first chunk until the Android Auto side is connected and it can be
     * forwarded.
     */
    private byte[] deviceBuffer = new byte[Constants.BUFFER_SIZE];
    /**
     * Shared by every Android Auto to device pump this instance starts, unlike the per-task buffer
     * of the opposite direction.
     */
    private byte[] aaBuffer = new byte[Constants.BUFFER_SIZE];

    /**
     * Runs the single accept loop of the main listener.
     */
    private ExecutorService acceptExecutor;
    private ExecutorService testExecutor;
    private ExecutorService originalExecutor;
    /**
     * Runs the relay pumps; each session submits two tasks, or one in test mode, and each blocks
     * on reads for the session's lifetime.
     */
    private ExecutorService ioExecutor;
    private ExecutorService workerExecutor;

    public AaSocketServer(
            Context context,
            Logger logger,
            String host,
            int port,
            int version) {
        this.context = context;
        this.host = host;
        this.port = port;
        this.logger = logger;
        // Every test byte is 0x01, so a client sees a constant stream.
        for (int i = 0; i < testData.length; i++) {
            testData[i] = 0x01;
        }
    }

    /**
     * Pumps use a work-stealing pool from API 24 (Build.VERSION_CODES.N) on, and otherwise a fixed
     * pool with one thread per available processor.
     */
    private void createExecutors() {
        acceptExecutor = Executors.newSingleThreadExecutor();
        ioExecutor = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ? Executors.newWorkStealingPool()
                : Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    }

    /**
     * A fresh executor for each one-shot accept of the original-server mode, because startRelay
     * shuts the previous one down first.
     */
    private void createOriginalExecutor() {
        originalExecutor = Executors.newSingleThreadExecutor();
    }

    /**
     * Same pool choice as createExecutors, for the test server's accept thread and its writer
     * tasks.
     */
    private void createTestExecutors() {
        testExecutor = Executors.newSingleThreadExecutor();
        workerExecutor = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                ? Executors.newWorkStealingPool()
                : Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    }

    /**
     * shutdownNow interrupts tasks, but a thread blocked in plain socket I/O is not woken by an
     * interrupt. Closing the sockets in stopServer before this call is what unblocks them. The
     * fields are then nulled so the next create call starts fresh.
     */
    private void terminateExecutors() {
        logger.debug("AASocketServer", "close terminateExecutors");
        if (acceptExecutor != null && !acceptExecutor.isTerminated()) acceptExecutor.shutdownNow();
        if (testExecutor != null && !testExecutor.isTerminated()) testExecutor.shutdownNow();
        if (originalExecutor != null && !originalExecutor.isTerminated()) originalExecutor.shutdownNow();
        if (ioExecutor != null && !ioExecutor.isTerminated()) ioExecutor.shutdownNow();
        if (workerExecutor != null && !workerExecutor.isTerminated()) workerExecutor.shutdownNow();
        acceptExecutor = null;
        testExecutor = null;
        originalExecutor = null;
        ioExecutor = null;
        workerExecutor = null;
    }

    /**
     * Unless optimization is disabled, both kernel buffers are sized to BUFFER_SIZE, and the
     * traffic class is set to 0x10, the low-delay type-of-service bit. A timeout of 0 makes reads
     * block without limit, so a pump leaves read only on data, end of stream or a closed socket.
     */
    private void configureSocket(Socket socket, boolean disableOptimization, boolean tcpNoDelay) throws SocketException {
        if (!disableOptimization) {
            socket.setReceiveBufferSize(Constants.BUFFER_SIZE);
            socket.setSendBufferSize(Constants.BUFFER_SIZE);
            socket.setTrafficClass(0x10);
        }
        socket.setTcpNoDelay(tcpNoDelay);
        socket.setSoTimeout(0);
    }

    /**
     * The field is nulled only when this call closes an open socket; a socket that was already
     * closed keeps its reference.
     */
    private void closeAaSocket() throws IOException {
        if (aaSocket != null && !aaSocket.isClosed()) {
            aaSocket.close();
            aaSocket = null;
        }
    }

    // A relay whose session was replaced ends alone; only the current session's relay stops the server.
    private synchronized void stopSession(Socket session) {
        // Both pumps of a session can fail at once. The first call stops the server, and
        // closeAaSocket nulls aaSocket, so the second finds a mismatch and does nothing.
        if (session == aaSocket) stopServer();
    }

    // ------------------- START Relay Logic -------------------
    // Large enough for the longest frame: 8 header bytes plus a 16-bit payload length.
    byte[] streamBuffer = new byte[8 + 0xFFFF];

    // Forwards one frame: a 4-byte header (8 bytes when the second byte is 9),
    // followed by a payload whose length is taken from header bytes 2 and 3.
    private void relayMessage(DataInputStream in, OutputStream out) throws IOException {
        // Example: header bytes 0x00 0x09 0x01 0x02 give payloadSize 0x0102 = 258. Byte 1 is 9, so
        // four more header bytes are read, then 258 payload bytes, and 266 bytes are written in
        // one call.
        int bytesRead = 4;
        // readFully blocks until the count is filled, or throws EOFException, an IOException that
        // the pump treats as the end of the session.
        in.readFully(streamBuffer, 0, bytesRead);
        int payloadSize = ((streamBuffer[2] & 0xFF) << 8) | (streamBuffer[3] & 0xFF);
        if (streamBuffer[1] == 9) {
            in.readFully(streamBuffer, bytesRead, 4);
            bytesRead += 4;
        }
        // At most 8 + 65535 bytes are ever stored, exactly the length of streamBuffer.
        in.readFully(streamBuffer, bytesRead, payloadSize);
        bytesRead += payloadSize;
        // The whole frame goes out in a single write, after all of it has been read.
        out.write(streamBuffer, 0, bytesRead);
    }

    /**
     * Same flow as startRelay without the original-server mode: the Android Auto side is always
     * reached by connecting to host, and its pump copies raw chunks whatever the relay flag says.
     * Returns right after submitting the pumps, so the caller's accept loop continues.
     */
    private void startLegacyRelay(
            InputStream deviceSocketInput,
            OutputStream deviceSocketOutput,
            boolean useTestServer,
            boolean useBuffer,
            boolean relay,
            boolean originalSocketServer,
            boolean needFlush,
            boolean disableOptimization,
            boolean useLegacyRelay,
            boolean tcpNoDelay) throws IOException {
        OutputStream aaSocketOutput = null;
        InputStream aaSocketInput = null;

        // Blocks until the device sends its first bytes; the Android Auto side is opened only
        // after that.
        int read = deviceSocketInput.read(deviceBuffer);
        if (read > 0) {
            aaSocket = new Socket();
            configureSocket(aaSocket, disableOptimization, tcpNoDelay);
            InetSocketAddress socketAddress;
            if (useTestServer) {
                // The test server is started, or reused if already listening, before the connect
                // so that the connect finds a listener.
                startTestServer(4321);
                socketAddress = new InetSocketAddress(host, 4321);
            } else {
                socketAddress = new InetSocketAddress(host, 5277);
            }
            aaSocket.connect(socketAddress);

            aaSocketOutput = aaSocket.getOutputStream();
            aaSocketInput = aaSocket.getInputStream();
            // A default-sized buffer is used when optimization is disabled, otherwise one of
            // BUFFER_SIZE.
            if (useBuffer) aaSocketInput = disableOptimization ? new BufferedInputStream(aaSocketInput) : new BufferedInputStream(aaSocketInput, Constants.BUFFER_SIZE);
            // The first chunk is written before the device pump starts, so it stays ahead of
            // everything the pump forwards later.
            aaSocketOutput.write(deviceBuffer, 0, read);

        } else if (read == -1) {
            logger.error("AASocketServer", "Error receiving first data from device");
            stopServer();
            return;
        }

        // Identity of this session; once a later connection or stopServer changes aaSocket, both
        // pumps exit at their next check.
        Socket session = aaSocket;
        // In test mode the device to Android Auto direction is not pumped; only the test flood
        // flows, toward the device.
        if (!useTestServer) {
            OutputStream finalAaSocketOutput = aaSocketOutput;
            ioExecutor.execute(() -> {
                // Lower priority than the opposite direction, which runs at MAX_PRIORITY.
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                // A per-task buffer, so this pump does not share deviceBuffer with the next
                // connection's first read.
                byte[] sessionBuffer = new byte[Constants.BUFFER_SIZE];
                while (running && session == aaSocket) {
                    try {
                        int deviceSocketInputRead = deviceSocketInput.read(sessionBuffer);
                        if (deviceSocketInputRead > 0) {
                            finalAaSocketOutput.write(sessionBuffer, 0, deviceSocketInputRead);
                        } else if (deviceSocketInputRead == -1) {
                            logger.error("AASocketServer", "DeviceSocketInput == -1. Close connection");
                            // stopSession rather than stopServer, so a pump of a replaced session
                            // cannot stop the newer one.
                            stopSession(session);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        logger.error("AASocketServer", "Handler device error " + Log.getStackTraceString(e));
                        stopSession(session);
                    }
                }
            });
        }

        InputStream finalAaSocketInput = aaSocketInput;
        ioExecutor.execute(() -> {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            while (running && session == aaSocket) {
                try {
                    int aaSocketInputRead = finalAaSocketInput.read(aaBuffer);
                    if (aaSocketInputRead > 0) {
                        deviceSocketOutput.write(aaBuffer, 0, aaSocketInputRead);
                        if (needFlush) deviceSocketOutput.flush();
                    } else if (aaSocketInputRead == -1) {
                        logger.error("AASocketServer", "aaSocketInput == -1. Close connection");
                        stopSession(session);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    logger.error("AASocketServer", "Handler AA error " + Log.getStackTraceString(e));
                    stopSession(session);
                }
            }
        });
    }

    /**
     * Picks the Android Auto side in one of three ways: a one-shot listener on port 3412 that a
     * launched activity connects to, the test server on 4321, or host at 5277. When relay is set,
     * the Android Auto to device pump forwards whole frames through relayMessage instead of raw
     * chunks.
     */
    private void startRelay(
            InputStream deviceSocketInput,
            OutputStream deviceSocketOutput,
            boolean useTestServer,
            boolean useBuffer,
            boolean relay,
            boolean originalSocketServer,
            boolean needFlush,
            boolean disableOptimization,
            boolean tcpNoDelay) throws IOException, InterruptedException {

        OutputStream aaSocketOutput = null;
        InputStream aaSocketInput = null;
        DataInputStream dataInputStream = null;

        int read = deviceSocketInput.read(deviceBuffer);
        if (read > 0) {
            if (originalSocketServer) {
                logger.debug("AASocketServer", "Start original server socket");
                // An earlier listener of this mode is closed first, because binding 3412 while it
                // is still open would throw a BindException.
                if (originalServerSocket != null && !originalServerSocket.isClosed()) {
                    logger.debug("AASocketServer", "close originalServerSocket");
                    originalServerSocket.close();
                }
                originalServerSocket = new ServerSocket(3412);
                // shutdown does not interrupt; an earlier accept still blocked ends because its
                // socket was closed above.
                if (originalExecutor != null) originalExecutor.shutdown();
                createOriginalExecutor();
                // The latch holds this thread until the accept task has set and configured
                // aaSocket, since the streams are taken from it right below.
                CountDownLatch countDownLatch = new CountDownLatch(1);
                originalExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        logger.debug("AASocketServer", "Start receive connections");
                        try {
                            aaSocket = originalServerSocket.accept();
                            configureSocket(aaSocket, disableOptimization, tcpNoDelay);
                            countDownLatch.countDown();
                        } catch (IOException e) {
                            e.printStackTrace();
                            stopServer();
                        }
                    }
                });
                // The listener is already bound, so the activity's connect is queued even if the
                // accept task has not started yet.
                launchActivity(context, "127.0.0.1", 3412);

                // This blocks the main accept loop; an interrupt surfaces as InterruptedException,
                // which start handles by stopping the server.
                countDownLatch.await();
            } else {
                aaSocket = new Socket();
                configureSocket(aaSocket, disableOptimization, tcpNoDelay);
                InetSocketAddress socketAddress;
                if (useTestServer) {
                    startTestServer(4321);
                    socketAddress = new InetSocketAddress(host, 4321);
                } else {
                    socketAddress = new InetSocketAddress(host, 5277);
                }
                aaSocket.connect(socketAddress);
            }
            aaSocketOutput = aaSocket.getOutputStream();
            aaSocketInput = aaSocket.getInputStream();
            if (useBuffer) aaSocketInput = disableOptimization ? new BufferedInputStream(aaSocketInput) : new BufferedInputStream(aaSocketInput, Constants.BUFFER_SIZE);
            // Wrapping the stream gives relayMessage readFully; the raw-chunk branch reads
            // finalAaSocketInput directly instead.
            dataInputStream = new DataInputStream(aaSocketInput);
            aaSocketOutput.write(deviceBuffer, 0, read);

        } else if (read == -1) {
            logger.error("AASocketServer", "Error receiving first data from device");
            stopServer();
            return;
        }

        Socket session = aaSocket;
        if (!useTestServer) {
            OutputStream finalAaSocketOutput = aaSocketOutput;
            ioExecutor.execute(() -> {
                Thread.currentThread().setPriority(Thread.NORM_PRIORITY);
                byte[] sessionBuffer = new byte[Constants.BUFFER_SIZE];
                while (running && session == aaSocket) {
                    try {
                        int deviceSocketInputRead = deviceSocketInput.read(sessionBuffer);
                        if (deviceSocketInputRead > 0) {
                            finalAaSocketOutput.write(sessionBuffer, 0, deviceSocketInputRead);
                        } else if (deviceSocketInputRead == -1) {
                            logger.error("AASocketServer", "DeviceSocketInput == -1. Close connection");
                            stopSession(session);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        logger.error("AASocketServer", "Handler device error " + Log.getStackTraceString(e));
                        stopSession(session);
                    }
                }
            });
        }

        DataInputStream finalDataInputStream = dataInputStream;
        InputStream finalAaSocketInput = aaSocketInput;
        ioExecutor.execute(() -> {
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            while (running && session == aaSocket) {
                try {
                    // Frame mode keeps frame boundaries intact on the device side; the other
                    // branch forwards whatever each read returns.
                    if (relay) {
                        relayMessage(finalDataInputStream, deviceSocketOutput);
                    } else {
                        int aaSocketInputRead = finalAaSocketInput.read(aaBuffer);
                        if (aaSocketInputRead > 0) {
                            deviceSocketOutput.write(aaBuffer, 0, aaSocketInputRead);
                            if (needFlush) deviceSocketOutput.flush();
                        } else if (aaSocketInputRead == -1) {
                            logger.error("AASocketServer", "aaSocketInput == -1. Close connection");
                            stopSession(session);
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    logger.error("AASocketServer", "Handler AA error " + Log.getStackTraceString(e));
                    stopSession(session);
                }
            }
        });
    }

    // ---------------- START test server logic ----------------------------

    private void startTestServer(int port) throws IOException {
        // Called by either relay before it connects to the given port; the first call binds the
        // listener, sets running and creates its executors.
        logger.debug("AASocketServer", "Start testAASocketServer");
        if (testServerSocket != null) {
            // Already serving: its accept loop takes this connection too.
            return;
        }
        running = true;
        testServerSocket = new ServerSocket(port);
        createTestExecutors();
        // The accept loop runs until running is cleared; each accepted client gets its own writer
        // task on workerExecutor.
        testExecutor.execute(new Runnable() {
            @Override
            public void run() {
                logger.debug("AASocketServer", "testAASocketServer Runable in executor start");
                while (running) {
                    try {
                        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                        logger.debug("AASocketServer", "Start receive connections");
                        // Once stopServer closes testServerSocket, accept throws, and the catch
                        // below stops the server.
                        Socket clientSocket = testServerSocket.accept();
                        // The relay's Android Auto socket, whose connect this accept answers.
                        Socket session = aaSocket;

                        OutputStream clientSocketOutput = clientSocket.getOutputStream();

                        // Writes testData with no pacing, so only the socket limits the rate. A
                        // failed write either stops the current session or, for a replaced
                        // session, ends the loop through the identity check.
                        workerExecutor.execute(() -> {
                            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                            while (running && session == aaSocket) {
                                try {
                                    clientSocketOutput.write(testData);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    stopSession(session);
                                }
                            }
                        });
                    } catch (IOException e) {
                        e.printStackTrace();
                        stopServer();
                    }
                }
            }
        });
    }

    /**
     * Used by startRelay to point the activity at the local one-shot listener, and by start to
     * point it at the connecting client's IP and announced port.
     */
    public static void launchActivity(Context context, String ip, int port) {
        context.startActivity(AndroidAutoUtils.createIntent(context, ip, port));
    }

    /**
     * Runs on the accept thread and returns once the relay's pumps are submitted, so the next
     * accept can replace this session.
     */
    private void handleConnection(
            Socket clientSocket,
            boolean useBuffer,
            boolean useRelay,
            boolean useTestServer,
            boolean useSeparateServer,
            boolean printSpeed,
            boolean needFlush,
            boolean disableOptimization,
            boolean useLegacyRelay,
            boolean tcpNoDelay) throws IOException, InterruptedException {

        logger.debug("AASocketServer", "Received connection " + clientSocket);
        if (aaSocket != null) {
            closeAaSocket();
            // The replaced session's device connection ends with it, which ends its relay threads.
            if (deviceSocket != null) deviceSocket.close();
        }
        // Recorded before the relay starts, so that a later connection can close it.
        deviceSocket = clientSocket;

        OutputStream deviceSocketOutput = clientSocket.getOutputStream();
        InputStream deviceSocketInput = clientSocket.getInputStream();
        // Only the read side is buffered; writes go straight to the socket stream.
        if (useBuffer)
            deviceSocketInput = disableOptimization ? new BufferedInputStream(deviceSocketInput) : new BufferedInputStream(deviceSocketInput, Constants.BUFFER_SIZE);
        // mimAA selects the legacy relay; all other flags are passed through unchanged.
        if (useLegacyRelay) {
            startLegacyRelay(
                    deviceSocketInput,
                    deviceSocketOutput,
                    useTestServer,
                    useBuffer,
                    useRelay,
                    useSeparateServer,
                    needFlush,
                    disableOptimization,
                    useLegacyRelay,
                    tcpNoDelay
            );
        } else {
            startRelay(
                    deviceSocketInput,
                    deviceSocketOutput,
                    useTestServer,
                    useBuffer,
                    useRelay,
                    useSeparateServer,
                    needFlush,
                    disableOptimization,
                    tcpNoDelay);
        }
    }

    /**
     * Capability flags map positionally onto handleConnection: testSpeed to useTestServer,
     * enableBuffer to useBuffer, smartTransferProxy to useRelay, originalConnect to
     * useSeparateServer, enableFlash to needFlush, and mimAA to useLegacyRelay.
     */
    public synchronized void start(
            AndroidAutoController.Capabilities capabilities) throws IOException {
        final boolean testSpeed = capabilities.isTestSpeed();
        final boolean enableBuffer = capabilities.isEnableBuffer();
        final boolean smartTransferProxy = capabilities.isSmartTransferProxy();
        final boolean originalConnect = capabilities.isOriginalConnect();
        final boolean directAAPort = capabilities.isDirectAAPort();
        final boolean printSpeed = capabilities.isPrintSpeed();
        final boolean enableFlash = capabilities.isEnableFlash();
        final boolean disableOptimization = capabilities.isDisableOptimization();
        final boolean mimAA = capabilities.isMimAA();
        final boolean enableTCPNoDelay = capabilities.isEnableTCPNoDelay();

        logger.debug("AASocketServer", "Start AASocketServer");
        // A restart stops the previous listener, session and executors before binding, so the same
        // port can be bound again.
        if (aaServerSocket != null) {
            stopServer();
        }
        running = true;
        // With port 0 the system picks a free port, which getPort then reports.
        aaServerSocket = new ServerSocket(port);
        // A restart closes this socket; its accept loop then ends without stopping the new server.
        ServerSocket listening = aaServerSocket;
        createExecutors();
        acceptExecutor.execute(new Runnable() {
            @Override
            public void run() {
                logger.debug("AASocketServer", "Runable in executor start");
                while (running && listening == aaServerSocket) {
                    try {
                        logger.debug("AASocketServer", "Start receive connections");
                        // Each accepted socket gets the same options as the Android Auto side.
                        clientSocket = listening.accept();
                        configureSocket(clientSocket, disableOptimization, enableTCPNoDelay);
                        // Direct-port mode starts no relay. The client sends a port number, and
                        // the activity is pointed at the client's own IP and that port. Example:
                        // first bytes 0x00 0x00 0x13 0x88 give port 5000.
                        if (originalConnect && directAAPort) {
                            int readBytes = clientSocket.getInputStream().read(headerBuffer);
                            // A read shorter than four bytes, including end of stream (-1), stops
                            // the server.
                            if (readBytes >= 4) {
                                // copyOf trims the array to the bytes read; getInt uses
                                // ByteBuffer's default big-endian order and ignores anything after
                                // the fourth byte.
                                int streamPort = ByteBuffer.wrap(Arrays.copyOf(headerBuffer, readBytes)).getInt();
                                ConnectionSettings remoteEndpoint = SystemUtils.createRemoteEndpoint(clientSocket, clientSocket.getPort());
                                launchActivity(context, remoteEndpoint.getIp(), streamPort);
                            } else {
                                stopServer();
                            }
                        } else {
                            handleConnection(clientSocket, enableBuffer, smartTransferProxy, testSpeed, originalConnect, printSpeed, enableFlash, disableOptimization, mimAA, enableTCPNoDelay);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Locked so that the comparison cannot interleave with a start that swaps
                        // aaServerSocket; an error in a stale loop does not stop the new server.
                        synchronized (AaSocketServer.this) {
                            if (listening == aaServerSocket) stopServer();
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        stopServer();
                    }
                }
            }
        });
    }

    /**
     * Order matters: running is cleared first so loops exit at their next check, then sockets are
     * closed to wake blocked accept and read calls, then references are nulled and executors shut
     * down. An IOException from any close skips the remaining steps and returns false.
     */
    public synchronized boolean stopServer() {
        try {
            logger.debug("AASocketServer", "Stop AA server ");

            running = false;

            closeAaSocket();
            if (clientSocket != null && clientSocket.isConnected()) {
                logger.debug("AASocketServer", "close clientSocket");
                clientSocket.close();
            }
            if (aaServerSocket != null && !aaServerSocket.isClosed()) {
                logger.debug("AASocketServer", "close serverSocket");
                aaServerSocket.close();
            }
            if (testServerSocket != null && !testServerSocket.isClosed()) {
                logger.debug("AASocketServer", "close testAAserverSocket");
                testServerSocket.close();
            }
            if (originalServerSocket != null && !originalServerSocket.isClosed()) {
                logger.debug("AASocketServer", "close originalServerSocket");
                originalServerSocket.close();
            }

            // Nulled so that the null checks in start and startTestServer see no listener on the
            // next call.
            aaServerSocket = null;
            testServerSocket = null;
            originalServerSocket = null;

            terminateExecutors();

            logger.debug("AASocketServer", "Finish stop AA server ");

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            logger.error("AASocketServer", "Stop server error " + Log.getStackTraceString(e));
            return false;
        }
    }

    /**
     * Returns -1 when no listener is open; otherwise the bound port, which differs from port when
     * port was 0.
     */
    public int getPort() {
        return (aaServerSocket != null && !aaServerSocket.isClosed()) ? aaServerSocket.getLocalPort() : -1;
    }

    /**
     * stopServer nulls an open aaSocket, which makes this false.
     */
    public boolean isAaConnected() {
        return aaSocket != null && aaSocket.isConnected();
    }

    /**
     * running is volatile, so callers on other threads see the write made by stopServer.
     */
    public boolean isRunning() {
        return running;
    }
}
