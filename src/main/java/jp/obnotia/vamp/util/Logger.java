/*
 * Writes the SDK's log messages under the tag VAMP.
 */
package jp.obnotia.vamp.util;

import android.util.Log;

/**
 * The SDK's log. Debug messages are written only in debug mode; errors always.
 */
public final class Logger {
  private static final String TAG = "VAMP";

  /**
   * Set through VAMP.setDebugMode and false until then, so debug messages are dropped by default.
   */
  private static boolean debugMode = false;

  public static void setDebugMode(boolean debugMode) {
    Logger.debugMode = debugMode;
  }

  public static void debug(String message) {
    if (debugMode) {
      Log.d(TAG, message);
    }
  }

  public static void error(String message) {
    Log.e(TAG, message);
  }
}
