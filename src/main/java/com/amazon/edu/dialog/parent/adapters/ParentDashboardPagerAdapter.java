/*
 * Builds the pages of a wrapping carousel: one page per profile id, then a create-profile page and
 * a storytime page, with extra copies at both ends so the pager can wrap. The base class maps each
 * pager position to a model position, and getItem uses that model position to choose which
 * fragment to create.
 */
package com.amazon.edu.dialog.parent.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.amazon.edu.dialog.base.BaseFragment;
import com.amazon.edu.dialog.parent.fragments.CarouselItemFragment;
import com.amazon.edu.dialog.parent.fragments.CreateProfileCarouselItemFragment;
import com.amazon.edu.dialog.parent.fragments.StorytimeCarouselItemFragment;

import java.util.List;

public class ParentDashboardPagerAdapter extends WrappingFragmentPagerAdapter {

    private final List<String> mProfileIds;

    public ParentDashboardPagerAdapter(FragmentManager fragmentManager, List<String> profileIds) {
        super(fragmentManager);
        mProfileIds = profileIds;
    }

    @Override
    public Fragment getItem(int position) {
        BaseFragment fragment;
        // Example with three ids: pager position 0 maps to model 3, which equals the size, so it
        // gets the create-profile page. Model 4 gets storytime, and models 0 to 2 index the id
        // list.
        if (mProfileIds.size() == mapPagerPositionToModelPosition(position)) {
            fragment = CreateProfileCarouselItemFragment.newInstance();
        } else if (mProfileIds.size() + 1 == mapPagerPositionToModelPosition(position)) {
            fragment = StorytimeCarouselItemFragment.newInstance();
        }
        else {
            String profileId = mProfileIds.get(
                    mapPagerPositionToModelPosition(position));
            fragment = CarouselItemFragment.newInstance(profileId,
                    mapPagerPositionToModelPosition(position), getRealCount());
        }
        return fragment;
    }

    @Override
    public int getCount() {
        // With ids present, the count is the real count plus two copies at each end, so three ids
        // give 9 pages. With no ids there are only the two fixed pages.
        return mProfileIds.size() == 0 ? WrappingFragmentPagerAdapter.NUM_FAKES :
                mProfileIds.size() + WrappingFragmentPagerAdapter.NUM_FAKES +
                WrappingFragmentPagerAdapter.NUM_FAKES + WrappingFragmentPagerAdapter.NUM_FAKES;
    }

    @Override
    public int getRealCount() {
        return mProfileIds.size() + WrappingFragmentPagerAdapter.NUM_FAKES;
    }
}
