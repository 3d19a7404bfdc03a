/*
 * Shows one intro page. create stores a title and a message in the fragment's arguments, and
 * onCreateView inflates the page layout and copies both into its two TextViews.
 */
package com.amazon.edu.dialog.login.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amazon.edu.dialog.R;

/**
 * One page of the launcher's intro pager: a title and a message.
 */
public class IntroItemViewFragment extends Fragment {

    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    /**
     * The values travel in arguments because the framework recreates a fragment with its argument
     * bundle but loses constructor state; a null title or message shows as empty text.
     */
    public static Fragment create(String title, String message) {
        IntroItemViewFragment fragment = new IntroItemViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_intro_item, container, false);
        ((TextView) view.findViewById(R.id.intro_item_title)).setText(getArguments().getString(ARG_TITLE));
        ((TextView) view.findViewById(R.id.intro_item_message)).setText(getArguments().getString(ARG_MESSAGE));
        return view;
    }
}
