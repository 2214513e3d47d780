/*
 * Pairs a Bluetooth device name with its address, mapped to JSON under the same keys and also
 * usable with Java serialization.
 */
package com.belledex.mobile_auto_wirelles.connection;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class BluetoothDeviceInfo implements Serializable {
    @SerializedName(value="name")
    String name;
    @SerializedName(value="address")
    String address;

    public BluetoothDeviceInfo(String name, String address) {
        this.name = name;
        this.address = address;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes, so a null prints as 'null' and an empty name as
        // ''.
        return "BluetoothDeviceInfo{" +
                "name='" + name + '\'' +
                ", address='" + address + '\'' +
                '}';
    }
}
