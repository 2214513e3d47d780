/*
 * Forwards debug and error messages to Android's Log under the caller's tag.
 */
package com.belledex.mobile_auto_wirelles.connection2;

import android.util.Log;

public class Logger {
  public void debug(String tag, String text) {
    Log.d(tag, text);

  }

  public void error(String tag, String text) {
    Log.e(tag, text);
  }
}
