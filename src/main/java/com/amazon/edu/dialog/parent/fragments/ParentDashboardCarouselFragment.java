package com.amazon.edu.dialog.parent.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.base.BaseFragment;
import com.amazon.edu.dialog.parent.adapters.ParentDashboardPagerAdapter;
import com.amazon.edu.dialog.widgets.ScrollableFragment;

import java.util.ArrayList;

/*
    The view pager that the user flips through on the adult dashboard.  There is one page
    of the carousel per profile, plus the create profile and storytime pages.
 */
public class ParentDashboardCarouselFragment extends BaseFragment {

    private ParentDashboardCarouselListener mListener;

    public interface ParentDashboardCarouselListener {
        void updatePosition(int newPosition);
    }

    public static ParentDashboardCarouselFragment newInstance() {
        return new ParentDashboardCarouselFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof ParentDashboardCarouselListener)) {
            throw new IllegalStateException(activity.getClass().getSimpleName() +
                    " must implement ParentDashboardCarouselListener");
        }
        mListener = (ParentDashboardCarouselListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.parent_dashboard_carousel, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        final ViewPager pager = (ViewPager) view.findViewById(R.id.carousel);
        // The ids are copied into a new list, so the adapter's count stays fixed even if the
        // manager's list changes later.
        final ParentDashboardPagerAdapter adapter = new ParentDashboardPagerAdapter(
                getChildFragmentManager(),
                new ArrayList<>(getUserManager().getCurrentProfileManager().getAvailableProfileIds()));
        pager.setAdapter(adapter);
        // Gap between pages, in pixels.
        pager.setPageMargin(15);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private int lastPosition = 0;
            // -1 means no wrap jump is pending.
            private int jumpPosition = -1;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (!verifyActivity()) {
                    return;
                }
                // Wrap around so the carousel is infinitely scrollable: landing on a fake page
                // schedules a jump to the matching real item, which makes it look seamless.
                if (position < ParentDashboardPagerAdapter.NUM_FAKES) {
                    // With 3 profiles (real count 5, 9 pages), landing on page 1 schedules page 6,
                    // the same storytime item. Landing on page 7 schedules page 2, the first
                    // profile.
                    jumpPosition = adapter.getRealCount() + ParentDashboardPagerAdapter.NUM_FAKES - 1;
                } else if (position == adapter.getRealCount() + ParentDashboardPagerAdapter.NUM_FAKES) {
                    jumpPosition = ParentDashboardPagerAdapter.NUM_FAKES;
                }
                // Reports the model index at once, so page 7 reports 0 before the jump to page 2
                // happens.
                mListener.updatePosition((jumpPosition >= 0 ? jumpPosition : position) - ParentDashboardPagerAdapter.NUM_FAKES);

                // ViewPager won't automatically scroll  to the top.  Get the old fragment
                // using the lastPosition and scroll it to the top.
                final ScrollableFragment frag = (ScrollableFragment)
                        getChildFragmentManager().findFragmentByTag(
                                "android:switcher:" + pager.getId() + ":" + lastPosition
                        );

                // The tag matches the one FragmentPagerAdapter gives page fragments when the item
                // id is the position. Every page fragment must implement ScrollableFragment for
                // the cast above. The result is null when nothing is stored under that tag.
                if (frag != null) {
                    frag.scrollToTop();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Jump to the pending position once the pager has settled on the new page.
                switch (state) {
                    case ViewPager.SCROLL_STATE_DRAGGING:
                        // Remember the page being left, so onPageSelected can scroll it back to
                        // the top.
                        lastPosition = pager.getCurrentItem();
                        break;
                    case ViewPager.SCROLL_STATE_SETTLING:
                        break;
                    case ViewPager.SCROLL_STATE_IDLE:
                        // Also updated when the pager goes idle without a drag, as after
                        // setCurrentItem.
                        lastPosition = pager.getCurrentItem();
                        if (jumpPosition >= 0) {
                            // Passing false skips the animation so the move to the twin page is
                            // not seen. This fires onPageSelected again while jumpPosition is
                            // still set, reporting the same index.
                            pager.setCurrentItem(jumpPosition, false);
                            jumpPosition = -1;
                        }
                        break;
                    default:
                        throw new IllegalStateException("Unknown state: " + state);
                }
            }
        });

        // This is a model index. getInt gives 0 when the key is absent, so DASHBOARD_FROM_PROFILE
        // tells a real first profile apart from no index.
        int startIndex = getArguments().getInt("DASHBOARD_INDEX");
        // A start index of 0 that doesn't come from a profile goes to the last element
        if (startIndex == 0 && !getArguments().getBoolean("DASHBOARD_FROM_PROFILE")) {
            // The last model item is storytime: 3 profiles give index 4.
            startIndex = adapter.getRealCount() - 1;
        }
        // Without profiles there is no padding, so the pager stays on page 0, the create-profile
        // item. Otherwise the index is offset past the fakes: index 4 goes to page 6.
        if (adapter.getRealCount() > ParentDashboardPagerAdapter.NUM_FAKES) {
            pager.setCurrentItem(startIndex + ParentDashboardPagerAdapter.NUM_FAKES);
        }
    }
}
