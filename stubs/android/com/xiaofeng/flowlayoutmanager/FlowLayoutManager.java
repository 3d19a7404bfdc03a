// Stand-in for com.xiaofeng.flowlayoutmanager.FlowLayoutManager: a RecyclerView layout manager that
// places items left to right at their own width, wrapping to a new line when the row is full, and
// scrolls vertically. It lays out every item: it serves short lists of chips.
package com.xiaofeng.flowlayoutmanager;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class FlowLayoutManager extends RecyclerView.LayoutManager {
    private int mScrollOffset;
    private int mContentHeight;

    /**
     * Takes no settings: items always line up from the left with no cap per line, while the
     * library's manager offers setAlignment and maxItemsPerLine.
     */
    public FlowLayoutManager() {
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    protected void layoutChildren() {
        scrapAttachedViews();
        int left = getPaddingLeft();
        int right = getWidth() - getPaddingRight();
        int widthSpec = View.MeasureSpec.makeMeasureSpec(Math.max(0, right - left),
                getWidthMode() == View.MeasureSpec.UNSPECIFIED ? View.MeasureSpec.UNSPECIFIED : View.MeasureSpec.AT_MOST);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        int x = left;
        int y = getPaddingTop();
        int lineHeight = 0;
        for (int p = 0; p < getItemCount(); p++) {
            View child = addViewForPosition(p, -1);
            measureChild(child, widthSpec, heightSpec);
            int w = getDecoratedMeasuredWidth(child);
            if (x > left && x + w > right) {
                x = left;
                y += lineHeight;
                lineHeight = 0;
            }
            layoutDecorated(child, x, y);
            x += w;
            lineHeight = Math.max(lineHeight, getDecoratedMeasuredHeight(child));
        }
        mContentHeight = y + lineHeight - getPaddingTop();
        int offset = Math.max(0, Math.min(mScrollOffset, maxScroll()));
        mScrollOffset = 0;
        scrollVertically(offset);
    }

    private int maxScroll() {
        return Math.max(0, mContentHeight - (getHeight() - getPaddingTop() - getPaddingBottom()));
    }

    @Override
    protected int scrollVertically(int dy) {
        int target = Math.max(0, Math.min(mScrollOffset + dy, maxScroll()));
        int moved = target - mScrollOffset;
        mScrollOffset = target;
        offsetChildren(0, -moved);
        return moved;
    }
}
