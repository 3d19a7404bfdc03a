package com.amazon.edu.dialog.parent.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.base.BaseFragment;
import com.amazon.edu.dialog.widgets.ScrollableFragment;

/*
    The page of the parent dashboard carousel that follows the profiles: it lets the
    parent add a profile for another child.
 */
public class CreateProfileCarouselItemFragment extends BaseFragment implements ScrollableFragment {

    private CreateProfileCarouselItemFragmentListener mListener;
    private ScrollView mRoot;

    public interface CreateProfileCarouselItemFragmentListener {
        void createNewProfile();
    }

    public static CreateProfileCarouselItemFragment newInstance() {
        return new CreateProfileCarouselItemFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof CreateProfileCarouselItemFragmentListener)) {
            throw new IllegalStateException(activity.getClass().getSimpleName() +
                    " must implement CreateProfileCarouselItemFragmentListener");
        }
        mListener = (CreateProfileCarouselItemFragmentListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.parent_dashboard_create_profile_item, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mRoot = (ScrollView) view;
        view.findViewById(R.id.create_profile_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.createNewProfile();
            }
        });
    }

    @Override
    public void onDetach() {
        mListener = null;
        super.onDetach();
    }

    @Override
    public void scrollToTop() {
        if (mRoot != null) {
            mRoot.smoothScrollTo(0, 0);
        }
    }
}
