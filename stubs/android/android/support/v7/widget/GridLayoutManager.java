// Stand-in for android.support.v7.widget.GridLayoutManager (recyclerview-v7): lays a RecyclerView's
// items out in rows of spanCount equal columns, an item taking as many columns as its SpanSizeLookup says.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class GridLayoutManager extends LinearLayoutManager {
    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    private static final String APP_NS = "http://schemas.android.com/apk/res-auto";

    private int mSpanCount;
    private SpanSizeLookup mSpanSizeLookup = new SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }
    };
    // for each position, the first position of its row; rebuilt when items or spans change
    private int[] mRowStarts;

    public GridLayoutManager(Context context, int spanCount) {
        this(context, spanCount, VERTICAL, false);
    }

    public GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        setSpanCount(spanCount);
    }

    /** As declared in a layout: app:spanCount and android:orientation. */
    public GridLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        // Only literal attribute values are read, and defStyleAttr, defStyleRes and reverseLayout
        // are ignored; the support library reads these through its styleable layout manager
        // properties, reverseLayout included.
        this(context, attrs == null ? 1 : attrs.getAttributeIntValue(APP_NS, "spanCount", 1),
                attrs == null ? VERTICAL : attrs.getAttributeIntValue(ANDROID_NS, "orientation", VERTICAL), false);
    }

    public void setSpanCount(int spanCount) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        }
        mSpanCount = spanCount;
        mRowStarts = null;
    }

    public int getSpanCount() {
        return mSpanCount;
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        mSpanSizeLookup = spanSizeLookup;
        mRowStarts = null;
    }

    public SpanSizeLookup getSpanSizeLookup() {
        return mSpanSizeLookup;
    }

    private int spanSize(int position) {
        // A span size above the span count is cut down and one below one is raised to one here;
        // the support library throws IllegalArgumentException for an item that needs more spans
        // than the grid has.
        return Math.max(1, Math.min(mSpanCount, mSpanSizeLookup.getSpanSize(position)));
    }

    private int[] rowStarts() {
        int count = getItemCount();
        if (mRowStarts == null || mRowStarts.length != count) {
            mRowStarts = new int[count];
            int rowStart = 0;
            int used = 0;
            for (int p = 0; p < count; p++) {
                int size = spanSize(p);
                if (used + size > mSpanCount) {
                    rowStart = p;
                    used = 0;
                }
                mRowStarts[p] = rowStart;
                used += size;
            }
        }
        return mRowStarts;
    }

    @Override
    void onItemsChanged() {
        mRowStarts = null;
    }

    @Override
    protected void layoutChildren() {
        mRowStarts = null;
        super.layoutChildren();
    }

    @Override
    int lineStart(int position) {
        return rowStarts()[position];
    }

    @Override
    int lineEnd(int lineStart) {
        int[] starts = rowStarts();
        int p = lineStart;
        while (p < starts.length && starts[p] == lineStart) {
            p++;
        }
        return p;
    }

    private int spanIndex(int position) {
        int index = 0;
        for (int p = lineStart(position); p < position; p++) {
            index += spanSize(p);
        }
        return index;
    }

    @Override
    int crossOffset(int position, int crossSpace) {
        return spanIndex(position) * crossSpace / mSpanCount;
    }

    @Override
    int crossSize(int position, int crossSpace) {
        int index = spanIndex(position);
        return (index + spanSize(position)) * crossSpace / mSpanCount - index * crossSpace / mSpanCount;
    }

    public abstract static class SpanSizeLookup {
        public abstract int getSpanSize(int position);
    }
}
