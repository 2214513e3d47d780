/*
 * Holds the Android Auto state flags sent as JSON, on top of the info, method and original-flow
 * fields inherited from DeviceStatus.AaStatus. The constructor fixes the service and
 * default-device flags, and the four setters fill the rest one at a time. Equality then covers
 * both its own and the inherited fields, so two snapshots can be compared to detect a change.
 */
package com.belledex.mobile_auto_wirelles.connection;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class AndroidAutoStatus extends DeviceStatus.AaStatus {
    @SerializedName(value="isAAServiceRunning")
    private boolean isAAServiceRunning;
    @SerializedName(value="isDefaultAADevice")
    private boolean isDefaultAADevice;
    @SerializedName(value="enabled")
    private boolean enabled;
    @SerializedName(value="running")
    private boolean running;
    @SerializedName(value="forceStop")
    private boolean forceStop;
    @SerializedName(value="mode")
    private boolean mode;

    /**
     * The other four flags start false, and the inherited status objects stay null until assigned.
     */
    public AndroidAutoStatus(boolean isAAServiceRunning, boolean isDefaultAADevice) {
        this.isAAServiceRunning = isAAServiceRunning;
        this.isDefaultAADevice = isDefaultAADevice;
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public void setRunning(boolean b) {
        running = b;
    }

    public void setForceStop(boolean b) {
        forceStop = b;
    }

    public void setMode(boolean b) {
        mode = b;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AndroidAutoStatus that = (AndroidAutoStatus) o;
        // Both inherited status objects go through Objects.equals, so two null values count as a
        // match.
        return isAAServiceRunning == that.isAAServiceRunning && isDefaultAADevice == that.isDefaultAADevice
                && enabled == that.enabled && running == that.running && forceStop == that.forceStop
                && mode == that.mode && isUseOriginalFlow == that.isUseOriginalFlow
                && Objects.equals(aaInfoStatus, that.aaInfoStatus) && Objects.equals(aaMethodsStatus, that.aaMethodsStatus);
    }

    @Override
    public int hashCode() {
        // Hashes only the seven boolean fields. Leaving out the two status objects still keeps
        // equal objects on equal hashes, because equals also requires every one of those flags to
        // match.
        return Objects.hash(isAAServiceRunning, isDefaultAADevice, enabled, running, forceStop, mode, isUseOriginalFlow);
    }
}
