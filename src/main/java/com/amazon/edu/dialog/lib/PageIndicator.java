package com.amazon.edu.dialog.lib;

import android.support.v4.view.ViewPager;

/**
 * A view that shows which page of a ViewPager is showing.
 */
public interface PageIndicator {

    /**
     * Follows the given pager: the indicator listens to its page changes.
     */
    void setViewPager(ViewPager viewPager);

    /**
     * The listener that also hears the page changes of the pager this indicator follows.
     */
    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
