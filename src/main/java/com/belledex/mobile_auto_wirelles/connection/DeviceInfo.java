package com.belledex.mobile_auto_wirelles.connection;

import java.util.List;

public class DeviceInfo {

    @d.c.e.w.c_2(value="deviceModel")
    private String deviceModel;
    @d.c.e.w.c_2(value="deviceModel")
    private int version;

    /**
     * deviceModel is never null after construction, because a null argument becomes an empty
     * string.
     */
    public DeviceInfo(String deviceModel, List<String> manifestJsonSnippets, int version) {
        this.deviceModel = deviceModel;
        if(this.deviceModel == null) this.deviceModel = "";
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
