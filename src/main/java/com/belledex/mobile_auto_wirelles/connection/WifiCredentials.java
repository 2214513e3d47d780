/*
 * Supplies the network name, password and BSSID behind DeviceProfile.Gateway, each filled from the
 * JSON key matching its field.
 */
package com.belledex.mobile_auto_wirelles.connection;

import com.google.gson.annotations.SerializedName;

public class WifiCredentials extends DeviceProfile.Gateway {
    @Override
    public String getBssid() {
        return bssid;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getPassword() {
        return password;
    }

    /**
     * There is no constructor taking these fields, so they are set only by deserialization or by
     * same-package code.
     */
    @SerializedName(value="name")
    String name;
    @SerializedName(value="password")
    String password;
    @SerializedName(value="bssid")
    String bssid;
}
