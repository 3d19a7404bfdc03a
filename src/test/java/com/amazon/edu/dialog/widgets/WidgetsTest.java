/*
 * Exercises several custom widgets inside a real Activity, with native graphics so that text
 * measuring and drawing give actual pixels. It checks that attributes are read at the styleable
 * indices the widgets use and that AutoFitTextView shrinks and restores its text size. It also
 * checks that AccessibleRatingBar accepts a rating with no listener set, and that the fragment
 * holder layout draws its colours.
 */
package com.amazon.edu.dialog.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.story.views.ToggleableImageView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    private Activity mActivity;

    @Before
    public void setUp() {
        // setup() drives the activity to the resumed state, and each test gets a fresh one.
        mActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void styleablesAreReadAtTheIndicesTheCodeExpects() {
        // Each attribute set carries a single flag, so the heavy and bold typefaces can be told
        // apart.
        TextView heavy = new TextView(mActivity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.heavy, "true").build());
        TextView bold = new TextView(mActivity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.bold, "true").build());
        // assertSame requires the very instances held by the EmberTypeface constants, not merely
        // equal typefaces.
        assertSame(EmberTypeface.HEAVY.getTypeface(), heavy.getTypeface());
        assertSame(EmberTypeface.BOLD.getTypeface(), bold.getTypeface());

        ToggleableImageView toggle = new ToggleableImageView(mActivity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.onContentDescription, "Read to me is on")
                .addAttribute(R.attr.offContentDescription, "Read to me is off")
                .build());
        // setState swaps the content description between the on and off attribute strings.
        toggle.setState(true);
        assertEquals("Read to me is on", toggle.getContentDescription());
        toggle.setState(false);
        assertEquals("Read to me is off", toggle.getContentDescription());

        // the indices BezierPathView, CircleProgressBar and Switch read
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(R.styleable.BezierPathView_fillColor,
                R.styleable.BezierPathView_blur, R.styleable.BezierPathView_direction));
        // These pin the order of attributes in each declare-styleable; adding one out of order
        // would shift the indices, and code reading by a fixed index would get another attribute.
        assertEquals(Arrays.asList(0, 1), Arrays.asList(R.styleable.CircleProgressBar_startAngle,
                R.styleable.CircleProgressBar_sweepAngle));
        assertEquals(Arrays.asList(0, 1, 2), Arrays.asList(R.styleable.Switch_bold,
                R.styleable.Switch_light, R.styleable.Switch_medium));
    }

    @Test
    public void autoFitTextViewShrinksTextUntilEachWordFitsItsWidth() {
        AutoFitTextView title = new AutoFitTextView(mActivity);
        // The minimum size bounds how far shrinking may go, starting from 40dp.
        title.setMinTextSize(8);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
        title.setText("Extraordinarily long title");
        // Width is exactly 200 pixels and height is unspecified, so only the width limits the fit.
        title.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        title.layout(0, 0, 200, title.getMeasuredHeight());

        float fitted = title.getTextSize();
        assertTrue(fitted < TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                mActivity.getResources().getDisplayMetrics()));
        // Together with the next two lines, this brackets the result: the longest word fits at the
        // fitted size but not one pixel larger.
        assertTrue(title.getPaint().measureText("Extraordinarily") <= 200);
        // Setting the size on the paint directly only probes the measurement; the next setText
        // makes the view compute its size again.
        title.getPaint().setTextSize(fitted + 1);
        assertTrue(title.getPaint().measureText("Extraordinarily") > 200);

        // a short text goes back to the size asked for
        title.setText("Cat");
        // Short text needs no shrinking, so the size returns to 40dp converted to pixels, within a
        // 0.01 tolerance.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                mActivity.getResources().getDisplayMetrics()), title.getTextSize(), 0.01f);
    }

    @Test
    public void aRatingBarTakesARatingBeforeAnyListenerIsSet() {
        AccessibleRatingBar stars = new AccessibleRatingBar(mActivity);
        // Setting a rating before any listener must not fail.
        stars.setRating(3);
        // The first star's description includes the current rating of 3.
        assertEquals("1 star. Changes your rating to 1 star. You rated: 3 of five stars.",
                ((ViewGroup) stars.getChildAt(1)).getChildAt(0).getContentDescription());
    }

    @Test
    public void theHoldersWaveIsDrawnWithItsFillColour() {
        // The layout is inflated without a parent, so it is measured and laid out by hand at 400
        // by 600 before drawing.
        View holder = mActivity.getLayoutInflater().inflate(R.layout.activity_fragment_holder, null);
        holder.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        holder.layout(0, 0, 400, 600);
        Bitmap screen = Bitmap.createBitmap(400, 600, Bitmap.Config.ARGB_8888);
        holder.draw(new Canvas(screen));
        // A pixel near the top must carry the wave colour and one near the bottom the background
        // colour.
        assertEquals(mActivity.getColor(R.color.holder_top_wave), screen.getPixel(200, 10));
        assertEquals(mActivity.getColor(R.color.holder_background), screen.getPixel(200, 590));
    }
}
