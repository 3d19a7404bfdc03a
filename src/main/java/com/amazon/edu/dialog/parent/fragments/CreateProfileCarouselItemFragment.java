package com.amazon.edu.dialog.parent.fragments;

import com.amazon.edu.dialog.R;

/*
    The page of the parent dashboard carousel that follows the profiles: it lets the
    parent add a profile for another child.
 */
public class CreateProfileCarouselItemFragment
        extends ButtonCarouselItemFragment<CreateProfileCarouselItemFragment.CreateProfileCarouselItemFragmentListener> {

    public interface CreateProfileCarouselItemFragmentListener {
        void createNewProfile();
    }

    public static CreateProfileCarouselItemFragment newInstance() {
        return new CreateProfileCarouselItemFragment();
    }

    public CreateProfileCarouselItemFragment() {
        super(CreateProfileCarouselItemFragmentListener.class, R.layout.parent_dashboard_create_profile_item,
                R.id.create_profile_button);
    }

    @Override
    protected void onButtonClicked(CreateProfileCarouselItemFragmentListener listener) {
        listener.createNewProfile();
    }
}
