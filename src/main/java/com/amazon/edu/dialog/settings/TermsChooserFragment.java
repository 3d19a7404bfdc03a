/*
 * Shows a list of terms titles and reports the chosen one to the host activity. onAttach requires
 * TermsChooserFragmentListener, and onViewCreated resolves each title string and fills the list. A
 * tap sends the matching document id and title to selectTerms. TERMS_IDS and TERMS_TITLES are
 * parallel arrays indexed by list position.
 */
package com.amazon.edu.dialog.settings;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.base.BaseFragment;

/*
  Lists the terms documents; choosing one opens it in TermsFragment.
 */
public class TermsChooserFragment extends BaseFragment {

    // Document ids for TermsFragment, in the order of TERMS_TITLES
    private static final String[] TERMS_IDS = {
            "rapids_terms_of_use",
            "conditions_of_use",
            "privacy_notice"
    };
    /**
     * Must match TERMS_IDS in length and order, since the click handler indexes both arrays by the
     * same position. An extra title would throw ArrayIndexOutOfBoundsException on its tap.
     */
    private static final int[] TERMS_TITLES = {
            R.string.terms_rapids_terms_of_use,
            R.string.terms_conditions_of_use,
            R.string.terms_privacy_notice
    };

    private TermsChooserFragmentListener mListener;

    public interface TermsChooserFragmentListener {
        void selectTerms(String termsId, String title);
    }

    public static Fragment newInstance() {
        return new TermsChooserFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof TermsChooserFragmentListener)) {
            throw new IllegalStateException(activity.getClass().getSimpleName() +
                    " must implement TermsChooserFragmentListener");
        }
        mListener = (TermsChooserFragmentListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_terms_chooser, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Titles are resolved once and kept in a final array, so the click listener reports
        // exactly the text that was shown.
        final String[] titles = new String[TERMS_TITLES.length];
        for (int i = 0; i < TERMS_TITLES.length; i++) {
            titles[i] = getString(TERMS_TITLES[i]);
        }

        ListView listView = (ListView) view.findViewById(R.id.terms_list);
        listView.setAdapter(new ArrayAdapter<String>(getActivity(),
                R.layout.array_adapter_simple_item, R.id.text, titles));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Example: tapping the second row (position 1) sends conditions_of_use with the
                // resolved conditions-of-use title.
                mListener.selectTerms(TERMS_IDS[position], titles[position]);
            }
        });
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment no longer keeps the activity after detach.
        mListener = null;
        super.onDetach();
    }
}
