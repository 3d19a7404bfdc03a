/*
 * Draws one circle per page of the ViewPager passed to setViewPager, with a filled circle that
 * slides between them as the pager scrolls. The pager's scroll and selection callbacks update the
 * current page and offset and trigger a redraw. They are also passed on to the listener set with
 * setOnPageChangeListener. Nothing is drawn until a pager with an adapter holding at least one
 * page is attached.
 */
package com.amazon.edu.dialog.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.utils.UiUtils;

/**
 * A row of circles, one per page of the followed ViewPager; the current page's circle is filled
 * and slides towards the next one while the pager scrolls.
 */
public class CirclePageIndicator extends View implements PageIndicator, ViewPager.OnPageChangeListener {

    /**
     * Radius and centre-to-centre spacing in dp, converted to pixels once in the constructor.
     */
    private static final float RADIUS_DP = 4f;
    private static final float SPACING_DP = 16f;

    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mSpacing;

    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    private int mCurrentPage;
    private float mPageOffset;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = UiUtils.dipToPx(getResources(), RADIUS_DP);
        mSpacing = UiUtils.dipToPx(getResources(), SPACING_DP);
        mPagePaint.setStyle(Paint.Style.FILL);
        mPagePaint.setColor(context.getResources().getColor(R.color.launcher_indicator_page));
        mFillPaint.setStyle(Paint.Style.FILL);
        mFillPaint.setColor(context.getResources().getColor(R.color.launcher_indicator_fill));
    }

    @Override
    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        // Takes the pager's current item so the filled circle is in place before any scroll
        // callback arrives.
        mCurrentPage = viewPager.getCurrentItem();
        mPageOffset = 0;
        viewPager.addOnPageChangeListener(this);
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the page on the left during a scroll, and positionOffset is how far it has
        // moved, from 0 up to but not including 1; this puts the filled circle between two
        // outlines.
        mCurrentPage = position;
        mPageOffset = positionOffset;
        invalidate();
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        mPageOffset = 0;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mViewPager == null || mViewPager.getAdapter() == null) {
            return;
        }
        final int count = mViewPager.getAdapter().getCount();
        if (count == 0) {
            return;
        }

        // Centres the row. With 5 pages, spacing 16 px and a view 200 px wide, the first centre is
        // (200 - 4*16)/2 = 68 and the last is 68 + 64 = 132.
        final float firstX = (getWidth() - (count - 1) * mSpacing) / 2f;
        final float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(firstX + i * mSpacing, y, mRadius, mPagePaint);
        }
        // Continuing the example, page 1 scrolled halfway puts the filled circle at 68 + 1.5*16 =
        // 92, midway between circles 1 and 2.
        canvas.drawCircle(firstX + (mCurrentPage + mPageOffset) * mSpacing, y, mRadius, mFillPaint);
    }
}
