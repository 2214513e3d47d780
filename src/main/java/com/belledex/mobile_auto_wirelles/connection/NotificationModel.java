package com.belledex.mobile_auto_wirelles.connection;

import java.util.List;

public class NotificationModel {
  public static class NotificationAction {
    @d.c.e.w.c_2(value="title")
    public String title;
    @d.c.e.w.c_2(value="action")
    public String action;
    @d.c.e.w.c_2(value="argument")
    public String argument;
    @d.c.e.w.c_2(value="isOpenApp")
    public boolean isOpenApp;
  }

  @d.c.e.w.c_2(value="title")
  public String title;
  @d.c.e.w.c_2(value="description")
  public String description;
  @d.c.e.w.c_2(value="actions")
  public List<com.belledex.mobile_auto_wirelles.connection.NotificationModel.NotificationAction> actions;
  @d.c.e.w.c_2(value="showStopAction")
  public boolean showStopAction;

  @d.c.e.w.c_2(value="isShowAAHSInstruction")
  public boolean isShowAAHSInstruction;

  /**
   * actions prints through List.toString. NotificationAction does not override toString, so each
   * action shows as a class name and hash code.
   */
  @Override
  public String toString() {
    return "NotificationModel{" +
            "title='" + title + '\'' +
            ", description='" + description + '\'' +
            ", actions=" + actions +
            ", showStopAction=" + showStopAction +
            ", isShowAAHSInstruction=" + isShowAAHSInstruction +
            '}';
  }
}
