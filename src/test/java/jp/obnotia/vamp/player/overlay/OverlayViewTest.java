/*
 * Checks an OverlayView subclass under Robolectric. overlay() builds a SoundOverlay, gives it a
 * listener that appends one string per event to heard, and calls onPrepare so the tag views exist.
 * Each test then acts on the views the subclass filled (clicks, setCounter, showFirst and
 * showSecond, loadAsset). It compares what was recorded, the label text, the two images'
 * visibility or the VAMP-tagged log.
 */
package jp.obnotia.vamp.player.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OverlayViewTest {

    /** A player overlay as the README shows it, with a tagged and an untagged button. */
    static class SoundOverlay extends OverlayView {
        View tagged;
        View untagged;

        SoundOverlay(Context context) {
            super(context);
        }

        @Override
        protected void initView(Context context) {
            primaryImage = new ImageView(context);
            secondImage = new ImageView(context);
            layoutView(primaryImage, Gravity.TOP | Gravity.RIGHT, 96, 8, 16);
            // Laid out with the same arguments as primaryImage, so which of the two is seen is
            // left to showFirst and showSecond.
            layoutView(secondImage, Gravity.TOP | Gravity.RIGHT, 96, 8, 16);
            addView(primaryImage);
            addView(secondImage);
            counterText = addLabel(15, "0", this, 100, 8, 5);
        }

        @Override
        public void onPrepare() {
            tagged = new View(getContext());
            untagged = new View(getContext());
            bindTag(tagged, "skip", true);
            // Bound with a null tag; clicking this view must add nothing to heard, as the first
            // test asserts.
            bindTag(untagged, null, false);
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onTagSelected(String tag) {
        }
    }

    /**
     * JUnit makes a new test instance for each test method, so this list starts empty in every
     * test.
     */
    private final List<String> heard = new ArrayList<>();

    private SoundOverlay overlay() {
        SoundOverlay overlay = new SoundOverlay(RuntimeEnvironment.getApplication());
        overlay.setListener(new OverlayView.OverlayListener() {
            @Override
            public void onTagSelected(String tag) {
                heard.add("tag " + tag);
            }

            @Override
            public void onFirstClick() {
                heard.add("first");
            }

            @Override
            public void onSecondClick() {
                heard.add("second");
            }
        });
        // Needed before any click: onPrepare creates and binds the tagged and untagged views,
        // which are null until then.
        overlay.onPrepare();
        return overlay;
    }

    @Test
    public void clicksAndTagsReachTheListener() {
        SoundOverlay overlay = overlay();
        overlay.primaryImage.performClick();
        overlay.secondImage.performClick();
        overlay.tagged.performClick();
        overlay.untagged.performClick();
        // Four clicks give three entries: the untagged view reports nothing, and the tagged one
        // reports its tag as "tag skip".
        assertEquals("[first, second, tag skip]", heard.toString());
        assertTrue(overlay.tagged.performLongClick());
    }

    @Test
    public void counterAndImageSwitching() {
        SoundOverlay overlay = overlay();
        overlay.setCounter(5);
        assertEquals("5", overlay.counterText.getText().toString());
        overlay.showSecond();
        // INVISIBLE rather than GONE, so the hidden image keeps its place in the layout.
        assertEquals(View.INVISIBLE, overlay.primaryImage.getVisibility());
        assertEquals(View.VISIBLE, overlay.secondImage.getVisibility());
        overlay.showFirst();
        assertEquals(View.VISIBLE, overlay.primaryImage.getVisibility());
        assertEquals(View.INVISIBLE, overlay.secondImage.getVisibility());
    }

    @Test
    public void missingAssetLeavesTheImageAndLogs() {
        SoundOverlay overlay = overlay();
        ColorDrawable shown = new ColorDrawable(Color.WHITE);
        overlay.primaryImage.setImageDrawable(shown);
        overlay.loadAsset(overlay.primaryImage, "overlay/missing.png");
        // The asset path does not exist, so the drawable set just before the call is expected to
        // stay, and the error goes to the log instead.
        assertSame(shown, overlay.primaryImage.getDrawable());
        ShadowLog.LogItem error = ShadowLog.getLogsForTag("VAMP").get(0);
        assertEquals("UNSPECIFIED", error.msg);
        assertTrue(error.throwable instanceof java.io.FileNotFoundException);
    }
}
