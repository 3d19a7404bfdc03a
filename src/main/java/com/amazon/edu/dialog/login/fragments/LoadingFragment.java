package com.amazon.edu.dialog.login.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.base.BaseFragment;

/**
 * Shown while a screen waits for its data (the launcher while it signs in, the parent dashboard).
 */
public class LoadingFragment extends BaseFragment {

    public static Fragment newInstance() {
        return new LoadingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_loading, container, false);
    }
}
