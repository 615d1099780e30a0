/*
 * Debug-gated wrapper over Android Log under one tag. DEBUG starts false and
 * VAMPWrapper.setDebugMode switches it, so each method here prints nothing until debug mode is on.
 */
package jp.obnotia.vampcocos2dx;

import android.util.Log;

/**
 * When debug flag is set to true, output logging.
 */
final class VAMPCocosLogger {

  public static String TAG = "VAMPCocos2dx";

  public static boolean DEBUG = false;

  private static String getTag() {
    return TAG;
  }

  public static void d(String msg) {
    if (DEBUG) {
      Log.d(getTag(), msg);
    }
  }

  public static void i(String msg) {
    if (DEBUG) {
      Log.i(getTag(), msg);
    }
  }

  public static void w(String msg) {
    if (DEBUG) {
      Log.w(getTag(), msg);
    }
  }

  public static void e(String msg) {
    if (DEBUG) {
      Log.e(getTag(), msg);
    }
  }
}
