/*
 * Abstract full-frame overlay that subclasses build in initView, with two images shown one at a
 * time, an optional counter label and buttons that carry tags. The constructor runs initView and
 * then wires clicks on primaryImage and secondImage to the listener's onFirstClick and
 * onSecondClick. For that wiring to happen, subclasses must assign those fields inside initView.
 * Buttons registered with bindTag send their clicks through onClick and notifyTag to onTagSelected
 * on the single stored listener. While that listener is null, every event is dropped.
 */
package jp.obnotia.vamp.player.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;

import jp.obnotia.vamp.DrawableUtils;
import jp.obnotia.vamp.log.SdkLogger;
import jp.obnotia.vamp.player.VAMPPlayerError;

public abstract class OverlayView extends FrameLayout implements View.OnClickListener {

  /**
   * Receives user actions from the overlay; each call comes from a view click handler.
   */
  public interface OverlayListener {

    void onTagSelected(String tag);

    void onFirstClick();

    void onSecondClick();
  }

  private OverlayListener listener;

  protected ImageView primaryImage;

  protected ImageView secondImage;

  protected TextView counterText;

  /**
   * initView runs inside this superclass constructor, before any subclass field initializers, so a
   * subclass field that has an initializer would overwrite what initView stored in it. The null
   * checks let a subclass leave out either image, which then gets no click handler.
   */
  public OverlayView(@NonNull Context context) {
    super(context);
    this.initView(context);

    if (primaryImage != null) {
      primaryImage.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View v) {
          if (listener != null) {
            listener.onFirstClick();
          }
        }
      });
    }
    if (secondImage != null) {
      secondImage.setOnClickListener(new OnClickListener() {
        @Override public void onClick(View v) {
          if (listener != null) {
            listener.onSecondClick();
          }
        }
      });
    }
  }

  /**
   * Gives v a fixed square of sideSize by sideSize pixels, placed by gravity, with the same
   * padding inside and margin outside on all four sides. Alpha is reset to opaque and the
   * background to transparent first. Only FrameLayout parameters are set, so v must belong to a
   * FrameLayout.
   */
  protected static void layoutView(View v, int gravity, int sideSize, int padding, int margin) {
    v.setAlpha(1.0f);
    v.setBackgroundColor(Color.TRANSPARENT);
    v.setPadding(padding, padding, padding, padding);
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(sideSize, sideSize);
    params.gravity = gravity;
    params.setMargins(margin, margin, margin, margin);
    v.setLayoutParams(params);
  }

  // Sizes are fixed values scaled to the screen; the size parameters are not used.
  protected final TextView addLabel(int defaultSize, String value, ViewGroup group, int labelWidth, int radius, int margin) {
    DisplayMetrics metrics = this.getResources().getDisplayMetrics();
    float density = metrics.density;
    TextView label = new TextView(this.getContext());
    label.setText(value);
    label.setTextColor(Color.WHITE);
    // scale stays 1 when the shorter screen side is 200 px or less; otherwise it is that side
    // divided by 480. Example: a 720x1280 screen gives scale 1.5, 22.5 px text, a minimum width of
    // 150 px and a corner radius of 11.25 px.
    float scale = 1.0f;
    final float threshold = 200.0f;
    float screenSize = Math.min(metrics.widthPixels, metrics.heightPixels);
    if (screenSize > threshold) {
      float defaultScreenSize = 480.0f;
      scale = screenSize / defaultScreenSize;
      float currentSize = scale * 15.0f;
      label.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentSize);
    } else {
      // Small screens get a fixed 12 sp, the unit setTextSize(float) uses, while the larger branch
      // sets raw pixels.
      label.setTextSize(12.0f);
    }
    // Padding scales with density only, and horizontal padding is twice the vertical: density 2
    // gives pt 10, so 20 px left and right and 10 px top and bottom.
    int pt = (int) Math.floor(5.0f * density);
    label.setPadding(pt << 1, pt, pt << 1, pt);
    label.setGravity(Gravity.CENTER);
    int minWidth = (int) (scale * 100.0f);
    label.setMinWidth(minWidth);
    GradientDrawable gd = new GradientDrawable();
    gd.setShape(GradientDrawable.RECTANGLE);
    // Half-transparent black fill with a 1 px white border.
    gd.setColor(Color.argb(0x80, 0x00, 0x00, 0x00));
    gd.setStroke(1, Color.WHITE);
    gd.setCornerRadius(7.5f * scale);
    DrawableUtils.setBackground(label, gd);
    FrameLayout.LayoutParams params =
        new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
    // The label sits in the bottom-right corner of group, and its margin scales with both density
    // and scale, e.g. 5 x 2 x 1.5 = 15 px.
    params.gravity = Gravity.RIGHT | Gravity.BOTTOM;
    int labelMargin = (int) Math.floor(5.0f * density * scale);
    params.setMargins(labelMargin, labelMargin, labelMargin, labelMargin);
    group.addView(label, params);
    return label;
  }

  protected abstract void initView(@NonNull Context context);

  public void onReset() {
  }

  public abstract void onPrepare();

  public abstract void onFinish();

  /**
   * Updates counter text
   *
   * @param count Number put on.
   */
  public final void setCounter(int count) {
    // Does nothing when the subclass created no counter label.
    if (this.counterText != null) {
      this.counterText.setText(Integer.toString(count));
    }
  }

  public abstract void onTagSelected(String tag);

  public final void setListener(OverlayListener listener) {
    this.listener = listener;
  }

  /**
   *
   * @param view {@link View} to set tag.
   * @param tag Tag of button.
   * @param disableLongClick Switch of long click.
   */
  protected final void bindTag(View view, String tag, boolean disableLongClick) {
    // onClick reads this tag later; only String tags reach notifyTag.
    view.setTag(tag);
    view.setOnClickListener(this);
    // When set, long presses are consumed, so they start no other long-click behaviour.
    if (disableLongClick) {
      view.setOnLongClickListener(new ConsumeLongClickListener());
    }
  }

  protected final void loadAsset(ImageView imageView, String key) {
    Context context = this.getContext();
    try {
      // key is a path inside the app's assets. Any exception while opening or reading is logged as
      // an unspecified player error, and the image is left as it was.
      InputStream inputStream = context.getResources().getAssets().open(key);
      Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
      inputStream.close();
      imageView.setImageBitmap(bitmap);
    } catch (Exception e) {
      SdkLogger.error(VAMPPlayerError.UNSPECIFIED.toString(), e);
    }
  }

  protected final void notifyTag(String tag) {
    if (this.listener != null) {
      this.listener.onTagSelected(tag);
    }
  }

  /**
   * The other image becomes INVISIBLE rather than GONE, so it keeps its layout space and switching
   * does not reflow the overlay.
   */
  public final void showFirst() {
    if (this.primaryImage != null) {
      this.primaryImage.setVisibility(View.VISIBLE);
    }
    if (this.secondImage != null) {
      this.secondImage.setVisibility(View.INVISIBLE);
    }
  }

  public final void showSecond() {
    if (this.primaryImage != null) {
      this.primaryImage.setVisibility(View.INVISIBLE);
    }
    if (this.secondImage != null) {
      this.secondImage.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Shared click handler for every view registered through bindTag; a view whose tag is missing or
   * is not a String is ignored.
   */
  @Override public void onClick(View view) {
    if (view != null) {
      Object tag = view.getTag();
      if (tag != null && tag instanceof String) {
        this.notifyTag((String) tag);
      }
    }
  }

  final class ConsumeLongClickListener implements View.OnLongClickListener {

    /**
     * Returning true marks the long press as handled, which also stops Android from firing a
     * normal click when the finger lifts.
     */
    @Override public final boolean onLongClick(View v) {
      return true;
    }
  }
}
