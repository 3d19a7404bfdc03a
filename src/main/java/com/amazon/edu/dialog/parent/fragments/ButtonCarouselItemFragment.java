/*
 * Base for carousel pages that show a layout with one button. A subclass passes its listener
 * interface, layout and button id to the constructor and implements onButtonClicked. onAttach
 * checks that the host activity implements the listener type and keeps it until onDetach.
 * onViewCreated wires the button to onButtonClicked with that listener, and scrollToTop scrolls
 * the root back up.
 */
package com.amazon.edu.dialog.parent.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.amazon.edu.dialog.base.BaseFragment;
import com.amazon.edu.dialog.widgets.ScrollableFragment;

/*
    A page of the parent dashboard carousel that follows the profiles: a scrolling layout with one
    button, whose tap goes to the page's listener, which the activity implements.
 */
abstract class ButtonCarouselItemFragment<L> extends BaseFragment implements ScrollableFragment {

    /**
     * The Class object is kept so the generic listener type can be checked and cast at runtime,
     * which erasure of L would otherwise prevent.
     */
    private final Class<L> mListenerType;
    private final int mLayoutId;
    private final int mButtonId;

    private L mListener;
    private ScrollView mRoot;

    ButtonCarouselItemFragment(Class<L> listenerType, @LayoutRes int layoutId, @IdRes int buttonId) {
        mListenerType = listenerType;
        mLayoutId = layoutId;
        mButtonId = buttonId;
    }

    protected abstract void onButtonClicked(L listener);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // isInstance and cast take the place of instanceof and a plain cast, which cannot be used
        // on the type parameter L.
        if (!mListenerType.isInstance(activity)) {
            throw new IllegalStateException(activity.getClass().getSimpleName() +
                    " must implement " + mListenerType.getSimpleName());
        }
        mListener = mListenerType.cast(activity);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(mLayoutId, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // The inflated layout's root must be a ScrollView, or this cast throws ClassCastException.
        mRoot = (ScrollView) view;
        view.findViewById(mButtonId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonClicked(mListener);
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
        // mRoot is null until onViewCreated, so a call before the view exists does nothing.
        if (mRoot != null) {
            mRoot.smoothScrollTo(0, 0);
        }
    }
}
