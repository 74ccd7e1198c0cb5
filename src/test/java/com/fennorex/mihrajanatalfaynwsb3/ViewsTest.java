/*
 * Builds each custom view straight from a Robolectric attribute set, the way layout inflation
 * would pass the attributes, and checks that the attributes are read and the view measures
 * correctly. The aspect-ratio cases all use a 200×100 bitmap, which gives a 2:1 ratio, so each
 * expected size follows from the limits it is measured with.
 */
package com.fennorex.mihrajanatalfaynwsb3;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.AttributeSetBuilder;

/**
 * The custom views, made as a layout makes them, with their attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    /**
     * Created but not set up; this is enough for a Context to build views with.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).get();

    @Test
    public void slidingPanelReadsItsDuration() throws Exception {
        SlidingPanel panel = new SlidingPanel(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.animationDuration, "500").build());
        // duration is private, so the test reads it through reflection.
        Field duration = SlidingPanel.class.getDeclaredField("duration");
        duration.setAccessible(true);
        assertEquals(500, duration.getInt(panel));
        // With no animationDuration attribute, the panel falls back to 300.
        assertEquals(300, duration.getInt(new SlidingPanel(activity, Robolectric.buildAttributeSet().build())));
    }

    @Test
    public void tintableImageViewTintsWithItsColour() {
        TintableImageView view = new TintableImageView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tint, "#ff0000").build());
        // PorterDuffColorFilter compares by colour and mode, so this checks that the red tint is
        // applied with SRC_IN.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    @Test
    public void aspectRatioImageViewFitsTheImageRatio() {
        AspectRatioImageView wide = aspectView("width");
        wide.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // Fit to width: exactly 300 wide at a 2:1 ratio gives 300 × 100 / 200 = 150 high.
        assertEquals(150, wide.getMeasuredHeight());

        AspectRatioImageView both = aspectView("width|height");
        both.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        // Fit to both: 300 wide would need 150 high, which is over the 100 limit, so the height is
        // set to 100 and the width shrinks to 200.
        assertEquals(200, both.getMeasuredWidth());
        assertEquals(100, both.getMeasuredHeight());

        // In a window, a ratio view that no ancestor is leaves the limits as they are
        Activity shown = Robolectric.buildActivity(Activity.class).setup().get();
        AspectRatioImageView unmatched = aspectView(shown, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fit, "width").addAttribute(R.attr.ratioView, "@id/recycler")
                .addAttribute(R.attr.ratioWidth, "0.5"));
        shown.setContentView(unmatched);
        unmatched.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // The result, 150, matches the plain width-fit case, so the ratioWidth of 0.5 has no
        // effect here.
        assertEquals(150, unmatched.getMeasuredHeight());
    }

    private AspectRatioImageView aspectView(String fit) {
        return aspectView(activity, Robolectric.buildAttributeSet().addAttribute(R.attr.fit, fit));
    }

    private AspectRatioImageView aspectView(Activity context, AttributeSetBuilder attributes) {
        AspectRatioImageView view = new AspectRatioImageView(context, attributes.build());
        // The 200×100 image sets the 2:1 ratio that every expected size is worked out from.
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        return view;
    }
}
