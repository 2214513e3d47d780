/*
 * Packs a host address and port with a direct-port flag into a JSON object, with the address and
 * port nested under hostPort. It has no getters, so its values are reachable only through
 * serialization or reflection.
 */
package com.belledex.mobile_auto_wirelles.connection;

import com.google.gson.annotations.SerializedName;

public class ServiceConfig {
    public static class HostPort {
        @SerializedName(value="address")
        private String address;
        @SerializedName(value="port")
        private int port;

        public HostPort(String address, int port) {
            this.address = address;
            this.port = port;
        }
    }

    @SerializedName(value="hostPort")
    private HostPort hostPort;
    @SerializedName(value="isDirectAAPort")
    private boolean isDirectAAPort;

    /**
     * Stores the given HostPort as is; passing null leaves hostPort null.
     */
    public ServiceConfig(HostPort hostPort,
                         boolean isDirectAAPort) {
        this.hostPort = hostPort;
        this.isDirectAAPort = isDirectAAPort;
    }

}
