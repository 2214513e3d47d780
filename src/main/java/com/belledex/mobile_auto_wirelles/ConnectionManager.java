/*
 * Runs one GENERAL-mode ControlServer for every port of every device profile and keeps the ones
 * that started, so they can all be stopped together. startAll and stopAll are synchronized on the
 * manager. A stop that arrives while the start loop runs therefore waits until every port has been
 * tried, and then stops all of them. The static allocatePorts is independent of this state: it
 * opens short-lived servers in GENERATE_RANDOM_PORTS mode only to learn port numbers.
 */
package com.belledex.mobile_auto_wirelles;

import android.content.Context;
import android.util.Log;

import com.belledex.mobile_auto_wirelles.connection.DeviceProfile;
import com.belledex.mobile_auto_wirelles.connection2.ControlServer;
import com.belledex.mobile_auto_wirelles.connection2.JsonHelper;
import com.belledex.mobile_auto_wirelles.connection2.Logger;
import com.belledex.mobile_auto_wirelles.connection2.NetworkHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves each port of each device profile with a ControlServer in GENERAL mode. The service starts
 * the servers on its executor and may stop them from the main thread meanwhile.
 */
public class ConnectionManager {
    private static final String TAG = "ConnectionManager";
    private final List<DeviceProfile> profiles;
    private final Logger logger;
    private final JsonHelper jsonHelper;
    private final NetworkHelper networkHelper;
    /**
     * Holds only servers whose start() returned, and is guarded by the manager's lock through
     * startAll and stopAll.
     */
    private final List<ControlServer> servers = new ArrayList<>();

    public ConnectionManager(List<DeviceProfile> profiles, Logger logger, JsonHelper jsonHelper,
                             NetworkHelper networkHelper) {
        this.profiles = profiles;
        this.logger = logger;
        this.jsonHelper = jsonHelper;
        this.networkHelper = networkHelper;
    }

    /**
     * n free ports: n servers in GENERATE_RANDOM_PORTS mode are opened together, so the ports
     * differ, and closed again once their ports are read.
     */
    public static List<Integer> allocatePorts(Context context, Logger logger, JsonHelper jsonHelper,
                                              NetworkHelper networkHelper, int n) {
        List<Integer> ports = new ArrayList<>();
        List<ControlServer> servers = new ArrayList<>();
        try {
            // With n of 0 nothing is opened and an empty list is returned.
            for (int i = 0; i < n; i++) {
                ControlServer server = new ControlServer(context, null, ControlServer.ServerMode.GENERATE_RANDOM_PORTS,
                        logger, jsonHelper, networkHelper, null);
                // The server is recorded before start() so that the stop loop below also reaches a
                // server whose start fails.
                servers.add(server);
                // The value of getVersion() on what start() returns is recorded as the port.
                ports.add(server.start().getVersion());
            }
        } catch (IOException e) {
            // An IOException ends the loop early, so the list can hold fewer than n ports; for
            // example, a failure on the third of five servers returns two ports.
            logger.error(TAG, "Allocate ports error " + Log.getStackTraceString(e));
        }
        // Servers are stopped only after all have started; stopping each one at once could let the
        // next start get the same port.
        for (ControlServer server : servers) server.stop();
        return ports;
    }

    /**
     * A port that fails to start is logged and skipped, and the remaining ports and profiles are
     * still tried.
     */
    public synchronized void startAll(Context context, ControlServer.RequestHandler handler) {
        for (DeviceProfile profile : profiles) {
            for (Integer port : profile.getPorts()) {
                ControlServer server = new ControlServer(context, profile, port, ControlServer.ServerMode.GENERAL,
                        logger, jsonHelper, networkHelper, handler);
                try {
                    server.start();
                    // Adding only after a successful start means stopAll never calls stop on a
                    // server that did not open.
                    servers.add(server);
                } catch (IOException e) {
                    logger.error(TAG, "Start server on " + port + " error " + Log.getStackTraceString(e));
                }
            }
        }
    }

    public synchronized void stopAll() {
        for (ControlServer server : servers) server.stop();
        // Clearing the list means a later stopAll does not stop the same servers twice, and a new
        // startAll begins from an empty list.
        servers.clear();
    }
}
