/*
 * Sets a view's background drawable through View.setBackground.
 */
package jp.obnotia.vamp;

import android.graphics.drawable.Drawable;
import android.view.View;

public final class DrawableUtils {

  public static void setBackground(View view, Drawable drawable) {
    view.setBackground(drawable);
  }
}
