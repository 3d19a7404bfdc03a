// Stand-in for android.support.v7.widget.LinearLayoutManager (recyclerview-v7): lays a RecyclerView's
// items out in a vertical or horizontal list, keeping only the lines in view, and scrolls them.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    private int mOrientation;
    private boolean mRecycleChildrenOnDetach;
    private int mPendingPosition = RecyclerView.NO_POSITION;
    // the first line in view and where it starts, relative to the start padding
    private int mAnchorPosition;
    /**
     * The anchor is held only in these fields and is not saved with the view's state, whereas
     * LinearLayoutManager saves and restores its anchor through onSaveInstanceState; here a new
     * layout manager always starts from the first item.
     */
    private int mAnchorOffset;

    public LinearLayoutManager(Context context) {
        this(context, VERTICAL, false);
    }

    /**
     * Any orientation value is accepted: one other than VERTICAL lays the items out horizontally,
     * and one that is neither HORIZONTAL nor VERTICAL scrolls on no axis, where
     * LinearLayoutManager throws IllegalArgumentException for it. A reversed layout, which
     * LinearLayoutManager supports, is refused here.
     */
    public LinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        if (reverseLayout) {
            throw new IllegalArgumentException("reverse layout is not supported here");
        }
        mOrientation = orientation;
    }

    public void setRecycleChildrenOnDetach(boolean recycleChildrenOnDetach) {
        mRecycleChildrenOnDetach = recycleChildrenOnDetach;
    }

    @Override
    boolean recycleChildrenOnDetach() {
        return mRecycleChildrenOnDetach;
    }

    @Override
    public boolean canScrollVertically() {
        return mOrientation == VERTICAL;
    }

    @Override
    public boolean canScrollHorizontally() {
        return mOrientation == HORIZONTAL;
    }

    /** Brings the item into view with the least movement, at the next layout. */
    @Override
    public void scrollToPosition(int position) {
        mPendingPosition = position;
    }

    public int findFirstVisibleItemPosition() {
        for (int i = 0; i < getChildCount(); i++) {
            if (isInView(getChildAt(i))) {
                return getPosition(getChildAt(i));
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public int findLastVisibleItemPosition() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (isInView(getChildAt(i))) {
                return getPosition(getChildAt(i));
            }
        }
        return RecyclerView.NO_POSITION;
    }

    private boolean isInView(View child) {
        // When clipToPadding is false, a child lying only in the padding counts as visible here,
        // unlike LinearLayoutManager, which counts only children reaching into the area inside the
        // padding.
        return start(child) < viewEnd() && end(child) > viewStart();
    }

    // ---- lines: one item each here, rows of items in GridLayoutManager

    int lineStart(int position) {
        return position;
    }

    int lineEnd(int lineStart) {
        return lineStart + 1;
    }

    /** Offset of the item's cell across the list, and the cell's size, out of crossSpace. */
    int crossOffset(int position, int crossSpace) {
        return 0;
    }

    int crossSize(int position, int crossSpace) {
        return crossSpace;
    }

    // ---- geometry along the list (main) and across it (cross)

    private boolean vertical() {
        return mOrientation == VERTICAL;
    }

    private int mainSize() {
        return vertical() ? getHeight() : getWidth();
    }

    private int paddedStart() {
        return vertical() ? getPaddingTop() : getPaddingLeft();
    }

    private int paddedEnd() {
        return mainSize() - (vertical() ? getPaddingBottom() : getPaddingRight());
    }

    private int viewStart() {
        return getClipToPadding() ? paddedStart() : 0;
    }

    private int viewEnd() {
        return getClipToPadding() ? paddedEnd() : mainSize();
    }

    private int start(View child) {
        return vertical() ? getDecoratedTop(child) : getDecoratedLeft(child);
    }

    private int end(View child) {
        return vertical() ? getDecoratedBottom(child) : getDecoratedRight(child);
    }

    private int contentStart() {
        int minStart = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            minStart = Math.min(minStart, start(getChildAt(i)));
        }
        return minStart;
    }

    private int contentEnd() {
        int maxEnd = Integer.MIN_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            maxEnd = Math.max(maxEnd, end(getChildAt(i)));
        }
        return maxEnd;
    }

    private int firstPosition() {
        return getPosition(getChildAt(0));
    }

    private int lastPosition() {
        return getPosition(getChildAt(getChildCount() - 1));
    }

    private void offsetMain(int delta) {
        offsetChildren(vertical() ? 0 : delta, vertical() ? delta : 0);
    }

    /**
     * Adds the views of one line, measured; with alignEnd the line ends at edge, else it starts there.
     * Returns the line's size along the list.
     */
    private int addLine(int first, int edge, boolean atFront, boolean alignEnd) {
        int end = Math.min(lineEnd(first), getItemCount());
        int crossPaddingStart = vertical() ? getPaddingLeft() : getPaddingTop();
        int crossSpace = Math.max(0, vertical() ? getWidth() - getPaddingLeft() - getPaddingRight()
                : getHeight() - getPaddingTop() - getPaddingBottom());
        int crossMode = vertical() ? getWidthMode() : getHeightMode();
        int mainMode = vertical() ? getHeightMode() : getWidthMode();
        View[] views = new View[end - first];
        int size = 0;
        for (int p = first; p < end; p++) {
            View child = addViewForPosition(p, atFront ? p - first : -1);
            int cellSpec = crossMode == View.MeasureSpec.UNSPECIFIED
                    ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                    : View.MeasureSpec.makeMeasureSpec(crossSize(p, crossSpace),
                    crossSize(p, crossSpace) == crossSpace ? crossMode : View.MeasureSpec.EXACTLY);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            int mainLp = vertical() ? lp.height : lp.width;
            int mainSpec = mainLp == ViewGroup.LayoutParams.MATCH_PARENT && mainMode != View.MeasureSpec.UNSPECIFIED
                    ? View.MeasureSpec.makeMeasureSpec(Math.max(0, paddedEnd() - paddedStart()), View.MeasureSpec.EXACTLY)
                    : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            if (vertical()) {
                measureChild(child, cellSpec, mainSpec);
                size = Math.max(size, getDecoratedMeasuredHeight(child));
            } else {
                measureChild(child, mainSpec, cellSpec);
                size = Math.max(size, getDecoratedMeasuredWidth(child));
            }
            views[p - first] = child;
        }
        int lineStart = alignEnd ? edge - size : edge;
        for (int p = first; p < end; p++) {
            int cross = crossPaddingStart + crossOffset(p, crossSpace);
            layoutDecorated(views[p - first], vertical() ? cross : lineStart, vertical() ? lineStart : cross);
        }
        return size;
    }

    /** Adds lines after the last child while they start in view. */
    private void fillForward() {
        while (getChildCount() > 0 && lastPosition() + 1 < getItemCount() && contentEnd() < viewEnd()) {
            addLine(lastPosition() + 1, contentEnd(), false, false);
        }
    }

    /** Adds lines before the first child while they end in view. */
    private void fillBackward() {
        while (getChildCount() > 0 && firstPosition() > 0 && contentStart() > viewStart()) {
            addLine(lineStart(firstPosition() - 1), contentStart(), true, true);
        }
    }

    /** Recycles whole lines that lie outside the view. */
    private void recycleOutside() {
        while (getChildCount() > 1) {
            int line = lineStart(firstPosition());
            int count = 0;
            int lineEnd = Integer.MIN_VALUE;
            while (count < getChildCount() && lineStart(getPosition(getChildAt(count))) == line) {
                lineEnd = Math.max(lineEnd, end(getChildAt(count)));
                count++;
            }
            if (lineEnd > viewStart() || count == getChildCount()) {
                break;
            }
            for (int i = 0; i < count; i++) {
                recycleChildAt(0);
            }
        }
        while (getChildCount() > 1) {
            View last = getChildAt(getChildCount() - 1);
            int line = lineStart(getPosition(last));
            if (start(last) < viewEnd() || lineStart(firstPosition()) == line) {
                break;
            }
            while (lineStart(getPosition(getChildAt(getChildCount() - 1))) == line) {
                recycleChildAt(getChildCount() - 1);
            }
        }
    }

    private void saveAnchor() {
        if (getChildCount() > 0) {
            mAnchorPosition = lineStart(firstPosition());
            mAnchorOffset = contentStart() - paddedStart();
        }
    }

    @Override
    protected void layoutChildren() {
        int count = getItemCount();
        // where to start: the line of the first item still in view, or the item asked for
        int anchor = mAnchorPosition;
        int offset = mAnchorOffset;
        for (int i = 0; i < getChildCount(); i++) {
            int p = getCurrentPosition(getChildAt(i));
            if (p != RecyclerView.NO_POSITION) {
                anchor = p;
                offset = start(getChildAt(i)) - paddedStart();
                break;
            }
        }
        boolean alignEnd = false;
        if (mPendingPosition != RecyclerView.NO_POSITION && mPendingPosition < count) {
            int target = mPendingPosition;
            boolean before = target < anchor;
            boolean after = !before;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (getCurrentPosition(child) == target) {
                    before = start(child) < paddedStart();
                    after = !before && end(child) > paddedEnd();
                }
            }
            if (before || after) {
                alignEnd = after;
                anchor = target;
                offset = 0;
            }
        }
        mPendingPosition = RecyclerView.NO_POSITION;
        scrapAttachedViews();
        if (count == 0) {
            return;
        }
        anchor = lineStart(Math.max(0, Math.min(anchor, count - 1)));
        if (alignEnd) {
            addLine(anchor, paddedEnd(), false, true);
        } else {
            addLine(anchor, paddedStart() + offset, false, false);
        }
        fillForward();
        fillBackward();
        // no gap before the first item or after the last one while there is content to fill it
        if (firstPosition() == 0 && contentStart() > paddedStart()) {
            offsetMain(paddedStart() - contentStart());
            fillForward();
        }
        if (lastPosition() == count - 1 && contentEnd() < paddedEnd()) {
            int shift = paddedEnd() - contentEnd();
            if (firstPosition() == 0) {
                shift = Math.min(shift, Math.max(0, paddedStart() - contentStart()));
            }
            offsetMain(shift);
            fillBackward();
            if (firstPosition() == 0 && contentStart() > paddedStart()) {
                offsetMain(paddedStart() - contentStart());
            }
        }
        recycleOutside();
        saveAnchor();
    }

    @Override
    protected int scrollVertically(int dy) {
        return vertical() ? scrollMain(dy) : 0;
    }

    @Override
    protected int scrollHorizontally(int dx) {
        return vertical() ? 0 : scrollMain(dx);
    }

    private int scrollMain(int delta) {
        if (getChildCount() == 0) {
            return 0;
        }
        int moved;
        if (delta > 0) {
            while (contentEnd() - paddedEnd() < delta && lastPosition() + 1 < getItemCount()) {
                addLine(lastPosition() + 1, contentEnd(), false, false);
            }
            moved = Math.min(delta, Math.max(0, contentEnd() - paddedEnd()));
        } else {
            while (paddedStart() - contentStart() < -delta && firstPosition() > 0) {
                addLine(lineStart(firstPosition() - 1), contentStart(), true, true);
            }
            moved = Math.max(delta, -Math.max(0, paddedStart() - contentStart()));
        }
        offsetMain(-moved);
        fillForward();
        fillBackward();
        recycleOutside();
        saveAnchor();
        return moved;
    }
}
