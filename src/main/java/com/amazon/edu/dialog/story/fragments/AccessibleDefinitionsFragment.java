/*
 * Shows the words of a comma-separated message as rows of a ListView, and opens a
 * WordDefinitionDialog for a tapped row. The story id, profile id and message text arrive as
 * fragment arguments; onCreate reads them and splits the text, and onViewCreated binds the list
 * and its click handler. A handleTaps flag keeps a second dialog from opening: it is cleared when
 * a dialog is shown, and onDismiss sets it back. Each tapped word is also added to the current
 * glossary under the story id.
 */
package com.amazon.edu.dialog.story.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.base.BaseFragment;
import com.amazon.edu.dialog.glossary.WordDefinitionDialog;
import com.amazon.edu.dialog.listeners.OnDialogActionClickCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the words of a message so each one can be opened in a definition dialog.
 */
public class AccessibleDefinitionsFragment extends BaseFragment implements OnDialogActionClickCallback {

    private static final String ARGS_MESSAGE_TEXT = "MESSAGE_TEXT";
    public static final String ARGS_STORY_ID = "STORY_ID";
    private static final String ARGS_PROFILE_ID = "profile";


    private String messageText;
    private String storyId;
    private String profileId;
    private ListView listView;
    private List<String> words;
    private ArrayAdapter<String> adapter;

    private boolean handleTaps = true;

    /**
     * Arguments are attached only when storyId is non-null; otherwise all three fields stay null
     * in onCreate and the list is empty.
     */
    public static AccessibleDefinitionsFragment newInstance(String storyId, String profileId, String messageText) {

        final AccessibleDefinitionsFragment fragment = new AccessibleDefinitionsFragment();
        if (storyId != null) {
            final Bundle args = new Bundle();
            args.putString(ARGS_PROFILE_ID, profileId);
            args.putString(ARGS_STORY_ID, storyId);
            args.putString(ARGS_MESSAGE_TEXT, messageText);
            fragment.setArguments(args);
        }
        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        final Bundle args = this.getArguments();
        if (args != null && args.containsKey(ARGS_STORY_ID)) {
            storyId = args.getString(ARGS_STORY_ID);
        }
        if (args != null && args.containsKey(ARGS_PROFILE_ID)) {
            profileId = args.getString(ARGS_PROFILE_ID);
        }
        if (args != null && args.containsKey(ARGS_MESSAGE_TEXT)) {
            messageText = args.getString(ARGS_MESSAGE_TEXT);
        }

        // An empty list is the default so the adapter always has a list, even with no message.
        // Arrays.asList returns a fixed-size list backed by the split array. For example, "cat,
        // dog" gives ["cat", " dog"] because spaces are not trimmed, and an empty message gives
        // one empty row [""].
        words = new ArrayList<>();
        if (messageText != null){
            final String[] allWords = messageText.split(",");
            words = Arrays.asList(allWords);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_definitions_list, container, false);
    }

    @Override
    public void onViewCreated(View containerView, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(containerView, savedInstanceState);

        listView = (ListView) containerView.findViewById(R.id.list_view);
        // The adapter shares the words list, so a row position is also an index into words, which
        // the click handler relies on.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, words);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While a definition dialog is open the flag is false, so further taps are ignored
                // instead of stacking dialogs.
                if (handleTaps) {
                    showWordDefinitionDialog(words.get(position));
                }
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void showWordDefinitionDialog(final String word) {
        Activity activity = this.getActivity();
        DisplayMetrics metrics = this.getResources().getDisplayMetrics();
        int width = WordDefinitionDialog.getDesiredWidth(activity, metrics);
        int height = WordDefinitionDialog.getDesiredHeight(activity, metrics);
        // The fragment is passed to the dialog as its callback, and its onDismiss is what sets the
        // flag back to true.
        this.handleTaps = false;
        final WordDefinitionDialog wordDefinitionDialog = new WordDefinitionDialog(activity, word,
                getTextToSpeechController(), getPollyAudioController(), this, false);
        wordDefinitionDialog.show();
        // The size and background are applied to the dialog's window after show(), once that
        // window is being displayed.
        wordDefinitionDialog.getWindow().setLayout(width, height);
        wordDefinitionDialog.getWindow().setBackgroundDrawableResource(R.drawable.word_definition_dialog);
        getCurrentGlossary().addWordToCurrentProfileAndStory(word, storyId);
    }

    /**
     * Removing a word from the dialog has no effect on this list.
     */
    @Override
    public void onWordRemove(String wordToRemove) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.handleTaps = true;
    }
}
