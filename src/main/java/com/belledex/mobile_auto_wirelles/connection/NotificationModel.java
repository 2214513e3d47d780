/*
 * Describes a notification in JSON form: a title, a description, a list of action buttons, and
 * flags for a stop action and for isShowAAHSInstruction. Each action carries a title, an action
 * string with an argument, and whether it opens the app.
 */
package com.belledex.mobile_auto_wirelles.connection;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NotificationModel {
  public static class NotificationAction {
    @SerializedName(value="title")
    public String title;
    @SerializedName(value="action")
    public String action;
    @SerializedName(value="argument")
    public String argument;
    @SerializedName(value="isOpenApp")
    public boolean isOpenApp;
  }

  @SerializedName(value="title")
  public String title;
  @SerializedName(value="description")
  public String description;
  @SerializedName(value="actions")
  public List<NotificationAction> actions;
  @SerializedName(value="showStopAction")
  public boolean showStopAction;

  @SerializedName(value="isShowAAHSInstruction")
  public boolean isShowAAHSInstruction;

  @Override
  public String toString() {
    // NotificationAction has no toString of its own, so the actions list prints each entry as
    // Object's default class name and hash.
    return "NotificationModel{" +
            "title='" + title + '\'' +
            ", description='" + description + '\'' +
            ", actions=" + actions +
            ", showStopAction=" + showStopAction +
            ", isShowAAHSInstruction=" + isShowAAHSInstruction +
            '}';
  }
}
