/*
 * Checks where GridProfileSpacingItemDecoration puts grid cells, under Robolectric on a fixed
 * small screen. A shared helper builds a RecyclerView with the given layout manager and
 * decoration, fills it with twelve fixed-height views, and measures and lays it out at exactly 320
 * by 480 pixels. Each test then reads the positions of the laid-out children.
 */
package com.amazon.edu.dialog.widgets;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.amazon.edu.dialog.profiles.layout.EvenOddGridLayoutManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * At mdpi one dp is one pixel, so the 320 by 480 pixel layout below matches the configured screen
 * and the display the avatar test reads.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h480dp-mdpi")
public class GridProfileSpacingItemDecorationTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Measure and layout run synchronously here, so children exist as soon as this returns;
     * without them getChildAt would find no views.
     */
    private RecyclerView grid(RecyclerView.LayoutManager layoutManager, RecyclerView.ItemDecoration decoration) {
        RecyclerView rv = new RecyclerView(mContext);
        rv.setLayoutManager(layoutManager);
        rv.addItemDecoration(decoration);
        rv.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = new View(parent.getContext());
                // Every item is 100 pixels tall, so row tops step by 100 plus whatever vertical
                // offset the decoration adds.
                v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
                return new RecyclerView.ViewHolder(v) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 12;
            }
        });
        rv.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 320, 480);
        return rv;
    }

    @Test
    public void offsetsEveryProfileCellInAGridWithAFullWidthHeader() {
        // as ChooseProfileFragment: the header takes the whole row, profiles one column of three each
        GridLayoutManager layoutManager = new GridLayoutManager(mContext, 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 0 spans all three columns and every other position takes one.
                return position == 0 ? 3 : 1;
            }
        });
        RecyclerView rv = grid(layoutManager, new GridProfileSpacingItemDecoration(5));

        View header = rv.getChildAt(0);
        // With spacing 5 the header is inset on both sides: 320 - 2 × 5 = 310.
        assertEquals(5, header.getLeft());
        assertEquals(310, header.getWidth());
        View second = rv.getChildAt(2);
        // Expected values are written as a base position plus the spacing of 5; the top sits below
        // the 100 pixel header.
        assertEquals(106 + 5, second.getLeft());
        assertEquals(110 + 5, second.getTop());
        // Confirms child 0 is adapter position 0, so the header checks above are about the header.
        assertEquals(0, rv.getChildAdapterPosition(header));
    }

    @Test
    public void staggersTheSecondRowOfAvatars() {
        // as SelectAvatarFragment: rows of 4 avatars, then 3 shifted right by half a column
        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        EvenOddGridLayoutManager layoutManager = new EvenOddGridLayoutManager(mContext, 8, 10, display);
        RecyclerView rv = grid(layoutManager, new GridProfileSpacingItemDecoration(
                layoutManager.getSpanSizeInPixels(display), layoutManager.getSpanCount() / 2, true));

        // Each avatar is 80 pixels wide (320 / 4). The first row holds children 0 to 3 at top 0.
        // Child 4 starts the second row at top 100, shifted by half a cell (40). Child 5 follows
        // at 40 + 80 = 120. Child 7 starts the third row at top 200 and left 0, so rows alternate
        // four and three (4 + 3 = 7).
        assertEquals(80, rv.getChildAt(1).getLeft());
        assertEquals(0, rv.getChildAt(3).getTop());
        View fifth = rv.getChildAt(4);
        assertEquals(100, fifth.getTop());
        assertEquals(40, fifth.getLeft());
        assertEquals(80, fifth.getWidth());
        assertEquals(120, rv.getChildAt(5).getLeft());
        assertEquals(200, rv.getChildAt(7).getTop());
        assertEquals(0, rv.getChildAt(7).getLeft());
    }
}
