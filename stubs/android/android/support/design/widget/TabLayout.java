// Stand-in for android.support.design.widget.TabLayout (design library), as the app uses it: a row of
// page dots, one per tab, the selected one shown full and the others faint.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Unlike the design library's TabLayout, which extends HorizontalScrollView and shows tabs with
 * text, icons and an indicator, this stub is a non-scrolling row of plain dot views.
 */
public class TabLayout extends LinearLayout {
    private static final float UNSELECTED_ALPHA = 0.4f;

    private final ArrayList<Tab> mTabs = new ArrayList<>();
    private Tab mSelected;

    public TabLayout(Context context) {
        this(context, null);
    }

    public TabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TabLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public Tab newTab() {
        return new Tab(this);
    }

    /** Adds the tab's dot at the end; the first tab added is selected. */
    public void addTab(Tab tab) {
        int size = Math.round(8 * getResources().getDisplayMetrics().density);
        LayoutParams lp = new LayoutParams(size, size);
        lp.setMargins(size / 2, size / 2, size / 2, size / 2);
        mTabs.add(tab);
        addView(tab.mDot, lp);
        if (mSelected == null) {
            select(tab);
        } else {
            tab.mDot.setAlpha(UNSELECTED_ALPHA);
        }
    }

    public void removeAllTabs() {
        removeAllViews();
        mTabs.clear();
        mSelected = null;
    }

    public Tab getTabAt(int index) {
        return index >= 0 && index < mTabs.size() ? mTabs.get(index) : null;
    }

    private void select(Tab tab) {
        mSelected = tab;
        for (Tab t : mTabs) {
            t.mDot.setSelected(t == tab);
            t.mDot.setAlpha(t == tab ? 1f : UNSELECTED_ALPHA);
        }
    }

    public static final class Tab {
        private final TabLayout mParent;
        final View mDot;

        Tab(TabLayout parent) {
            mParent = parent;
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(Color.WHITE);
            mDot = new View(parent.getContext());
            mDot.setBackground(dot);
        }

        public void select() {
            // Here selecting only updates the dots; the library's Tab.select() also notifies the
            // registered tab-selected listeners, which this stub does not have.
            mParent.select(this);
        }
    }
}
