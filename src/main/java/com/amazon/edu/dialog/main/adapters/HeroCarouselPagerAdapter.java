/*
 * Builds an endlessly wrapping image carousel of events for a ViewPager, with a TabLayout acting
 * as the page indicator. The constructor keeps only events that have a hero image and an action.
 * It then adds one tab per kept event, or hides the tabs when fewer than two remain. With two or
 * more events the pager sees NUM_FAKES extra pages at each end. The leading ones repeat the last
 * events and the trailing ones repeat the first, and mapPagerPositionToModelPosition turns each
 * pager position back into an event. DEFAULT_LISTENER must be attached to the pager so that a
 * swipe onto a padding page is followed, once scrolling stops, by a silent jump to a real page,
 * with the selected tab kept in step.
 */
package com.amazon.edu.dialog.main.adapters;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.bitmaps.BitmapCache;
import com.amazon.edu.dialog.bitmaps.transformation.GlideRoundedCornerTransformation;
import com.amazon.edu.dialog.bitmaps.transformation.GlideTransformation;
import com.amazon.edu.dialog.network.v2.events.AMZNEvent;

import java.util.ArrayList;
import java.util.List;

public class HeroCarouselPagerAdapter extends PagerAdapter {
    // Number of items outside of model bounds
    public static final int NUM_FAKES = 2;

    private List<AMZNEvent> mEvents = new ArrayList<>();

    /**
     * Views are cached per pager position, not per event, and are never evicted. destroyItem only
     * detaches them, so the click, touch, description and image setup for a position runs once.
     */
    private final SparseArray<View> mPageViewCache = new SparseArray<>();

    private final Context mContext;

    private final HeroCarouselAutoAdvanceListener mListener;

    private final GlideTransformation roundedCornerTransformation;

    public HeroCarouselPagerAdapter(Context context, List<AMZNEvent> events, TabLayout tabLayout, HeroCarouselAutoAdvanceListener listener) {
        mContext = context;

        // Every hero image is drawn through this one shared transformation with a 25f corner
        // radius.
        roundedCornerTransformation = new GlideRoundedCornerTransformation(mContext, 25f);

        for(AMZNEvent event : events) {
            // Events lacking a hero image or an action are dropped here, so every position, count
            // and tab refers to the filtered list, not to the list passed in.
            if(!TextUtils.isEmpty(event.heroImage) && event.getAction() != null) {
                mEvents.add(event);
            }
        }

        tabLayout.removeAllTabs();

        int numTabs = getRealCount();
        // With one event or none there is nothing to page between, so the indicator is hidden
        // instead of getting tabs.
        if(numTabs > 1) {
            for (int i = 0; i < numTabs; i++) {
                tabLayout.addTab(tabLayout.newTab());
            }
        } else {
            tabLayout.setVisibility(View.GONE);
        }

        mListener = listener;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Only the first request for a position builds the page; later requests reuse the cached
        // view and skip all binding below.
        if (mPageViewCache.get(position) == null) {
            View view = LayoutInflater.from(mContext).inflate(R.layout.hero_carousel_cell, container, false);
            mPageViewCache.put(position, view);

            final AMZNEvent event = mEvents.get(mapPagerPositionToModelPosition(position));

            // Clicks are reported through the context, which must implement HeroCarouselListener
            // or the cast throws ClassCastException.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((HeroCarouselListener)mContext).heroCarouselSelected(event.getAction(), event.actionParam,
                            event.title);
                }
            });

            // Any touch pauses auto-advance; returning false leaves the touch unconsumed so the
            // click listener still fires.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    mListener.pause();
                    return false;
                }
            });

            // An action not handled by the switch keeps this empty string, so the description then
            // ends with a bare period.
            String action = "";

            switch(event.getAction()) {
                case SEARCH:
                    if(event.actionParam.isEmpty()) {
                        action = "Opens the search page";
                    } else {
                        action = "Searches for " + event.actionParam;
                    }

                    break;
                case STORY:
                    action = "Opens the story";
                    break;
                case GLOSSARY:
                    action = "Opens the glossary";
                    break;
                case COLLECTION:
                    action = "Opens the collection screen";
                    break;
            }

            // Example with three events at pager position 0: the page shows the event at index 1,
            // so the description reads as item 2 of 3. Padding pages announce the same number as
            // the real page they repeat.
            String accessibilityDescription = String.format("%1$s, %2$d of %3$d. %4$s.",
                    event.title, mapPagerPositionToModelPosition(position) + 1, getRealCount(), action);

            view.setContentDescription(accessibilityDescription);
            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);

            final ImageView imageView = (ImageView) view.findViewById(R.id.hero_carousel_image);
            BitmapCache.loadBitmapIntoImageViewWithTransformation(mContext, event.heroImage, imageView, roundedCornerTransformation);
        }

        View ret = mPageViewCache.get(position);
        // The cached view must have no parent when it is added; destroyItem detaching it keeps
        // that true on reuse.
        container.addView(ret);

        return ret;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    /**
     * Example: three events give 3 + 2 * 2 = 7 pages, positions 0 to 6.
     */
    @Override
    public int getCount() {
        // Pad each end with NUM_FAKES extra pages so the carousel can wrap around
        return mEvents.size() == 0 ? 0 : mEvents.size() == 1 ? 1 : mEvents.size() + 2 * NUM_FAKES;
    }

    public int getRealCount() {
        return mEvents.size();
    }

    /**
     * Worked example with three events: positions 0 and 1 map to 1 and 2, positions 2 to 4 map to
     * 0 to 2, and 5 and 6 map to 0 and 1. With two events the same formulas give 0, 1, 0, 1, 0, 1.
     */
    private int mapPagerPositionToModelPosition(int pagerPosition) {
        // Handle special case for a single item since it doesn't get padded
        if(mEvents.size() == 1) {
            return 0;
        }

        // Leading fake pages show the last models
        if(pagerPosition < NUM_FAKES) {
            return getRealCount() - (NUM_FAKES - pagerPosition);
        }

        // Trailing fake pages show the first models
        if(pagerPosition >= getRealCount() + NUM_FAKES) {
            return pagerPosition - getRealCount() - NUM_FAKES;
        }

        // These are the real models
        return pagerPosition - NUM_FAKES;
    }

    /**
     * Expected on the adapter's context; receives the tapped event's action, action parameter and
     * title.
     */
    public interface HeroCarouselListener {
        void heroCarouselSelected(AMZNEvent.EventAction action, String actionParam, String title);
    }

    /**
     * Implemented by whatever advances the carousel; pause() is called on every touch of a page.
     */
    public interface HeroCarouselAutoAdvanceListener {
        void pause();
    }

    /**
     * Call once for the pager using this adapter, passing the TabLayout given to the constructor
     * so the tab indexes match getRealCount.
     */
    public static void DEFAULT_LISTENER(final ViewPager pager, final TabLayout tabLayout, final HeroCarouselPagerAdapter adapter) {
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Pending target page, or POSITION_UNCHANGED (-1) when no jump is due, which is why it
            // is tested with >= 0.
            private int jumpPosition = POSITION_UNCHANGED;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // With three events, landing on position 0 or 1 schedules a jump to 4, the last
                // real page. Landing on 5, the first trailing page, schedules a jump to 2, the
                // first real page.
                if (position < NUM_FAKES) {
                    jumpPosition = adapter.getRealCount() + NUM_FAKES - 1;
                } else if (position == adapter.getRealCount() + NUM_FAKES) {
                    jumpPosition = NUM_FAKES;
                }

                // Padding positions fall outside 0 to realCount - 1 and leave the tab selection as
                // it was.
                int newPosition = pager.getCurrentItem() - NUM_FAKES;
                if (newPosition >= 0 && newPosition < adapter.getRealCount()) {
                    tabLayout.getTabAt(newPosition).select();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // The jump waits for the idle state so it never cuts into a running swipe or
                // settle. Passing false to setCurrentItem then swaps pages without animation.
                if (state == ViewPager.SCROLL_STATE_IDLE) {
                    if (jumpPosition >= 0) {
                        pager.setCurrentItem(jumpPosition, false);
                        // Move accessibility focus after the jump
                        View child = adapter.mPageViewCache.get(pager.getCurrentItem());
                        if (child != null) {
                            child.requestFocus();
                        }
                        // Clearing the target stops the same jump from repeating on the next idle
                        // state.
                        jumpPosition = POSITION_UNCHANGED;
                    }
                }
            }
        });
    }
}
