/*
 * Gathers the whole reported device state: the device profile, connection settings, service and
 * firmware flags, Android Auto status, Bluetooth LE status, and two lists of tips. The nested
 * types and enums model these parts. TipItem pairs a message and a severity with a kind taken from
 * TipItemType. Each data type defines value equality, so two snapshots can be compared field by
 * field.
 */
package com.belledex.mobile_auto_wirelles.connection;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Objects;

public class DeviceStatus {
  @SerializedName(value = "deviceModel")
  public DeviceProfile deviceModel;
  @SerializedName(value = "deviceConnectedInfo")
  public ConnectionSettings deviceConnectedInfo;
  @SerializedName(value = "isGlobalServiceEnable")
  public boolean isGlobalServiceEnable;
  /**
   * Declared with the abstract AaStatus type; AndroidAutoStatus is the concrete subclass that
   * supplies its equality.
   */
  @SerializedName(value = "aaInfo")
  public AaStatus aaInfo;
  @SerializedName(value = "hasNewDeviceFirmwareVersion")
  public boolean hasNewDeviceFirmwareVersion;
  @SerializedName(value = "bleStatus")
  public BleStatus bleStatus;
  /**
   * Tips are split into two lists: actions the user must take and actions that are only advised.
   */
  @SerializedName(value = "requireActions")
  public List<TipItem> requireActions;
  @SerializedName(value = "adviceActions")
  public List<TipItem> adviceActions;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    DeviceStatus that = (DeviceStatus) o;
    // List equality is order-sensitive, so the same tips in a different order make two statuses
    // unequal.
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
    // Leaving bleStatus out of the hash keeps the contract, because every BleStatus hashes to 0.
    return Objects.hash(deviceModel,
            deviceConnectedInfo,
            isGlobalServiceEnable,
            aaInfo,
            hasNewDeviceFirmwareVersion, requireActions, adviceActions);
  }

  /**
   * Has no fields, so any two instances are equal and share hash 0.
   */
  public static class BleStatus {
    @Override
    public boolean equals(Object o) {
      return this == o || (o != null && getClass() == o.getClass());
    }

    @Override
    public int hashCode() {
      return 0;
    }
  }

  /**
   * Gson writes enum constants by name, so renaming a constant changes the JSON while reordering
   * does not.
   */
  public enum TipItemStatus {
    NONE,
    CORRECT,
    WARNING,
    ERROR,
  }

  public static class TipItem {
    @SerializedName(value = "title")
    public String title;
    @SerializedName(value = "description")
    public String description;
    @SerializedName(value = "tipItemStatus")
    public TipItemStatus tipItemStatus;
    @SerializedName(value = "tipItemType")
    public TipItemType tipItemType;
    /**
     * Free-form payload; equality relies on the runtime object's own equals.
     */
    @SerializedName(value = "value")
    public Object value;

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

  /**
   * Readiness of the Android Auto app, carried by AaMethodsStatus.
   */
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

  /**
   * Shared Android Auto fields. Redeclaring equals as abstract forces every concrete subclass to
   * write its own comparison instead of inheriting identity equality from Object.
   */
  public static abstract class AaStatus {
    @SerializedName(value = "aaInfoStatus")
    public AaInfoStatus aaInfoStatus;
    @SerializedName(value = "aaMethodsStatus")
    public AaMethodsStatus aaMethodsStatus;
    @SerializedName(value = "isUseOriginalFlow")
    public boolean isUseOriginalFlow;

    @Override
    public abstract boolean equals(Object o);
  }

  /**
   * State of the Android Auto link, including whether the head unit is awaited and the last error
   * text.
   */
  public static class AaInfoStatus {
    @SerializedName(value="isConnected")
    public boolean isConnected;
    @SerializedName(value="isWaitingHU")
    public boolean isWaitingHU;
    @SerializedName(value="errorMessage")
    public String errorMessage;
    @SerializedName(value="isEnableProxy")
    public boolean isEnableProxy;

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      AaInfoStatus that = (AaInfoStatus) o;
      // errorMessage goes through Objects.equals, so two null messages match.
      return isConnected == that.isConnected
              && isWaitingHU == that.isWaitingHU
              && Objects.equals(errorMessage, that.errorMessage)
              && isEnableProxy == that.isEnableProxy;
    }

    @Override
    public int hashCode() {
      return Objects.hash(isConnected, isWaitingHU, errorMessage, isEnableProxy);
    }
  }

  public static class AaMethodsStatus {
    @SerializedName(value="androidAutoAppStatus")
    public AndroidAutoAppStatus androidAutoAppStatus;

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      // Comparing the enum by reference is enough, because each enum constant is a single
      // instance.
      return androidAutoAppStatus == ((AaMethodsStatus) o).androidAutoAppStatus;
    }

    @Override
    public int hashCode() {
      return Objects.hash(androidAutoAppStatus);
    }
  }
}
