/*
 * Logs an error with its throwable at error level under the tag VAMP, the tag Logger also uses.
 */
package jp.obnotia.vamp.log;

import android.util.Log;

/**
 * The ad player's log.
 */
public final class SdkLogger {
  private static final String TAG = "VAMP";

  public static void error(String message, Throwable throwable) {
    Log.e(TAG, message, throwable);
  }
}
