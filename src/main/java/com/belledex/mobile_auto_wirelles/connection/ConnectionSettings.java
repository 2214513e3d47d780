/*
 * Records an IP address with a remote port and a local port as a JSON-mapped value object. Only
 * the IP has a getter, while equality and hashing use all three fields.
 */
package com.belledex.mobile_auto_wirelles.connection;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class ConnectionSettings {
    @SerializedName(value="ip")
    private String ip;
    @SerializedName(value="remotePort")
    private int remotePort;
    @SerializedName(value="port")
    private int port;

    public ConnectionSettings(String ip, int remotePort, int port) {
        this.ip = ip;
        this.remotePort = remotePort;
        this.port = port;
    }

    public String getIp() {
        return ip;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ConnectionSettings that = (ConnectionSettings) o;
        // Ports compare by value and the IP through Objects.equals, so two settings with null IPs
        // and the same ports are equal.
        return remotePort == that.remotePort && port == that.port && Objects.equals(ip, that.ip);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ip, remotePort, port);
    }
}
