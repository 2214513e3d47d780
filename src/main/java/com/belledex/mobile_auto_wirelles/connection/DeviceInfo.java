/*
 * Carries a device model name and an integer version for JSON, and never stores the model as null.
 */
package com.belledex.mobile_auto_wirelles.connection;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DeviceInfo {

    @SerializedName(value="deviceModel")
    private String deviceModel;
    @SerializedName(value="version")
    private int version;

    public DeviceInfo(String deviceModel, List<String> ipAddresses, int version) {
        this.deviceModel = deviceModel;
        // Turning a null model into an empty string makes the JSON carry "" for the key instead of
        // Gson omitting it.
        if(this.deviceModel == null) this.deviceModel = "";
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
