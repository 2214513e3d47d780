package com.belledex.mobile_auto_wirelles.connection;

/**
 * Only checkIdentifiers, separateNodeProcess and useLocalHotspot start true; every other flag
 * starts false. The fields are package-private with no setters, so outside this package they are
 * read-only through the getters.
 */
public class FeatureFlags {
    @d.c.e.w.c_2(value="autorunOption")
    boolean autorunOption = false;
    @d.c.e.w.c_2(value="aaNodeProxyMode")
    boolean aaNodeProxyMode = false;
    @d.c.e.w.c_2(value="directAAPort")
    boolean directAAPort = false;
    @d.c.e.w.c_2(value="checkIdentifiers")
    boolean checkIdentifiers = true;
    @d.c.e.w.c_2(value="separateNodeProcess")
    boolean separateNodeProcess = true;
    @d.c.e.w.c_2(value="unlimitedWaitingUSB")
    boolean unlimitedWaitingUSB = false;
    @d.c.e.w.c_2(value="testSpeed")
    boolean testSpeed = false;
    @d.c.e.w.c_2(value="enableBuffer")
    boolean enableBuffer = false;
    @d.c.e.w.c_2(value="smartTransfer")
    boolean smartTransfer = false;
    @d.c.e.w.c_2(value="originalConnect")
    boolean originalConnect = false;
    @d.c.e.w.c_2(value="printSpeed")
    boolean printSpeed = false;
    @d.c.e.w.c_2(value="enableFlash")
    boolean enableFlash = false;
    @d.c.e.w.c_2(value="customDriver")
    boolean customDriver = false;
    @d.c.e.w.c_2(value="smartTransferProxy")
    boolean smartTransferProxy = false;
    @d.c.e.w.c_2(value="disableOptimization")
    boolean disableOptimization = false;
    @d.c.e.w.c_2(value="systemRunner")
    boolean systemRunner = false;
    @d.c.e.w.c_2(value="mimAA")
    boolean mimAA = false;
    @d.c.e.w.c_2(value="enableTCPNoDelay")
    boolean enableTCPNoDelay = false;
    @d.c.e.w.c_2(value="enableQuickAck")
    boolean enableQuickAck = false;
    @d.c.e.w.c_2(value="preAccNodeImpl")
    boolean preAccNodeImpl = false;
    @d.c.e.w.c_2(value="useLocalHotspot")
    boolean useLocalHotspot = true;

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
