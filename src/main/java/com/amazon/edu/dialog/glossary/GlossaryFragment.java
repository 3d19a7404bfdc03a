/*
 * Shows the words of the current glossary in a grid and opens a WordDefinitionDialog when a word
 * is tapped. The fragment is also that dialog's callback: onWordRemove deletes the word and
 * reloads the grid, and onDismiss clears the record of the open dialog. currentWord holds the word
 * of the open dialog and goes into the saved instance state, so onViewCreated can reopen the same
 * definition after the fragment is recreated. The close button forwards to the host activity, but
 * only if that activity implements GlossaryFragmentListener.
 */
package com.amazon.edu.dialog.glossary;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.base.BaseFragment;
import com.amazon.edu.dialog.glossary.adapters.GlossaryGridAdapter;
import com.amazon.edu.dialog.listeners.OnDialogActionClickCallback;
import com.amazon.edu.dialog.listeners.OnItemClickCallback;

import java.util.ArrayList;

public class GlossaryFragment extends BaseFragment implements OnItemClickCallback, OnDialogActionClickCallback {

    private static final String TAG = "GlossaryFragment";
    /**
     * Saved-state key for the word whose definition dialog was open. onSaveInstanceState writes it
     * only when currentWord is non-null.
     */
    private static final String CURRENT_WORD_TAG = "currentWord";
    /**
     * Argument key read in onViewCreated through getArguments(), so instances must be built by
     * newInstance or that call fails.
     */
    private static final String SHOW_CLOSE_BUTTON = "SHOW_CLOSE_BUTTON";

    /**
     * Set only when the host activity implements the listener, and reset to null in onDetach;
     * while it is null, tapping close does nothing.
     */
    private GlossaryFragmentListener mListener;
    private RecyclerView recyclerView;
    private GlossaryGridAdapter adapter;
    /**
     * loadGlossary fills this list in place and then notifies the adapter that was built from it
     * in onViewCreated.
     */
    private ArrayList<String> glossaryWords;
    /**
     * Word shown by the open definition dialog, or null when none is open. viewDefinitionDialog
     * sets it and onDismiss clears it.
     */
    private String currentWord;
    private Dialog mDefinitionDialog = null;
    private View glossaryEmptyPlaceholder;

    /**
     * The flag goes into the fragment arguments rather than a field, so the platform keeps it when
     * the fragment is recreated.
     */
    public static GlossaryFragment newInstance(final boolean showCloseButton) {
        final GlossaryFragment glossaryFragment = new GlossaryFragment();

        final Bundle bundle = new Bundle();
        bundle.putBoolean(SHOW_CLOSE_BUTTON, showCloseButton);
        glossaryFragment.setArguments(bundle);

        return glossaryFragment;
    }

    public interface GlossaryFragmentListener {
        void dismissGlossaryFragment();
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        // Activities that don't implement the listener are accepted, but the close button has no
        // effect for them.
        if (activity instanceof GlossaryFragmentListener) {
            mListener = (GlossaryFragmentListener) activity;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentWord = null;
        // A fresh empty list makes onViewCreated load the glossary. When only the view is rebuilt
        // and onCreate does not run again, the list is still full, and the grid is shown without
        // reloading.
        glossaryWords = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_glossary, container, false);
    }

    @Override
    public void onViewCreated(View containerView, @Nullable final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        glossaryEmptyPlaceholder = containerView.findViewById(R.id.glossary_placeholder_text);
        recyclerView = (RecyclerView) containerView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        adapter = new GlossaryGridAdapter(glossaryWords, this);
        recyclerView.setAdapter(adapter);
        // The column count comes from an integer resource, so it can differ by screen
        // configuration.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.glossary_items));
        recyclerView.setLayoutManager(layoutManager);

        final ImageView closeButton = (ImageView) containerView.findViewById(R.id.glossary_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (mListener != null) {
                    mListener.dismissGlossaryFragment();
                }
            }
        });

        if(getArguments().getBoolean(SHOW_CLOSE_BUTTON)) {
            closeButton.setVisibility(View.VISIBLE);
        } else {
            closeButton.setVisibility(View.GONE);
        }

        // loadGlossary appends, so it runs only while the list is empty; otherwise duplicate words
        // would appear.
        if (glossaryWords.size() == 0) {
            loadGlossary();
        } else {
            switchViews(true);
        }

        // The key exists only if a dialog was open when state was saved. Reopening it sets
        // currentWord again, so a later save keeps it.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(CURRENT_WORD_TAG)) {
                viewDefinitionDialog(savedInstanceState.getString(CURRENT_WORD_TAG));
            }
        }

        DialogApplication.logAnalytics(AnalyticsTag.GLOSSARY_SCREEN_DISPLAYED);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (currentWord != null) {
            outState.putString(CURRENT_WORD_TAG, currentWord);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The dialog's dismiss reports back through onDismiss, which also clears mDefinitionDialog
        // and currentWord.
        if (mDefinitionDialog != null) {
            mDefinitionDialog.dismiss();
        }
        mListener = null;
    }

    /**
     * Switches between the empty view and the recycler view depending on which needs to be viewed.
     *
     * @param hasItems Boolean to flag if there is items in recycler view or not.
     */
    private void switchViews(final boolean hasItems) {
        recyclerView.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        glossaryEmptyPlaceholder.setVisibility(hasItems ? View.GONE : View.VISIBLE);
    }

    /**
     * Loads the words of the current glossary, and updates the UI with the result.
     */
    private void loadGlossary() {
        glossaryWords.addAll(getCurrentGlossary().getAllSortedWords());
        adapter.notifyDataSetChanged();

        // An empty glossary hides the grid and shows the placeholder text instead.
        switchViews(glossaryWords.size() > 0);
    }

    @Override
    public void onItemClick(final View view, final int position) {
        // position indexes glossaryWords, the same list the adapter was built from.
        final String word = glossaryWords.get(position);
        viewDefinitionDialog(word);
    }

    /**
     * Pushes word definition dialog for the given word.
     *
     * @param word The word to define.
     */
    private void viewDefinitionDialog(final String word) {
        final Activity activity = getActivity();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Each size is the screen size in pixels times a resource factor. For example, a width of
        // 1200 px with a factor of 0.8 gives a 960 px dialog.
        final int width = WordDefinitionDialog.getDesiredWidth(activity, displayMetrics);
        final int height = WordDefinitionDialog.getDesiredHeight(activity, displayMetrics);
        // Recorded before showing, so a state save at any point while the dialog is open captures
        // this word.
        currentWord = word;
        // Passing true as the last argument makes the dialog show its remove button, and passing
        // this routes removal and dismissal back to this fragment.
        mDefinitionDialog = new WordDefinitionDialog(activity, word, getTextToSpeechController(), getPollyAudioController(), this, true);
        mDefinitionDialog.show();
        mDefinitionDialog.getWindow().setLayout(width, height);
        mDefinitionDialog.getWindow().setBackgroundDrawableResource(R.drawable.word_definition_dialog);

        DialogApplication.logAnalytics(AnalyticsTag.VIEW_WORD_DEFINITION_FROM_GLOSSARY);
    }

    /**
     * Remove the given word from current glossary, and reload it to the UI.
     *
     * @param word The word to be removed from the glossary.
     */
    @Override
    public void onWordRemove(final String word) {
        // The dialog dismisses itself before calling this, so currentWord is already cleared.
        // Clearing and reloading the whole list refreshes the grid and shows the placeholder when
        // the last word is removed.
        getCurrentGlossary().removeWordFromProfile(word);
        glossaryWords.clear();
        loadGlossary();
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {
        // Only the tracked dialog's reference is dropped, but currentWord is cleared for any
        // dismissed dialog.
        if (mDefinitionDialog == dialog) {
            mDefinitionDialog = null;
        }
        currentWord = null;
    }
}
