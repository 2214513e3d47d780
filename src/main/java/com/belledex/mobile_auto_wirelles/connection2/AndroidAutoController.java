/*
 * Wraps one AaSocketServer transport, an AndroidAutoChecker and a Capabilities value for the
 * Android Auto link. The constructors build the checker and the transport up front. startServer
 * hands the transport whatever Capabilities are current at that moment, so applySettings must run
 * before startServer for its flags to reach the transport. getPort and isConnected read the
 * transport's live state, while isReady only asks the checker. connectToAndroidAuto stands apart
 * from the transport and opens its own loopback connection on a background thread.
 */
package com.belledex.mobile_auto_wirelles.connection2;

import android.content.Context;
import android.util.Log;

import com.belledex.mobile_auto_wirelles.connection.FeatureFlags;
import com.belledex.mobile_auto_wirelles.socket.AaSocketServer;
import com.belledex.mobile_auto_wirelles.services.android_auto.AndroidAutoChecker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class AndroidAutoController {
  private final int port;
  private AndroidAutoChecker androidAutoChecker;
  private AaSocketServer transport;
  private Logger logger;
  private Capabilities capabilities;

  public AndroidAutoController(
      Context context,
      Logger logger,
      NetworkHelper networkHelper,
      int aapPort
  ) {
    // Passes transport port 0 and the loopback host, and keeps aapPort as the value getPort falls
    // back to.
    this(context, logger, networkHelper, 0, "127.0.0.1", aapPort);
  }

  public AndroidAutoController(
      Context context,
      Logger logger,
      NetworkHelper networkHelper,
      int transportPort,
      String transportHost,
      int aapPort
  ) {
    this.logger = logger;
    this.port = aapPort;
    androidAutoChecker = new AndroidAutoChecker(logger);
    transport = new AaSocketServer(context, logger, transportHost, transportPort, 20000);

    // These defaults hold until applySettings replaces them; with them only isDisableOptimization
    // reports true.
    capabilities = Capabilities.defaults();
  }

  public void connectToAndroidAuto() {
      Thread thread = new Thread(new Runnable() {
          @Override
          public void run(){
              String hostname = "127.0.0.1";
              // This local port shadows the field, so the aapPort given to the constructor is not
              // used here.
              int port = 5277;
              InetSocketAddress address = new InetSocketAddress(hostname, port);
              Socket socket = new Socket();
              try {
                  // connect without a timeout waits until the peer accepts or the attempt fails; a
                  // failure is only printed and never reaches the caller.
                  socket.connect(address);
              } catch (IOException e) {
                  e.printStackTrace();
              }
          }
      });
      thread.start();
  }

  public void verifyReady() {
    // Runs the same checks as isReady but discards the result.
    isReady();
  }

  public int getPort() {
    // While the transport runs, its own port is reported; otherwise the aapPort from the
    // constructor is returned.
    if (transport.isRunning()) {
      return transport.getPort();
    }
    return port;
  }

  public Capabilities getCapabilities() {
    return capabilities;
  }

  public boolean isConnected() {
    return transport.isAaConnected();
  }

  public boolean isReady() {
    // Both checks must pass; if Android Auto is not installed, false is returned without asking
    // about compatibility.
    if (!androidAutoChecker.isInstalled()) return false;
    if (!androidAutoChecker.isCompatible()) return false;
    return true;
  }

  public boolean startServer() {
    try {
      // The current capabilities object is handed over here; a later applySettings builds a new
      // object and leaves this one unchanged.
      transport.start(capabilities);
      return true;
    } catch (IOException e) {
      // A start failure is logged with its full stack trace under the AndroidAutoService tag and
      // reported as false.
      e.printStackTrace();
      logger.error("AndroidAutoService", "Error start Android Server: " + Log.getStackTraceString(e));
      return false;
    }
  }

  // Stops the transport server and returns its result.
  public boolean stop() {
    return transport.stopServer();
  }

  public void applySettings(FeatureFlags settings) {
    this.capabilities = Capabilities.fromSettings(settings);
  }

  public static class Capabilities {
    // The field names are the keys of the options JSON; each holds the flag its getter names.
    private boolean videoEnabled;
    private boolean micEnabled;
    private boolean touchEnabled;
    private boolean nightModeEnabled;
    private boolean driverSeatEnabled;
    private boolean gpsEnabled;
    private boolean navigationEnabled;
    private boolean phoneEnabled;
    private boolean mediaEnabled;
    private boolean bluetoothEnabled;

    /**
     * Takes twenty flags in FeatureFlags order but keeps only ten; autorunOption, aaNodeProxyMode,
     * separateNodeProcess, unlimitedWaitingUSB, smartTransfer, customDriver, systemRunner,
     * enableQuickAck, preAccNodeImpl and useLocalHotspot are not stored.
     */
    public Capabilities(
        boolean autorunOption,
        boolean aaNodeProxyMode,
        boolean directAAPort,
        boolean separateNodeProcess,
        boolean unlimitedWaitingUSB,
        boolean testSpeed,
        boolean enableBuffer,
        boolean smartTransfer,
        boolean originalConnect,
        boolean printSpeed,
        boolean enableFlash,
        boolean customDriver,
        boolean smartTransferProxy,
        boolean disableOptimization,
        boolean systemRunner,
        boolean mimAA,
        boolean enableTCPNoDelay,
        boolean enableQuickAck,
        boolean preAccNodeImpl,
        boolean useLocalHotspot
    ) {
      this.videoEnabled = directAAPort;
      this.micEnabled = disableOptimization;
      this.touchEnabled = enableBuffer;
      this.nightModeEnabled = enableFlash;
      this.driverSeatEnabled = enableTCPNoDelay;
      this.gpsEnabled = mimAA;
      this.navigationEnabled = originalConnect;
      this.phoneEnabled = printSpeed;
      this.mediaEnabled = smartTransferProxy;
      this.bluetoothEnabled = testSpeed;
    }
    /**
     * Of the three true arguments only the fourteenth, disableOptimization, is stored, so the
     * first and last have no effect.
     */
    static Capabilities defaults() {
      return new Capabilities(
          true,
          false,
          false,
          false,
          false,
          false,
          false,
          false,
          false,
          false,
          false,
          false,
          false,
          true,
          false,
          false,
          false,
          false,
          false,
          true
      );
    }

    /**
     * Argument position, not name, decides which field each flag lands in.
     */
    static Capabilities fromSettings(FeatureFlags settings) {
      return new Capabilities(
          settings.getAutorunOption(),
          settings.getAaNodeProxyMode(),
          settings.getDirectAAPort(),
          settings.getSeparateNodeProcess(),
          settings.getUnlimitedWaitingUSB(),
          settings.getTestSpeed(),
          settings.getEnableBuffer(),
          settings.getSmartTransfer(),
          settings.getOriginalConnect(),
          settings.getPrintSpeed(),
          settings.getEnableFlash(),
          settings.getCustomDriver(),
          settings.getSmartTransferProxy(),
          settings.getDisableOptimization(),
          settings.getSystemRunner(),
          settings.getMimAA(),
          settings.getEnableTCPNoDelay(),
          settings.getEnableQuickAck(),
          settings.getPreAccNodeImpl(),
          settings.getUseLocalHotspot()
      );
    }

    public boolean isDirectAAPort() {
      return videoEnabled;
    }

    public boolean isDisableOptimization() {
      return micEnabled;
    }

    public boolean isEnableBuffer() {
      return touchEnabled;
    }

    public boolean isEnableFlash() {
      return nightModeEnabled;
    }

    public boolean isEnableTCPNoDelay() {
      return driverSeatEnabled;
    }

    public boolean isMimAA() {
      return gpsEnabled;
    }

    public boolean isOriginalConnect() {
      return navigationEnabled;
    }

    public boolean isPrintSpeed() {
      return phoneEnabled;
    }

    public boolean isSmartTransferProxy() {
      return mediaEnabled;
    }

    public boolean isTestSpeed() {
      return bluetoothEnabled;
    }
  }
}
