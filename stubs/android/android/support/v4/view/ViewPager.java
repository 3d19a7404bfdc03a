// Stand-in for android.support.v4.view.ViewPager of the Android support library: own code written
// from the app's calls. Pages from its adapter sit side by side, each as wide as the pager plus the
// page margin; the current page and one on each side are kept. The pager scrolls to the current
// page, smoothly or at once, follows a finger dragging sideways and settles on the nearest page (or
// the next one on a fling), and tells its listeners of scrolling, selection and scroll state as it goes.
package android.support.v4.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Iterator;

public class ViewPager extends ViewGroup {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_DRAGGING = 1;
    public static final int SCROLL_STATE_SETTLING = 2;

    private static final int OFFSCREEN_PAGES = 1;
    /**
     * Every settle here takes a fixed 300 ms on a decelerate curve; the support library's pager
     * works out the duration from the distance and the release velocity, up to 600 ms.
     */
    private static final int SETTLE_DURATION_MS = 300;
    private static final int MIN_FLING_VELOCITY_DP = 400;

    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private static final class Page {
        final Object object;
        final int position;

        Page(Object object, int position) {
            this.object = object;
            this.position = position;
        }
    }

    private final ArrayList<Page> mPages = new ArrayList<>();
    private final ArrayList<OnPageChangeListener> mListeners = new ArrayList<>();
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private PagerAdapter mAdapter;
    private int mCurItem;
    private int mPageMargin;
    private int mScrollState = SCROLL_STATE_IDLE;
    private boolean mFirstLayout = true;
    private boolean mInLayout;
    private ValueAnimator mSettle;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mLastX;
    private boolean mDragging;

    public ViewPager(Context context) {
        this(context, null);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledPagingTouchSlop();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
        mMinFlingVelocity = (int) (MIN_FLING_VELOCITY_DP * context.getResources().getDisplayMetrics().density);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            for (Page page : mPages) {
                mAdapter.destroyItem(this, page.position, page.object);
            }
            mAdapter.finishUpdate(this);
            mPages.clear();
        }
        stopSettling();
        mAdapter = adapter;
        mCurItem = 0;
        scrollTo(0, 0);
        if (adapter != null && !mFirstLayout) {
            populate();
        }
        requestLayout();
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void addOnPageChangeListener(OnPageChangeListener listener) {
        mListeners.add(listener);
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    /** Goes to the page, smoothly once the pager has been laid out. */
    public void setCurrentItem(int item) {
        setCurrentItem(item, !mFirstLayout);
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        setCurrentItemInternal(item, smoothScroll, false);
    }

    /** Pixels between pages. */
    public void setPageMargin(int marginPixels) {
        mPageMargin = marginPixels;
        requestLayout();
    }

    private void setCurrentItemInternal(int item, boolean smoothScroll, boolean always) {
        if (mAdapter == null || mAdapter.getCount() <= 0) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        if (!always && item == mCurItem && !mPages.isEmpty()) {
            return;
        }
        boolean selected = item != mCurItem;
        mCurItem = item;
        if (mFirstLayout) {
            if (selected) {
                dispatchSelected(item);
            }
            requestLayout();
            return;
        }
        populate();
        int destX = pageLeft(item);
        if (smoothScroll && getScrollX() != destX) {
            setScrollState(SCROLL_STATE_SETTLING);
            if (selected) {
                dispatchSelected(item);
            }
            settleTo(destX);
        } else {
            stopSettling();
            if (selected) {
                dispatchSelected(item);
            }
            scrollToX(destX);
            setScrollState(SCROLL_STATE_IDLE);
        }
    }

    /** Keeps the pages from one before to one after the current page, and no others. */
    private void populate() {
        // The adapter gets no startUpdate or setPrimaryItem call around this round, unlike the
        // support library's pager, which makes both, so an adapter here is never told which page
        // is the primary one.
        if (mAdapter == null) {
            return;
        }
        int first = Math.max(0, mCurItem - OFFSCREEN_PAGES);
        int last = Math.min(mAdapter.getCount() - 1, mCurItem + OFFSCREEN_PAGES);
        for (Iterator<Page> it = mPages.iterator(); it.hasNext(); ) {
            Page page = it.next();
            if (page.position < first || page.position > last) {
                mAdapter.destroyItem(this, page.position, page.object);
                it.remove();
            }
        }
        for (int position = first; position <= last; position++) {
            if (pageAt(position) == null) {
                mPages.add(new Page(mAdapter.instantiateItem(this, position), position));
            }
        }
        mAdapter.finishUpdate(this);
    }

    private Page pageAt(int position) {
        for (Page page : mPages) {
            if (page.position == position) {
                return page;
            }
        }
        return null;
    }

    private Page pageForChild(View child) {
        for (Page page : mPages) {
            if (mAdapter.isViewFromObject(child, page.object)) {
                return page;
            }
        }
        return null;
    }

    private int pageWidth() {
        int childWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        return childWidth > 0 ? childWidth + mPageMargin : 0;
    }

    private int pageLeft(int position) {
        return position * pageWidth();
    }

    private void scrollToX(int x) {
        scrollTo(x, 0);
        int width = pageWidth();
        int position = width > 0 ? Math.min(x / width, mAdapter.getCount() - 1) : mCurItem;
        int offsetPixels = width > 0 ? x - position * width : 0;
        float offset = width > 0 ? (float) offsetPixels / width : 0f;
        for (OnPageChangeListener listener : new ArrayList<>(mListeners)) {
            listener.onPageScrolled(position, offset, offsetPixels);
        }
    }

    private void dispatchSelected(int position) {
        for (OnPageChangeListener listener : new ArrayList<>(mListeners)) {
            listener.onPageSelected(position);
        }
    }

    private void setScrollState(int state) {
        if (mScrollState == state) {
            return;
        }
        mScrollState = state;
        for (OnPageChangeListener listener : new ArrayList<>(mListeners)) {
            listener.onPageScrollStateChanged(state);
        }
    }

    private void settleTo(int destX) {
        stopSettling();
        final ValueAnimator settle = ValueAnimator.ofInt(getScrollX(), destX);
        settle.setDuration(SETTLE_DURATION_MS);
        settle.setInterpolator(new DecelerateInterpolator());
        settle.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (mSettle == animation) {
                    scrollToX((Integer) animation.getAnimatedValue());
                }
            }
        });
        settle.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (mSettle == animation) {
                    mSettle = null;
                    setScrollState(SCROLL_STATE_IDLE);
                }
            }
        });
        mSettle = settle;
        settle.start();
    }

    private void stopSettling() {
        if (mSettle != null) {
            ValueAnimator settle = mSettle;
            mSettle = null;
            settle.cancel();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
        mInLayout = true;
        populate();
        mInLayout = false;
        int childWidth = Math.max(0, getMeasuredWidth() - getPaddingLeft() - getPaddingRight());
        int childHeight = Math.max(0, getMeasuredHeight() - getPaddingTop() - getPaddingBottom());
        int widthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(widthSpec, heightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            Page page = mAdapter != null ? pageForChild(child) : null;
            if (page != null && child.getVisibility() != GONE) {
                int left = getPaddingLeft() + pageLeft(page.position);
                child.layout(left, getPaddingTop(),
                        left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            }
        }
        if (mFirstLayout) {
            mFirstLayout = false;
            if (mAdapter != null && mAdapter.getCount() > 0) {
                scrollToX(pageLeft(mCurItem));
            }
        } else if (!mDragging && mSettle == null) {
            scrollTo(pageLeft(mCurItem), 0);
        }
    }

    @Override
    public void addView(View child, int index, LayoutParams params) {
        if (mInLayout) {
            addViewInLayout(child, index, params);
        } else {
            super.addView(child, index, params);
        }
    }

    @Override
    public void removeView(View view) {
        if (mInLayout) {
            removeViewInLayout(view);
        } else {
            super.removeView(view);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        trackVelocity(ev);
        // Only the event's first pointer is followed here; the support library's pager tracks an
        // active pointer id and hands it on to another finger when that one lifts.
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                // Only the horizontal distance is checked here; the support library's pager also
                // declines to start a drag when vertical movement dominates or when a child can
                // scroll horizontally.
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startDrag(ev.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mDragging) {
                    releaseVelocityTracker();
                }
                break;
            default:
                break;
        }
        return mDragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return false;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touchDown(ev.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    startDrag(ev.getX());
                }
                if (mDragging) {
                    dragTo(ev.getX());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    endDrag(mVelocityTracker.getXVelocity());
                }
                releaseVelocityTracker();
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    // A cancelled drag settles on whichever page is nearest here, whereas the
                    // support library's pager scrolls back to the current page.
                    endDrag(0);
                }
                releaseVelocityTracker();
                break;
            default:
                break;
        }
        return true;
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    private void touchDown(float x) {
        mDownX = x;
        mLastX = x;
        mDragging = false;
        if (mSettle != null) {
            // a finger on a settling pager catches the page where it is
            stopSettling();
            startDrag(x);
        }
    }

    private void startDrag(float x) {
        mDragging = true;
        mLastX = x;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        setScrollState(SCROLL_STATE_DRAGGING);
    }

    /** Moves with the finger, no further than the pages next to the current one. */
    private void dragTo(float x) {
        float delta = mLastX - x;
        int dx = (int) delta;
        mLastX = x + (delta - dx);
        int min = pageLeft(Math.max(0, mCurItem - 1));
        int max = pageLeft(Math.min(mAdapter.getCount() - 1, mCurItem + 1));
        scrollToX(Math.max(min, Math.min(max, getScrollX() + dx)));
    }

    private void endDrag(float velocity) {
        mDragging = false;
        int target = mCurItem;
        int width = pageWidth();
        if (width > 0) {
            float exact = (float) getScrollX() / width;
            // Here a fling needs only speed; the support library also requires a minimum fling
            // distance, and without a fling it rounds at 0.4 or 0.6 of a page by direction rather
            // than at half.
            if (Math.abs(velocity) > mMinFlingVelocity) {
                target = velocity < 0 ? (int) Math.floor(exact) + 1 : (int) Math.floor(exact);
            } else {
                target = Math.round(exact);
            }
            target = Math.max(mCurItem - 1, Math.min(mCurItem + 1, target));
        }
        setCurrentItemInternal(target, true, true);
    }
}
