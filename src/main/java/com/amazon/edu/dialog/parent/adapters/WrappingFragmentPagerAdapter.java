/*
 * Base for pager adapters that repeat pages at both ends. Subclasses supply the real count, and
 * mapPagerPositionToModelPosition turns pager positions, end copies included, back into indexes
 * within that real count.
 */
package com.amazon.edu.dialog.parent.adapters;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public abstract class WrappingFragmentPagerAdapter extends FragmentPagerAdapter {

    public static final int NUM_FAKES = 2;

    public WrappingFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Example with real count 5: pager 0 and 1 map to 3 and 4, pager 2 to 6 map to 0 to 4, and
     * pager 7 and 8 map to 0 and 1.
     */
    protected int mapPagerPositionToModelPosition(int pagerPosition) {
        // If the model has no profiles (only the two fixed items), don't remap
        if (getRealCount() != 2) {
            if (pagerPosition < NUM_FAKES) {
                pagerPosition = getRealCount() - (NUM_FAKES - pagerPosition);
            } else if (pagerPosition >= getRealCount() + NUM_FAKES) {
                pagerPosition -= getRealCount() + NUM_FAKES;
            } else {
                pagerPosition -= NUM_FAKES;
            }
        }
        return pagerPosition;
    }

    public abstract int getRealCount();
}
