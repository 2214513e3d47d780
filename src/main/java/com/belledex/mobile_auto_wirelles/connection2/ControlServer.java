/*
 * Runs a TCP control server that serves one client at a time. A single accept thread takes a
 * connection only while no client is current and hands it to a worker pool. There, a
 * per-connection loop reads length-prefixed UTF-8 requests, passes each to the RequestHandler and
 * writes back a framed Response. start binds the listener and returns the local addresses and
 * bound port. stop clears the shared running flag and closes both sockets, unblocking any thread
 * waiting in accept or read. The worker clears currentSocket when its client ends, so that the
 * next client can be accepted.
 */
package com.belledex.mobile_auto_wirelles.connection2;

import android.content.Context;
import android.util.Log;

import com.belledex.mobile_auto_wirelles.connection.ConnectionSettings;
import com.belledex.mobile_auto_wirelles.connection.DeviceInfo;
import com.belledex.mobile_auto_wirelles.connection.DeviceProfile;
import com.belledex.mobile_auto_wirelles.flutter.SystemUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public class ControlServer {
  private final ExecutorService acceptExecutor;
  private final ExecutorService handlerExecutor;
  /**
   * Holds the client being served, or null.
   */
  private AtomicReference<Socket> currentSocket = new AtomicReference<>();
  /**
   * Volatile so the accept and worker threads see stop() clearing it without taking the lock.
   */
  private volatile boolean running;
  private ServerSocket serverSocket;
  private Logger logger;
  private DeviceProfile deviceProfile;
  private int port;
  private ServerMode mode;
  private NetworkHelper networkHelper;
  private RequestHandler handler;
  private ConnectionSettings session;


  public ControlServer(Context context, DeviceProfile deviceProfile, int port, ServerMode mode,
      Logger logger, JsonHelper jsonHelper, NetworkHelper networkHelper, RequestHandler handler) {
    this.acceptExecutor = Executors.newSingleThreadExecutor();
    this.handlerExecutor = Executors.newFixedThreadPool(127);

    this.logger = logger;
    this.deviceProfile = deviceProfile;
    this.port = port;
    this.mode = mode;
    this.networkHelper = networkHelper;
    this.handler = handler;
  }


  public ControlServer(Context context, DeviceProfile deviceProfile, ServerMode mode,
      Logger logger, JsonHelper jsonHelper, NetworkHelper networkHelper, RequestHandler handler) {
    // Port 0 lets the system pick a free port at start, which then records the port actually
    // bound.
    this(context, deviceProfile, 0, mode, logger, jsonHelper, networkHelper, handler);
  }


  /**
   * Frames a response as two big-endian ints (status byte length, payload byte length) followed by
   * the UTF-8 status and payload; SUCCESS with payload {} gives 8 + 7 + 2 = 17 bytes, starting 00
   * 00 00 07 00 00 00 02.
   */
  private byte[] toBytes(Response response) {
    String status = response.status;
    String payload = response.getPayload();
    byte[] statusBytes = status.getBytes(StandardCharsets.UTF_8);
    byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);
    ByteBuffer buffer = ByteBuffer.allocate(8 + statusBytes.length + payloadBytes.length);
    buffer.putInt(statusBytes.length);
    buffer.putInt(payloadBytes.length);
    buffer.put(statusBytes);
    buffer.put(payloadBytes);
    return buffer.array();
  }
  private void handleSocket(Socket socket) {
    final int[] failCount = {3};
    log("Received connection: " + socket.getRemoteSocketAddress());
    handlerExecutor.execute(() -> {
      // A fresh session per connection, passed to every handle call and to onStop for this client.
      session = SystemUtils.createRemoteEndpoint(socket, port);
      DataInputStream in;
      try {
        if (deviceProfile != null) {
          // A read waiting longer than this many milliseconds throws SocketTimeoutException, which
          // the inner catch treats like any IO error, dropping the client; an interval of 0 means
          // no timeout.
          socket.setSoTimeout(deviceProfile.getPingInterval());
        }
        logger.debug("ControlService", "Start reading from socket");
        in = new DataInputStream(
            new BufferedInputStream(socket.getInputStream())
        );
        // running is checked only between requests; stop() interrupts a blocked read by closing
        // the socket.
        while (running) {
          try {
            Request request = readRequest(in);
            // Without a handler, every request gets this error reply, which does not close the
            // connection.
            Response response = Response.error("No Listeners");
            log("Request payload: " + request.getPayload());
            if (handler != null) {
              response = handler.handle(deviceProfile, session, request);
            }
            if (response == null) {
              // A null result becomes a fatal error, which closes the connection after it is sent.
              response = Response.fatalError("Internal Error");
            }
            log("Received response with close: " + response.isCloseConnection() + "; payload: " + response.getPayload());
            socket.getOutputStream().write(toBytes(response));
            socket.getOutputStream().flush();
            if (response.isCloseConnection()) {
              logger.error("ControlService", "Received close connection error " + response);
              break;
            }
          } catch (IOException | StringIndexOutOfBoundsException e) {
            // Any read or write failure, including end of stream and timeout, ends only this
            // client's loop, not the server.
            log("Handler device error " + e + " mode : " + mode);

            if (mode == ServerMode.ENROLL) {
              if (failCount[0] == 0) {
                failCount[0]--;
              }
            }
            break;
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
        logger.error("ControlService", "Error getting input stream from device " + Log.getStackTraceString(e));
      }

      // Cleanup runs however the loop ended: close the socket if stop() has not, notify the
      // handler, and clear currentSocket so the accept loop can take the next client.
      if (!socket.isClosed()) {
        try {
          logger.debug("ControlService", "Client Socket close invoke");
          socket.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      handler.onStop(deviceProfile, session);
      currentSocket.set(null);
      logger.debug("ControlService", "Stop handler: " + session.getIp());
    });
  }

  /**
   * Reads exactly size bytes in chunks of at most 8192, looping because read may return fewer
   * bytes than asked; size 0 returns an empty string, and size 20000 takes reads of 8192, 8192 and
   * 3616 bytes when each read is filled.
   */
  private String readString(InputStream in, int size) throws IOException {
    if (size < 0) {
      throw new IOException("Invalid payload size: " + size);
    }
    int chunkSize = Math.min(size, 8192);
    byte[] buffer = new byte[chunkSize];
    ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
    int remaining = size;
    while (remaining > 0) {
      int currentSize = in.read(buffer, 0, Math.min(buffer.length, remaining));
      if (currentSize < 0) {
        throw new EOFException("Stream ended before payload was complete");
      }
      out.write(buffer, 0, currentSize);
      remaining -= currentSize;
    }
    return new String(out.toByteArray(), StandardCharsets.UTF_8);
  }

  private Request readRequest(DataInputStream inputStream)
      throws IOException {

    // readInt takes a 4-byte big-endian length and throws EOFException if the stream ends inside
    // it.
    int payloadSize = inputStream.readInt();
    String result = readString(inputStream, payloadSize);
    return new Request(result);

  }

  public void log(String message) {
    // Logging is silenced entirely in GENERATE_RANDOM_PORTS mode.
    if (mode == ServerMode.GENERATE_RANDOM_PORTS) {
      return;
    }
    logger.debug("AndroidNetTAG", "CS: " + (deviceProfile != null ? deviceProfile.getSerial() : "null") + ":" + port + " >> " + message);
  }

  /**
   * A repeated start stops the previous listener first; because port now holds the bound port, a
   * restart after port 0 binds that same port again.
   */
  public synchronized DeviceInfo start() throws IOException {
    log("start() method");
    if (serverSocket != null) {
      stop();
    }
    running = true;
    serverSocket = new ServerSocket(port);
    port = serverSocket.getLocalPort();
    // A restart closes this socket; its accept loop then ends without stopping the new one.
    final ServerSocket listening = serverSocket;
    acceptExecutor.execute(new Runnable() {
      @Override
      public void run() {

        log("execute() runnable method");
        // While a client is current the loop keeps cycling without accepting; it ends when running
        // is cleared or serverSocket is replaced.
        while (running && listening == serverSocket) {
          try {
            if (currentSocket.get() == null) {
              Socket client = listening.accept();
              currentSocket.set(client);
              handleSocket(client);
            }
          } catch (IOException e) {
            e.printStackTrace();
            // The lock keeps this check from interleaving with start() or stop(); a failure on the
            // current listener, including one caused by stop() closing it, shuts the server down.
            synchronized (ControlServer.this) {
              if (listening == serverSocket) stop();
            }
          }
        }
      }
    });
    return new DeviceInfo(
        networkHelper.getLocalIp(),
        networkHelper.getLocalIpAddresses(),
        port
    );
  }

  /**
   * running is cleared before closing so that the accept and read calls, which throw once their
   * sockets close, find it false and their loops exit; false is returned only if a close throws.
   */
  public synchronized boolean stop() {
    log("stop() method");
    try {
      running = false;
      Socket socket = currentSocket.get();
      if (socket != null && !socket.isClosed()) {
        socket.close();
      }
      currentSocket.set(null);
      if (serverSocket != null && !serverSocket.isClosed()) {
        serverSocket.close();
      }
      return true;
    } catch (IOException e) {
      e.printStackTrace();
      logger.error("ControlService", "Stop server error " + Log.getStackTraceString(e));
      return false;
    }
  }

  public enum ServerMode {
    ENROLL,
    ENROLL_TO_GENERAL,
    GENERAL,
    GENERATE_RANDOM_PORTS
  }


  /**
   * handle runs on a worker thread once per request and returns its reply; onStop runs once when
   * that client's connection ends.
   */
  public interface RequestHandler {
    Response handle(DeviceProfile deviceProfile, ConnectionSettings session,
        Request request);

    boolean onStop(DeviceProfile deviceProfile, ConnectionSettings session);
  }

  public static class Response {
    private boolean closeConnection;
    private String status;
    private String payload;

    public Response(String status, String payload) {
      this(status, payload, false);
    }



    Response(String status, String payload, boolean closeConnection) {
      this.status = status;
      this.payload = payload;
      this.closeConnection = closeConnection;
    }

    public static Response success(String payload) {
      return new Response("SUCCESS", payload);
    }

    public static Response fatalError(String reason) {
      // Same ERROR shape as error, but closeConnection makes the server hang up after sending it.
      return new Response("ERROR", "{\"reason\":\"" + reason + "\"}", true);
    }

    public static Response error(String reason) {
      return new Response("ERROR", "{\"reason\":\"" + reason + "\"}");
    }

    /**
     * Expects status, payload and closeConnection members; a missing one makes get return null and
     * the call throw NullPointerException. payload is kept as JSON text, so a string payload keeps
     * its quotes.
     */
    public static Response parse(String data) {
      JsonObject res = new JsonParser().parse(data).getAsJsonObject();
      String status = res.get("status").getAsString();
      String payload = res.get("payload").toString();
      boolean isCloseConnection = res.get("closeConnection").getAsBoolean();
      return new Response(status, payload, isCloseConnection);
    }

    public String getPayload() {
      return payload;
    }

    public boolean isCloseConnection() {
      return closeConnection;
    }
  }

  public static class Request {
    private String payload;

    public Request(String payload) {
      this.payload = payload;
    }

    public String getPayload() {
      return payload;
    }
  }

}
