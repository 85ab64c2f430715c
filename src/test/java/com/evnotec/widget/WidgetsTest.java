/*
 * Builds custom widgets directly in a plain Activity set up at 360x640 dp xhdpi with native
 * graphics. draw measures, lays out and paints each view into a bitmap, and the tests check its
 * pixels, measured size, text or saved state. The breathing-ring test also attaches and detaches
 * the view and runs the main looper to count invalidations.
 */
package com.evnotec.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.evnotec.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** What no screen's job reaches: widgets that no screen shows yet, drawn as a layout would, and a field's restore. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {
    /**
     * Fully set up, so views set as its content are attached to a window.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void viewsWithoutTheirTextAttributeDrawAndEmptyTextClears() {
        // Built with no attribute set; these draws check only that painting copes without the text
        // attribute and does not throw.
        draw(new MyCardView(activity), 0, 0);
        draw(new VerticalProgressBar(activity), 0, 0);

        VerticalTextView vertical = new VerticalTextView(activity);
        vertical.setText("AB");
        // A newline goes between characters, so "AB" becomes "A\nB", while both empty text and
        // null become "".
        assertEquals("A\nB", vertical.getText().toString());
        vertical.setText("");
        assertEquals("", vertical.getText().toString());
        vertical.setText(null);
        assertEquals("", vertical.getText().toString());
    }

    @Test
    public void progressBarFitsItsCaptionAndFillsAgainstItsMax() {
        // Max 200 with progress 100 fills half the bar.
        VerticalProgressBar bar = new VerticalProgressBar(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.vpb_text, "Remaining battery").addAttribute(R.attr.vpb_max, "200").build());
        bar.setProgress(100);
        Bitmap bitmap = draw(bar, 0, 400);

        Paint paint = new Paint();
        // With width unspecified, the bar's width should come from the caption's text bounds at 9
        // sp.
        paint.setTextSize(DensityUtils.sp2px(9));
        Rect caption = new Rect();
        paint.getTextBounds("Remaining battery", 0, 17, caption);
        assertEquals(caption.width(), bar.getMeasuredWidth());
        // half of the bar filled: its upper quarter still shows the empty track
        int x = bar.getMeasuredWidth() / 2;
        // The track spans 15 % to 85 % of 398 px. A quarter of the way down is y 129 (59.7 +
        // 69.65), still the empty colour, and three quarters is y 268 (59.7 + 208.95), which must
        // be filled.
        assertEquals(Color.parseColor("#2E2E2E"), bitmap.getPixel(x, (int) (398 * 0.15f + 398 * 0.7f * 0.25f)));
        assertNotEquals(Color.parseColor("#2E2E2E"), bitmap.getPixel(x, (int) (398 * 0.15f + 398 * 0.7f * 0.75f)));
    }

    @Test
    public void clearEditTextGetsItsTypedTextBackOnRestore() {
        ClearEditText typed = new ClearEditText(activity);
        // Hierarchy state is keyed by view id, so both fields need the same id for the text to
        // come back.
        typed.setId(R.id.edit);
        typed.setText("Night Rider");
        // The cursor position is saved along with the text and must come back as 5.
        typed.setSelection(5);
        SparseArray<Parcelable> state = new SparseArray<>();
        typed.saveHierarchyState(state);
        ClearEditText restored = new ClearEditText(activity);
        restored.setId(R.id.edit);
        restored.restoreHierarchyState(state);
        assertEquals("Night Rider", restored.getText().toString());
        assertEquals(5, restored.getSelectionStart());
    }

    @Test
    public void breathingRingsStopWhenTheViewLeavesTheWindow() {
        int[] redraws = new int[1];
        // Counting invalidate calls measures how many animation frames the rings draw.
        BreathFeeling rings = new BreathFeeling(activity) {
            @Override
            public void invalidate() {
                super.invalidate();
                redraws[0]++;
            }
        };
        activity.setContentView(rings);
        draw(rings, 720, 720);      // the first draw starts the rings
        ((ViewGroup) rings.getParent()).removeView(rings);
        redraws[0] = 0;
        // A second of looper time with no redraw means nothing scheduled is still animating the
        // rings.
        idle(1000);
        assertEquals(0, redraws[0]);

        activity.setContentView(rings);
        draw(rings, 720, 720);      // and start again once it is back
        redraws[0] = 0;
        idle(1000);
        assertTrue(redraws[0] > 0);
    }

    /** Measures (a size of 0 leaves that side to the view), lays out and draws the view into a bitmap. */
    private static Bitmap draw(View view, int width, int height) {
        view.measure(spec(width), spec(height));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(view.getMeasuredWidth(), view.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static int spec(int size) {
        return size == 0 ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                : View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
    }

    /**
     * Moves the main looper's clock forward and runs the tasks that fall due, animation frames
     * included.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
