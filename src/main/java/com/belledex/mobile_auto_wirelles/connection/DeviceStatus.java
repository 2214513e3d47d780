package com.belledex.mobile_auto_wirelles.connection;

import java.util.List;
import java.util.Objects;

public class DeviceStatus {
  @d.c.e.w.c_2(value = "deviceModel")
  public DeviceProfile deviceModel;
  @d.c.e.w.c_2(value = "deviceConnectedInfo")
  public ConnectionSettings deviceConnectedInfo;
  @d.c.e.w.c_2(value = "isGlobalServiceEnable")
  public boolean isGlobalServiceEnable;
  @d.c.e.w.c_2(value = "aaInfo")
  public AaStatus aaInfo;
  @d.c.e.w.c_2(value = "hasNewDeviceFirmwareVersion")
  public boolean hasNewDeviceFirmwareVersion;
  @d.c.e.w.c_2(value = "bleStatus")
  public com.belledex.mobile_auto_wirelles.connection.DeviceStatus.BleStatus bleStatus;
  @d.c.e.w.c_2(value = "requireActions")
  public List<TipItem> requireActions;
  @d.c.e.w.c_2(value = "adviceActions")
  public List<TipItem> adviceActions;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DeviceStatus that = (DeviceStatus) o;
    // deviceModel, aaInfo, requireActions and adviceActions are dereferenced on this instance, so
    // they must be non-null here. List equality is order-sensitive.
    return isGlobalServiceEnable == that.isGlobalServiceEnable &&
            deviceModel.equals(that.deviceModel) &&
            Objects.equals(deviceConnectedInfo, that.deviceConnectedInfo) &&
            aaInfo.equals(that.aaInfo) &&
            hasNewDeviceFirmwareVersion == that.hasNewDeviceFirmwareVersion &&
            Objects.equals( bleStatus, that.bleStatus) &&
            requireActions.equals(that.requireActions) &&
            adviceActions.equals(that.adviceActions);
  }

  @Override
  public int hashCode() {
    // bleStatus is left out of the hash. Equal objects still hash alike because the hash uses only
    // fields that equals also compares.
    return Objects.hash(deviceModel,
            deviceConnectedInfo,
            isGlobalServiceEnable,
            aaInfo,
            hasNewDeviceFirmwareVersion, requireActions, adviceActions);
  }

  public static class BleStatus {
  }

  public enum TipItemStatus {
    NONE,
    CORRECT,
    WARNING,
    ERROR,
  }

  public static class TipItem {
    @d.c.e.w.c_2(value = "title")
    public String title;
    @d.c.e.w.c_2(value = "description")
    public String description;
    @d.c.e.w.c_2(value = "tipItemStatus")
    public TipItemStatus tipItemStatus;
    @d.c.e.w.c_2(value = "tipItemType")
    public TipItemType tipItemType;
    @d.c.e.w.c_2(value = "value")
    public Object value;

    /**
     * value is compared with its own equals. The enum fields are compared by identity, which is
     * exact for enums.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      TipItem tipItem = (TipItem) o;
      return Objects.equals(title, tipItem.title)
              && Objects.equals(description, tipItem.description)
              && Objects.equals(value, tipItem.value)
              && tipItemStatus == tipItem.tipItemStatus
              && tipItemType == tipItem.tipItemType;
    }

    @Override
    public int hashCode() {
      return Objects.hash(title, description, value, tipItemStatus, tipItemType);
    }
  }

  public enum AndroidAutoAppStatus {
    READY,
    NOT_READY,
    RUNNING,
    NOT_AVAILABLE
  }

  public enum TipItemType {
    NONE,
    WIFI,
    ORIGINAL_FLOW_SUPPORT,
    HU5277_NOT_READY,
    HU5277_FREEZE,
    AUTO_CONNECT_WIFI_DEVICE_HOTSPOT,
    DEVICE_FIRMWARE_UPDATE,
    WIFI_NOT_IN_RANGE,
    NOT_CONNECTED_TO_WIFI,
    HOTSPOT_NOT_ENABLE,
    WIFI_DISABLED,
    WIFI_DISABLED_NO_AUTO_ENABLE,
    WIFI_NO_PERMISSIONS,
    USE_LOCAL_HOTSPOT,
    ERROR_IN_CONNECTION_TO_AA,
    CAR_HU_NOT_FOUND,
    BLE_DISABLED,
    BLE_IN_THE_RANGE,
    BLE_NOT_IN_THE_RANGE,
    BLE_STATUS_CONNECTED,
    DEVICE_CONNECTING_TO_WIFI,
    DEVICE_CONNECTED_TO_WIFI,
    DEVICE_ERROR_CONNECTED_TO_WIFI,
    DEVICE_ERROR_CONNECTED,
    SAME_DEVICE_IN_ENROLL_MODE,
    ANOTHER_DEVICE_IN_ENROLL_MODE,
  }

  public static abstract class AaStatus {
    @d.c.e.w.c_2(value = "aaInfoStatus")
    public AaInfoStatus aaInfoStatus;
    @d.c.e.w.c_2(value = "aaMethodsStatus")
    public AaMethodsStatus aaMethodsStatus;
    @d.c.e.w.c_2(value = "isUseOriginalFlow")
    public boolean isUseOriginalFlow;

    /**
     * Declared abstract so every concrete status must define its own equality for
     * DeviceStatus.equals.
     */
    @Override
    public abstract boolean equals(Object o);
  }

  public static class AaInfoStatus {
    @d.c.e.w.c_2(value="isConnected")
    public boolean isConnected;
    @d.c.e.w.c_2(value="isWaitingHU")
    public boolean isWaitingHU;
    @d.c.e.w.c_2(value="errorMessage")
    public String errorMessage;
    @d.c.e.w.c_2(value="isEnableProxy")
    public boolean isEnableProxy;
  }

  public static class AaMethodsStatus {
    @d.c.e.w.c_2(value="androidAutoAppStatus")
    public com.belledex.mobile_auto_wirelles.connection.DeviceStatus.AndroidAutoAppStatus androidAutoAppStatus;
  }
}
