// Stand-in for android.support.v7.widget.RecyclerView (recyclerview-v7): a ViewGroup that shows the
// items of an Adapter through a LayoutManager, binding only the items in view, reusing their holders,
// applying item decorations' offsets and scrolling by drag or by call.
package android.support.v7.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;

    /**
     * Each view type keeps at most eight pooled holders and further ones are dropped.
     * RecyclerView's pool keeps five by default, and ahead of it sits a small cache of detached
     * views that return without rebinding, which this class does not have.
     */
    private static final int MAX_POOLED_PER_TYPE = 8;
    private static final int UNBOUNDED = 1 << 28;

    private Adapter mAdapter;
    private LayoutManager mLayout;
    private final ArrayList<ItemDecoration> mDecorations = new ArrayList<>();
    private final ArrayList<OnScrollListener> mScrollListeners = new ArrayList<>();
    private final SparseArray<ArrayDeque<ViewHolder>> mPool = new SparseArray<>();
    private final ArrayList<ViewHolder> mScrap = new ArrayList<>();
    private final State mState = new State();
    private final Rect mTmpRect = new Rect();

    // size and measure mode the layout manager fills during the current pass
    int mLayoutWidth;
    int mLayoutHeight;
    int mLayoutWidthMode = MeasureSpec.EXACTLY;
    int mLayoutHeightMode = MeasureSpec.EXACTLY;

    private final int mTouchSlop;
    private float mLastTouchX;
    private float mLastTouchY;
    private boolean mDragging;
    private ValueAnimator mSmoothScroller;
    private boolean mChangeIntoAnotherHolder = true;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mObservers.remove(this);
            mAdapter.onDetachedFromRecyclerView(this);
        }
        recycleAllChildren();
        mPool.clear();
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mObservers.add(this);
            adapter.onAttachedToRecyclerView(this);
        }
        requestLayout();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /**
     * No check is made that the layout manager already belongs to another RecyclerView.
     * RecyclerView throws IllegalArgumentException in that case, while here the manager is simply
     * taken over and the other view keeps its reference.
     */
    public void setLayoutManager(LayoutManager layout) {
        if (mLayout != null) {
            recycleAllChildren();
            mLayout.mRecyclerView = null;
        }
        mLayout = layout;
        if (layout != null) {
            layout.mRecyclerView = this;
        }
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    /** A size hint only: this RecyclerView lays itself out again on every change either way. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /**
     * Items change without animation here. As with the default animator's change animation, a changed item is
     * bound into another holder (the old one is recycled); with no animator its holder is bound again in place.
     */
    public void setItemAnimator(ItemAnimator animator) {
        mChangeIntoAnotherHolder = animator != null;
    }

    public boolean isAnimating() {
        // Always false, as changes are never animated here; in RecyclerView this reports whether
        // the item animator is running.
        return false;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        mDecorations.add(decoration);
        markInsetsDirty();
        requestLayout();
    }

    private void markInsetsDirty() {
        for (int i = 0; i < getChildCount(); i++) {
            ((LayoutParams) getChildAt(i).getLayoutParams()).mInsetsDirty = true;
        }
    }

    public void addOnScrollListener(OnScrollListener listener) {
        mScrollListeners.add(listener);
    }

    public int getChildAdapterPosition(View child) {
        ViewHolder holder = holderOf(child);
        return holder != null ? holder.getAdapterPosition() : NO_POSITION;
    }

    public void scrollToPosition(int position) {
        // A smooth scroll in progress is not stopped here, so it goes on moving the content after
        // the jump; RecyclerView stops any scroll before jumping.
        if (mLayout != null) {
            mLayout.scrollToPosition(position);
            requestLayout();
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        scrollContent(x, y);
    }

    public void smoothScrollBy(final int dx, final int dy) {
        stopSmoothScroll();
        final int[] done = new int[2];
        // The duration and curve are fixed here, 250 ms with deceleration, while RecyclerView
        // derives the duration from the distance and uses its own interpolator.
        mSmoothScroller = ValueAnimator.ofFloat(0f, 1f);
        mSmoothScroller.setDuration(250);
        mSmoothScroller.setInterpolator(new DecelerateInterpolator());
        mSmoothScroller.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = (float) animation.getAnimatedValue();
                int x = Math.round(dx * fraction);
                int y = Math.round(dy * fraction);
                scrollContent(x - done[0], y - done[1]);
                done[0] = x;
                done[1] = y;
            }
        });
        mSmoothScroller.start();
    }

    private void stopSmoothScroll() {
        if (mSmoothScroller != null) {
            mSmoothScroller.cancel();
            mSmoothScroller = null;
        }
    }

    private void scrollContent(int dx, int dy) {
        if (mLayout == null || mAdapter == null || getChildCount() == 0) {
            return;
        }
        mLayoutWidth = getWidth();
        mLayoutHeight = getHeight();
        mLayoutWidthMode = MeasureSpec.EXACTLY;
        mLayoutHeightMode = MeasureSpec.EXACTLY;
        int x = dx != 0 && mLayout.canScrollHorizontally() ? mLayout.scrollHorizontally(dx) : 0;
        int y = dy != 0 && mLayout.canScrollVertically() ? mLayout.scrollVertically(dy) : 0;
        recycleScrap();
        if (x != 0 || y != 0) {
            invalidate();
            dispatchOnScrolled(x, y);
        }
    }

    private void dispatchOnScrolled(int dx, int dy) {
        for (OnScrollListener listener : new ArrayList<>(mScrollListeners)) {
            listener.onScrolled(this, dx, dy);
        }
    }

    // ---- measure and layout

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int widthMode = MeasureSpec.getMode(widthSpec);
        int heightMode = MeasureSpec.getMode(heightSpec);
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        if (mLayout == null || (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY)) {
            setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthSpec),
                    getDefaultSize(getSuggestedMinimumHeight(), heightSpec));
            return;
        }
        // wrap content: lay the items out in the room we may have, then take the room they need
        mLayoutWidth = widthMode == MeasureSpec.UNSPECIFIED ? UNBOUNDED : width;
        mLayoutHeight = heightMode == MeasureSpec.UNSPECIFIED ? UNBOUNDED : height;
        mLayoutWidthMode = widthMode;
        mLayoutHeightMode = heightMode;
        dispatchLayout(false);
        int right = 0;
        int bottom = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            right = Math.max(right, mLayout.getDecoratedRight(child));
            bottom = Math.max(bottom, mLayout.getDecoratedBottom(child));
        }
        setMeasuredDimension(wrapSize(widthMode, width, right + getPaddingRight()),
                wrapSize(heightMode, height, bottom + getPaddingBottom()));
    }

    private static int wrapSize(int mode, int specSize, int needed) {
        if (mode == MeasureSpec.EXACTLY) {
            return specSize;
        }
        return mode == MeasureSpec.AT_MOST ? Math.min(specSize, needed) : needed;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mLayoutWidth = r - l;
        mLayoutHeight = b - t;
        mLayoutWidthMode = MeasureSpec.EXACTLY;
        mLayoutHeightMode = MeasureSpec.EXACTLY;
        dispatchLayout(true);
    }

    private void dispatchLayout(boolean reportRange) {
        if (mAdapter == null || mLayout == null) {
            recycleAllChildren();
            return;
        }
        int firstBefore = attachedPosition(0);
        int lastBefore = attachedPosition(getChildCount() - 1);
        int countBefore = getChildCount();
        mLayout.layoutChildren();
        recycleScrap();
        if (reportRange && (firstBefore != attachedPosition(0)
                || lastBefore != attachedPosition(getChildCount() - 1) || countBefore != getChildCount())) {
            dispatchOnScrolled(0, 0);
        }
    }

    private int attachedPosition(int index) {
        if (index < 0 || index >= getChildCount()) {
            return NO_POSITION;
        }
        ViewHolder holder = holderOf(getChildAt(index));
        return holder != null ? holder.mPosition : NO_POSITION;
    }

    Rect getDecorInsets(View child) {
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        if (lp.mInsetsDirty) {
            lp.mDecorInsets.set(0, 0, 0, 0);
            for (ItemDecoration decoration : mDecorations) {
                mTmpRect.set(0, 0, 0, 0);
                decoration.getItemOffsets(mTmpRect, child, this, mState);
                lp.mDecorInsets.left += mTmpRect.left;
                lp.mDecorInsets.top += mTmpRect.top;
                lp.mDecorInsets.right += mTmpRect.right;
                lp.mDecorInsets.bottom += mTmpRect.bottom;
            }
            lp.mInsetsDirty = false;
        }
        return lp.mDecorInsets;
    }

    // ---- holders: scrap (detached during a layout pass), pool (by view type), creation and binding

    static ViewHolder holderOf(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof LayoutParams ? ((LayoutParams) lp).mViewHolder : null;
    }

    void scrapAttachedViews() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            detachViewFromParent(i);
            mScrap.add(holderOf(child));
        }
    }

    private void recycleScrap() {
        for (ViewHolder holder : mScrap) {
            removeDetachedView(holder.itemView, false);
            putInPool(holder);
        }
        mScrap.clear();
    }

    View addViewForPosition(int position, int index) {
        int type = mAdapter.getItemViewType(position);
        ViewHolder holder = null;
        for (int i = 0; i < mScrap.size(); i++) {
            ViewHolder scrap = mScrap.get(i);
            if (scrap.mPosition == position) {
                if (scrap.mChanged && mChangeIntoAnotherHolder) {
                    break;  // recycled with the rest of the scrap at the end of the pass
                }
                mScrap.remove(i);
                if (scrap.mItemViewType == type) {
                    holder = scrap;
                    attachViewToParent(holder.itemView, index, holder.itemView.getLayoutParams());
                } else {
                    removeDetachedView(scrap.itemView, false);
                    putInPool(scrap);
                }
                break;
            }
        }
        if (holder == null) {
            ArrayDeque<ViewHolder> pooled = mPool.get(type);
            holder = pooled != null ? pooled.poll() : null;
            if (holder == null) {
                holder = mAdapter.onCreateViewHolder(this, type);
                holder.mItemViewType = type;
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                LayoutParams rlp = lp == null ? generateDefaultLayoutParams()
                        : lp instanceof LayoutParams ? (LayoutParams) lp : generateLayoutParams(lp);
                rlp.mViewHolder = holder;
                holder.itemView.setLayoutParams(rlp);
            }
            holder.mNeedsBind = true;
            addViewInLayout(holder.itemView, index, holder.itemView.getLayoutParams(), true);
        }
        if (holder.mNeedsBind || holder.mPosition != position) {
            holder.mPosition = position;
            holder.mLayoutPosition = position;
            holder.mNeedsBind = false;
            holder.mChanged = false;
            ((LayoutParams) holder.itemView.getLayoutParams()).mInsetsDirty = true;
            mAdapter.onBindViewHolder(holder, position);
        }
        holder.mLayoutPosition = position;
        return holder.itemView;
    }

    void recycleChildAt(int index) {
        View child = getChildAt(index);
        removeViewInLayout(child);
        putInPool(holderOf(child));
    }

    private void recycleAllChildren() {
        recycleScrap();
        while (getChildCount() > 0) {
            recycleChildAt(getChildCount() - 1);
        }
    }

    private void putInPool(ViewHolder holder) {
        holder.mPosition = NO_POSITION;
        holder.mLayoutPosition = NO_POSITION;
        if (mAdapter != null) {
            mAdapter.onViewRecycled(holder);
        }
        ArrayDeque<ViewHolder> pooled = mPool.get(holder.mItemViewType);
        if (pooled == null) {
            pooled = new ArrayDeque<>();
            mPool.put(holder.mItemViewType, pooled);
        }
        if (pooled.size() < MAX_POOLED_PER_TYPE) {
            pooled.add(holder);
        }
    }

    // ---- adapter changes: attached holders follow their items, then the layout binds what changed

    void onItemsChanged(int start, int count, boolean all) {
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = holderOf(getChildAt(i));
            if (all || (holder.mPosition >= start && holder.mPosition < start + count)) {
                holder.mNeedsBind = true;
                holder.mChanged = !all;
            }
        }
        afterItemsChanged();
    }

    void onItemsMoved(int start, int count, boolean inserted) {
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = holderOf(getChildAt(i));
            if (holder.mPosition == NO_POSITION || holder.mPosition < start) {
                continue;
            }
            if (inserted) {
                holder.mPosition += count;
            } else if (holder.mPosition < start + count) {
                holder.mPosition = NO_POSITION;
            } else {
                holder.mPosition -= count;
            }
        }
        afterItemsChanged();
    }

    private void afterItemsChanged() {
        // offsets may depend on positions
        markInsetsDirty();
        if (mLayout != null) {
            mLayout.onItemsChanged();
        }
        requestLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopSmoothScroll();
        if (mLayout != null && mLayout.recycleChildrenOnDetach()) {
            recycleAllChildren();
            requestLayout();
        }
    }

    // ---- dragging

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return trackDrag(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        trackDrag(e);
        return mLayout != null && (mLayout.canScrollVertically() || mLayout.canScrollHorizontally());
    }

    private boolean trackDrag(MotionEvent e) {
        if (mLayout == null) {
            return false;
        }
        boolean horizontal = mLayout.canScrollHorizontally();
        boolean vertical = mLayout.canScrollVertically();
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopSmoothScroll();
                mLastTouchX = e.getX();
                mLastTouchY = e.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (mLastTouchX - e.getX());
                int dy = (int) (mLastTouchY - e.getY());
                if (!mDragging && ((horizontal && Math.abs(dx) > mTouchSlop) || (vertical && Math.abs(dy) > mTouchSlop))) {
                    mDragging = true;
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (mDragging) {
                    scrollContent(horizontal ? dx : 0, vertical ? dy : 0);
                    mLastTouchX -= horizontal ? dx : 0;
                    mLastTouchY -= vertical ? dy : 0;
                }
                break;
            // On release the content simply stops: there is no fling with the finger's velocity as
            // in RecyclerView. Only the first pointer's coordinates are followed, where
            // RecyclerView tracks the active pointer.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                break;
        }
        return mDragging;
    }

    // ---- layout params

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // With no layout manager this falls back to a default, where RecyclerView throws
        // IllegalStateException. RecyclerView also asks the layout manager, and
        // LinearLayoutManager gives WRAP_CONTENT both ways, while here the size across the list is
        // MATCH_PARENT.
        boolean vertical = mLayout == null || !mLayout.canScrollHorizontally();
        return vertical ? new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                : new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    // ---- nested types

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> mObservers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        /** Views are bound by position here; stable ids change nothing in how they are reused. */
        public void setHasStableIds(boolean hasStableIds) {
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        }

        public void onViewRecycled(VH holder) {
        }

        public final void notifyDataSetChanged() {
            for (RecyclerView rv : new ArrayList<>(mObservers)) {
                rv.onItemsChanged(0, 0, true);
            }
        }

        public final void notifyItemChanged(int position) {
            for (RecyclerView rv : new ArrayList<>(mObservers)) {
                rv.onItemsChanged(position, 1, false);
            }
        }

        public final void notifyItemInserted(int position) {
            for (RecyclerView rv : new ArrayList<>(mObservers)) {
                rv.onItemsMoved(position, 1, true);
            }
        }

        public final void notifyItemRemoved(int position) {
            for (RecyclerView rv : new ArrayList<>(mObservers)) {
                rv.onItemsMoved(position, 1, false);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;
        int mLayoutPosition = NO_POSITION;
        int mItemViewType;
        boolean mNeedsBind = true;
        boolean mChanged;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        /** The item's position in the adapter now, after the changes notified since the last layout. */
        public final int getAdapterPosition() {
            // After notifyDataSetChanged this still gives the old position, since that call only
            // marks holders for rebinding; RecyclerView returns NO_POSITION for such holders until
            // the next layout.
            return mPosition;
        }

        /** The position the view was laid out at. */
        public final int getLayoutPosition() {
            return mLayoutPosition;
        }
    }

    public abstract static class ItemDecoration {
        /**
         * Decorations only add offsets here and nothing draws them, while RecyclerView also calls
         * each decoration's onDraw and onDrawOver, which this class does not have.
         */
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    /**
     * Only onScrolled is called, with the distance moved; there is no onScrollStateChanged, which
     * RecyclerView calls when the list starts dragging, settles or goes idle.
     */
    public abstract static class OnScrollListener {
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }

    public abstract static class ItemAnimator {
    }

    public static class State {
    }

    public static class LayoutParams extends MarginLayoutParams {
        ViewHolder mViewHolder;
        final Rect mDecorInsets = new Rect();
        boolean mInsetsDirty = true;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * Places the children of a RecyclerView. Subclasses lay out in {@link #layoutChildren()}, taking the
     * views of positions from {@link #addViewForPosition(int, int)}, and move them when scrolled.
     */
    public abstract static class LayoutManager {
        RecyclerView mRecyclerView;

        protected abstract void layoutChildren();

        /** Moves the content by dy (positive: towards the top); returns the distance moved. */
        protected int scrollVertically(int dy) {
            return 0;
        }

        protected int scrollHorizontally(int dx) {
            return 0;
        }

        public boolean canScrollVertically() {
            return false;
        }

        public boolean canScrollHorizontally() {
            return false;
        }

        public void scrollToPosition(int position) {
        }

        void onItemsChanged() {
        }

        boolean recycleChildrenOnDetach() {
            return false;
        }

        public int getPaddingLeft() {
            return mRecyclerView != null ? mRecyclerView.getPaddingLeft() : 0;
        }

        public int getPaddingTop() {
            return mRecyclerView != null ? mRecyclerView.getPaddingTop() : 0;
        }

        public int getPaddingRight() {
            return mRecyclerView != null ? mRecyclerView.getPaddingRight() : 0;
        }

        public int getPaddingBottom() {
            return mRecyclerView != null ? mRecyclerView.getPaddingBottom() : 0;
        }

        protected int getWidth() {
            return mRecyclerView.mLayoutWidth;
        }

        protected int getHeight() {
            return mRecyclerView.mLayoutHeight;
        }

        protected int getWidthMode() {
            return mRecyclerView.mLayoutWidthMode;
        }

        protected int getHeightMode() {
            return mRecyclerView.mLayoutHeightMode;
        }

        protected boolean getClipToPadding() {
            return mRecyclerView.getClipToPadding();
        }

        protected int getItemCount() {
            return mRecyclerView != null && mRecyclerView.mAdapter != null ? mRecyclerView.mAdapter.getItemCount() : 0;
        }

        protected int getChildCount() {
            return mRecyclerView != null ? mRecyclerView.getChildCount() : 0;
        }

        protected View getChildAt(int index) {
            return mRecyclerView.getChildAt(index);
        }

        /** The adapter position the child was laid out for. */
        protected int getPosition(View child) {
            return holderOf(child).mLayoutPosition;
        }

        /** The adapter position the child's item has now (NO_POSITION once removed). */
        protected int getCurrentPosition(View child) {
            return holderOf(child).mPosition;
        }

        /** Detaches every child for reuse by the views added during this layout pass. */
        protected void scrapAttachedViews() {
            mRecyclerView.scrapAttachedViews();
        }

        /** Adds the bound view of a position at a child index (-1: at the end). */
        protected View addViewForPosition(int position, int index) {
            return mRecyclerView.addViewForPosition(position, index);
        }

        protected void recycleChildAt(int index) {
            mRecyclerView.recycleChildAt(index);
        }

        /** Measures a child within a cell given by its specs; the cell holds the decoration and margins. */
        protected void measureChild(View child, int cellWidthSpec, int cellHeightSpec) {
            Rect insets = mRecyclerView.getDecorInsets(child);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            child.measure(
                    ViewGroup.getChildMeasureSpec(cellWidthSpec,
                            insets.left + insets.right + lp.leftMargin + lp.rightMargin, lp.width),
                    ViewGroup.getChildMeasureSpec(cellHeightSpec,
                            insets.top + insets.bottom + lp.topMargin + lp.bottomMargin, lp.height));
        }

        /** Places a measured child with the outer top-left corner of its decorated cell at (left, top). */
        protected void layoutDecorated(View child, int left, int top) {
            Rect insets = ((LayoutParams) child.getLayoutParams()).mDecorInsets;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childLeft = left + insets.left + lp.leftMargin;
            int childTop = top + insets.top + lp.topMargin;
            child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());
        }

        protected int getDecoratedMeasuredWidth(View child) {
            Rect insets = ((LayoutParams) child.getLayoutParams()).mDecorInsets;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            return child.getMeasuredWidth() + insets.left + insets.right + lp.leftMargin + lp.rightMargin;
        }

        protected int getDecoratedMeasuredHeight(View child) {
            Rect insets = ((LayoutParams) child.getLayoutParams()).mDecorInsets;
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            return child.getMeasuredHeight() + insets.top + insets.bottom + lp.topMargin + lp.bottomMargin;
        }

        protected int getDecoratedLeft(View child) {
            return child.getLeft() - ((LayoutParams) child.getLayoutParams()).mDecorInsets.left
                    - ((MarginLayoutParams) child.getLayoutParams()).leftMargin;
        }

        protected int getDecoratedTop(View child) {
            return child.getTop() - ((LayoutParams) child.getLayoutParams()).mDecorInsets.top
                    - ((MarginLayoutParams) child.getLayoutParams()).topMargin;
        }

        protected int getDecoratedRight(View child) {
            return child.getRight() + ((LayoutParams) child.getLayoutParams()).mDecorInsets.right
                    + ((MarginLayoutParams) child.getLayoutParams()).rightMargin;
        }

        protected int getDecoratedBottom(View child) {
            return child.getBottom() + ((LayoutParams) child.getLayoutParams()).mDecorInsets.bottom
                    + ((MarginLayoutParams) child.getLayoutParams()).bottomMargin;
        }

        protected void offsetChildren(int dx, int dy) {
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.offsetLeftAndRight(dx);
                child.offsetTopAndBottom(dy);
            }
        }
    }
}
