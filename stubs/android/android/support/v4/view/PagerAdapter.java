// Stand-in for android.support.v4.view.PagerAdapter of the Android support library: own code
// written from the app's calls. What a ViewPager asks of its pages.
package android.support.v4.view;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
    public static final int POSITION_UNCHANGED = -1;

    public abstract int getCount();

    /** Makes the page for a position, adding its view to the container; returns the key of the page. */
    public abstract Object instantiateItem(ViewGroup container, int position);

    public abstract void destroyItem(ViewGroup container, int position, Object object);

    /** Called when the pager has finished a round of instantiateItem/destroyItem calls. */
    public void finishUpdate(ViewGroup container) {
    }

    public abstract boolean isViewFromObject(View view, Object object);
}
