/*
 * Delegates JSON conversion in both directions to the Gson instance it is given.
 */
package com.belledex.mobile_auto_wirelles.connection2;

import com.google.gson.Gson;

public class JsonHelper {
  private Gson gson;

  public JsonHelper(Gson gson) {
    this.gson = gson;
  }

  public <T> T fromJson(String result, Class<T> clazz) {
    return gson.fromJson(result, clazz);
  }

  public String toJson(Object model) {
    return gson.toJson(model);
  }
}
