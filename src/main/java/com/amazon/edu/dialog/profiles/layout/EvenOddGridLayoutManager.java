/*
 * Grid layout manager that gives most items two spans and some three, so rows hold alternating
 * item counts. Its first constructor converts a dp column width to pixels and reduces the span
 * count by two until the columns fit the screen width. Every constructor installs the custom span
 * lookup.
 */
package com.amazon.edu.dialog.profiles.layout;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;

public class EvenOddGridLayoutManager extends GridLayoutManager {
    private int columnWidth = 0;
    int SingleItemSpan = 2;

    public EvenOddGridLayoutManager(Context context, int spanCount, int columnWidth, Display display) {
        super(context, spanCount);
        // Converts the dp width to pixels using the display density.
        this.columnWidth = getColumnWidth(context, columnWidth);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        int widthPixels = displaymetrics.widthPixels;
        int spaceOccupied = widthPixels - getPaddingRight() - getPaddingLeft();
        int realSpanCount = spanCount;

        // realSpanCount/2 is integer division, so ceil has no effect. Example: 100px columns, span
        // 8, 500px usable width: 150*4=600>500 drops to 6, then 150*3=450 fits. The loop never
        // goes below 2.
        while((this.columnWidth + 50)* Math.ceil(realSpanCount/2)  > spaceOccupied && realSpanCount > SingleItemSpan) {
            realSpanCount -= 2;
        }

        setSpanCount(realSpanCount);

        init();
    }

    public EvenOddGridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
        init();
    }

    public EvenOddGridLayoutManager(final Context context, final AttributeSet attrs,
                                    int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private int getColumnWidth(Context context, int columnWidth) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, columnWidth,
                context.getResources().getDisplayMetrics());
    }

    private void init() {
        // Installs a new lookup from the overridden getter below.
        setSpanSizeLookup(this.getSpanSizeLookup());
    }

    @Override
    public GridLayoutManager.SpanSizeLookup getSpanSizeLookup() {
        return new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {

                // Example with span 6: mod = position % 5, first = 3, occupied = (8-6)/2+1 = 2,
                // last = 4. Positions 0-2 take 2 spans (one row of 3), positions 3-4 take 3 (a row
                // of 2). With span 2, mod is always 0 and every item takes 2.
                int mod = position % (getSpanCount() - 1);
                int secondRowFirstCellModuloValue = getSpanCount()/2;
                int occupiedSlotsInSecondRow = (TARGET_SPAN_COUNT - getSpanCount())/2 + 1;
                int secondRowLastCellModuloValue = getSpanCount() - occupiedSlotsInSecondRow ;

                return (getSpanCount() > SingleItemSpan && mod == secondRowFirstCellModuloValue)
                        || (getSpanCount() > SingleItemSpan*2 && mod == secondRowLastCellModuloValue) ? SingleItemSpan + 1 : SingleItemSpan;
            }
        };

    }

    /**
     * Splits the full display width evenly across the current span count.
     */
    public int getSpanSizeInPixels(Display display) {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        display.getMetrics(displaymetrics);
        int widthPixels = displaymetrics.widthPixels;
        return widthPixels / getSpanCount();
    }

    /**
     * Reference span count that sets how many three-span cells the second row gets.
     */
    final private int TARGET_SPAN_COUNT = 8;

}
