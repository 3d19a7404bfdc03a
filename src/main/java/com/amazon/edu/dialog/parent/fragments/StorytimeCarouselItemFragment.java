package com.amazon.edu.dialog.parent.fragments;

import com.amazon.edu.dialog.R;

/*
    The last page of the parent dashboard carousel: it tells the parent about the Alexa
    Storytime skill and opens its page.
 */
public class StorytimeCarouselItemFragment
        extends ButtonCarouselItemFragment<StorytimeCarouselItemFragment.StorytimeCarouselItemFragmentListener> {

    public interface StorytimeCarouselItemFragmentListener {
        void openSkillPage();
    }

    public static StorytimeCarouselItemFragment newInstance() {
        return new StorytimeCarouselItemFragment();
    }

    public StorytimeCarouselItemFragment() {
        super(StorytimeCarouselItemFragmentListener.class, R.layout.parent_dashboard_storytime_item,
                R.id.storytime_skill_button);
    }

    @Override
    protected void onButtonClicked(StorytimeCarouselItemFragmentListener listener) {
        listener.openSkillPage();
    }
}
