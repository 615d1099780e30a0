/*
 * Stores or clears the Activity that VAMPWrapper calls need; before init and after fin, those
 * calls log a warning instead of reaching the SDK.
 */
package jp.obnotia.vampcocos2dx;

import android.app.Activity;

/**
 * VAMPSDK config class
 */
public final class VAMPCocos2dx {
  public static void init(Activity activity) {
    VAMPWrapper.activity = activity;

  }

  public static void fin() {
    VAMPWrapper.activity = null;
  }
}
