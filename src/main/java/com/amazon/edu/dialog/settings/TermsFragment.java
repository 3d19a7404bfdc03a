/*
 * Shows a terms document in a WebView under a title, with a close button that acts like the system
 * Back key. newInstance packs the title and document id into the fragment arguments. onViewCreated
 * reads them back, appends the id to a fixed URL prefix and loads that page.
 */
package com.amazon.edu.dialog.settings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.base.BaseFragment;
import com.amazon.edu.dialog.widgets.TextView;

public class TermsFragment extends BaseFragment
{
    private static final String TAG = TermsFragment.class.getSimpleName();
    private static final String URL_PREFIX = "https://docs.example/terms?documentId=";

    private static final String TERMS_ID = "TERMS_ID";
    private static final String TITLE = "TITLE";
    private WebView mWebView;

    /**
     * Use this factory rather than the constructor, because onViewCreated reads both argument keys
     * and arguments survive fragment recreation.
     */
    public static TermsFragment newInstance(String termsId, String title)
    {
        TermsFragment fragment = new TermsFragment();
        Bundle args = new Bundle();
        args.putString(TITLE, title);
        args.putString(TERMS_ID, termsId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_terms, container, false);
    }

    @Override
    public void onViewCreated(View v, @Nullable Bundle savedInstanceState)
    {
        WebView webView = (WebView) v.findViewById(R.id.terms_web_view);

        TextView title = (TextView) v.findViewById(R.id.terms_title);
        title.setText(getArguments().getString(TITLE));

        String url = URL_PREFIX + getArguments().getString(TERMS_ID);
        // Pinch zoom stays enabled while the on-screen zoom buttons are hidden. Overview mode with
        // a wide viewport opens the page zoomed out to fit its width.
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.loadUrl(url);

        View backButton = v.findViewById(R.id.toolbar_dashboard_close);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // A full down/up pair is sent so the activity handles it as a complete Back press
                // and runs its own onBackPressed logic.
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                getActivity().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
            }
        });

    }
}
