/*
 * Holds boolean switches read from JSON, each exposed through a read-only getter with no setter.
 * Every field has an initializer, and Gson runs the class's no-argument constructor, so a key
 * missing from the JSON keeps its default rather than falling to false. Code in the same package
 * can still write the fields directly, since they are package-private.
 */
package com.belledex.mobile_auto_wirelles.connection;

import com.google.gson.annotations.SerializedName;

public class FeatureFlags {
    @SerializedName(value="autorunOption")
    boolean autorunOption = false;
    @SerializedName(value="aaNodeProxyMode")
    boolean aaNodeProxyMode = false;
    @SerializedName(value="directAAPort")
    boolean directAAPort = false;
    /**
     * This is one of three flags that default to true, with separateNodeProcess and
     * useLocalHotspot; the other eighteen default to false.
     */
    @SerializedName(value="checkIdentifiers")
    boolean checkIdentifiers = true;
    @SerializedName(value="separateNodeProcess")
    boolean separateNodeProcess = true;
    @SerializedName(value="unlimitedWaitingUSB")
    boolean unlimitedWaitingUSB = false;
    @SerializedName(value="testSpeed")
    boolean testSpeed = false;
    @SerializedName(value="enableBuffer")
    boolean enableBuffer = false;
    @SerializedName(value="smartTransfer")
    boolean smartTransfer = false;
    @SerializedName(value="originalConnect")
    boolean originalConnect = false;
    @SerializedName(value="printSpeed")
    boolean printSpeed = false;
    @SerializedName(value="enableFlash")
    boolean enableFlash = false;
    @SerializedName(value="customDriver")
    boolean customDriver = false;
    @SerializedName(value="smartTransferProxy")
    boolean smartTransferProxy = false;
    @SerializedName(value="disableOptimization")
    boolean disableOptimization = false;
    @SerializedName(value="systemRunner")
    boolean systemRunner = false;
    @SerializedName(value="mimAA")
    boolean mimAA = false;
    @SerializedName(value="enableTCPNoDelay")
    boolean enableTCPNoDelay = false;
    @SerializedName(value="enableQuickAck")
    boolean enableQuickAck = false;
    @SerializedName(value="preAccNodeImpl")
    boolean preAccNodeImpl = false;
    /**
     * Defaults to true, so an absent key leaves the local hotspot option on.
     */
    @SerializedName(value="useLocalHotspot")
    boolean useLocalHotspot = true;

    /**
     * Each getter name is get plus the field name, and the field name matches its JSON key.
     */
    public boolean getAaNodeProxyMode() {
        return aaNodeProxyMode;
    }

    public boolean getAutorunOption() {
        return autorunOption;
    }

    public boolean getCheckIdentifiers() {
        return checkIdentifiers;
    }

    public boolean getCustomDriver() {
        return customDriver;
    }

    public boolean getDirectAAPort() {
        return directAAPort;
    }

    public boolean getDisableOptimization() {
        return disableOptimization;
    }

    public boolean getEnableBuffer() {
        return enableBuffer;
    }

    public boolean getEnableFlash() {
        return enableFlash;
    }

    public boolean getEnableQuickAck() {
        return enableQuickAck;
    }

    public boolean getEnableTCPNoDelay() {
        return enableTCPNoDelay;
    }

    public boolean getMimAA() {
        return mimAA;
    }

    public boolean getOriginalConnect() {
        return originalConnect;
    }

    public boolean getPreAccNodeImpl() {
        return preAccNodeImpl;
    }

    public boolean getPrintSpeed() {
        return printSpeed;
    }

    public boolean getSeparateNodeProcess() {
        return separateNodeProcess;
    }

    public boolean getSmartTransfer() {
        return smartTransfer;
    }

    public boolean getSmartTransferProxy() {
        return smartTransferProxy;
    }

    public boolean getSystemRunner() {
        return systemRunner;
    }

    public boolean getTestSpeed() {
        return testSpeed;
    }

    public boolean getUnlimitedWaitingUSB() {
        return unlimitedWaitingUSB;
    }

    public boolean getUseLocalHotspot() {
        return useLocalHotspot;
    }
}
