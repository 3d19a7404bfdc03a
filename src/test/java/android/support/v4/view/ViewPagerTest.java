package android.support.v4.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerTest {
    private final List<String> mEvents = new ArrayList<>();
    private String mLastScrolled;
    private ViewPager mPager;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mPager = new ViewPager(activity);
        mPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return 4;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                View page = new View(container.getContext());
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                mLastScrolled = position + ":" + positionOffsetPixels;
            }

            @Override
            public void onPageSelected(int position) {
                mEvents.add("selected " + position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                mEvents.add("state " + state);
            }
        });
        activity.setContentView(mPager);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setCurrentItemSelectsThePageAtOnceOrAfterSettling() {
        assertTrue(mPager.getWidth() > 0);
        mPager.setCurrentItem(1, false);
        assertEquals("[selected 1]", mEvents.toString());
        assertEquals("1:0", mLastScrolled);
        assertEquals(mPager.getWidth(), mPager.getScrollX());
        assertEquals(3, mPager.getChildCount());

        mEvents.clear();
        mPager.setCurrentItem(3);
        assertEquals("[state 2, selected 3]", mEvents.toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[state 2, selected 3, state 0]", mEvents.toString());
        assertEquals("3:0", mLastScrolled);
        assertEquals(3 * mPager.getWidth(), mPager.getScrollX());
    }

    @Test
    public void swipeDragsThenSettlesOnTheNextPage() {
        long down = SystemClock.uptimeMillis();
        float y = 10;
        int width = mPager.getWidth();
        mPager.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, width - 10, y, 0));
        for (int step = 1; step <= 10; step++) {
            mPager.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 50, MotionEvent.ACTION_MOVE,
                    width - 10 - step * width * 0.07f, y, 0));
        }
        assertEquals("[state 1]", mEvents.toString());
        mPager.dispatchTouchEvent(MotionEvent.obtain(down, down + 600, MotionEvent.ACTION_UP,
                width - 10 - width * 0.7f, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("[state 1, state 2, selected 1, state 0]", mEvents.toString());
        assertEquals(1, mPager.getCurrentItem());
        assertEquals(width, mPager.getScrollX());
    }
}
