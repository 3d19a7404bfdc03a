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
    The last page of the parent dashboard carousel: it tells the parent about the Alexa
    Storytime skill and opens its page.
 */
public class StorytimeCarouselItemFragment extends BaseFragment implements ScrollableFragment {

    private StorytimeCarouselItemFragmentListener mListener;
    private ScrollView mRoot;

    public interface StorytimeCarouselItemFragmentListener {
        void openSkillPage();
    }

    public static StorytimeCarouselItemFragment newInstance() {
        return new StorytimeCarouselItemFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof StorytimeCarouselItemFragmentListener)) {
            throw new IllegalStateException(activity.getClass().getSimpleName() +
                    " must implement StorytimeCarouselItemFragmentListener");
        }
        mListener = (StorytimeCarouselItemFragmentListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.parent_dashboard_storytime_item, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mRoot = (ScrollView) view;
        view.findViewById(R.id.storytime_skill_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.openSkillPage();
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
