package com.belledex.mobile_auto_wirelles.connection;

public class AndroidAutoStatus {
    public AndroidAutoStatus(boolean isAAServiceRunning, boolean isDefaultAADevice) {
    }

    public void setEnabled(boolean b) {
    }

    public void setRunning(boolean b) {
    }
}
