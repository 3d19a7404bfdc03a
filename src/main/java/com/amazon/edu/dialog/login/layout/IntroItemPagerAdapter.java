/*
 * Feeds a list of intro items to a fragment pager: the list size sets the page count, and each
 * page is built on demand as a new IntroItemViewFragment from the title and message at its
 * position.
 */
package com.amazon.edu.dialog.login.layout;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.amazon.edu.dialog.login.fragments.IntroItemViewFragment;
import com.amazon.edu.dialog.login.model.IntroConfig;

import java.util.List;

/**
 * The pagerAdapter of intro items.
 */
public class IntroItemPagerAdapter extends FragmentStatePagerAdapter {

    private List<IntroConfig> introConfig;

    public IntroItemPagerAdapter(FragmentManager fm, List<IntroConfig> config) {
        super(fm);
        introConfig = config;
    }

    @Override
    public Fragment getItem(int position) {
        // Only the title and message reach the page; the avatar settings in IntroConfig are not
        // passed on here.
        return IntroItemViewFragment.create(introConfig.get(position).getTitle(), introConfig.get(position).getMessage());
    }

    @Override
    public int getCount() {
        return introConfig.size();
    }
}
