/*
 * Describes a paired device as read from JSON: its ports, phone UUID, serial, current gateway and
 * ping timing, with nested types mapped to their own keys. getPingInterval derives the ping window
 * from the optional timing block and NetworkConfig. getSerial tolerates a missing identifiers
 * block. Equality looks only at ports and phone UUID.
 */
package com.belledex.mobile_auto_wirelles.connection;

import com.google.gson.annotations.SerializedName;

import com.belledex.mobile_auto_wirelles.flutter.NetworkConfig;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class DeviceProfile implements Serializable {

    public static class Timing {
        @SerializedName(value = "pingIntervalInMillis")
        long pingIntervalInMillis;
    }

    public static class Identifiers {
        @SerializedName(value = "serial")
        String serial;
    }

    /**
     * Concrete subclasses such as WifiCredentials supply the gateway name, password and BSSID.
     */
    public static abstract class Gateway {
        public abstract String getName();

        public abstract String getPassword();

        public abstract String getBssid();
    }

    @SerializedName(value = "ports")
    private List<Integer> ports;
    @SerializedName(value = "uuidPhone")
    private String uuidPhone;
    @SerializedName(value = "identifiers")
    private Identifiers identifiers;
    @SerializedName(value = "currentGateway")
    private Gateway currentGateway;
    @SerializedName(value = "settings")
    private Timing settings;

    public DeviceProfile() {
    }

    public DeviceProfile(List<Integer> ports) {
        this.ports = ports;
    }

    public Gateway getCurrentGateway() {
        return currentGateway;
    }

    public List<Integer> getPorts() {
        return ports;
    }

    /**
     * Starts from NetworkConfig.timeoutMillis, swaps in the profile's own interval when a settings
     * block is present, then multiplies by NetworkConfig.retryCount. With a 2000 ms interval and a
     * retry count of 3 the result is 6000.
     */
    public int getPingInterval() {
       int interval = NetworkConfig.timeoutMillis;
       if (settings != null) {
           // The long interval is narrowed to int before the multiplication.
           interval = (int) settings.pingIntervalInMillis;
       }
       return NetworkConfig.retryCount * interval;
    }

    public String getSerial() {
        // Returns null rather than throwing when the JSON had no identifiers block.
        if(identifiers == null) return null;
        return identifiers.serial;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DeviceProfile that = (DeviceProfile) o;
        return ports.equals(that.ports) &&
                Objects.equals(uuidPhone, that.uuidPhone);
    }

    @Override
    public int hashCode() {
        return Objects.hash(ports, uuidPhone);
    }
}
