/*
 * Lets the user name the profile's chosen avatar, then validates the name and passes it to the
 * host activity. onViewCreated restores avatarUrl and isNewProfile from saved state or from the
 * creation arguments, and onSaveInstanceState writes them back. If the current profile has no
 * name, the avatar's server-side name is proposed with a number one above the highest one already
 * used. The next button and the keyboard's next action both go through nameSubmitted, which checks
 * the trimmed text with validateName and calls avatarNameEntered or invalidAvatarName on the host.
 */
package com.amazon.edu.dialog.profiles.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.bitmaps.BitmapCache;
import com.amazon.edu.dialog.databases.persistent.PersistentProfileModel;
import com.amazon.edu.dialog.network.v2.settings.AMZNSettingsResponse.AMZNAvatarData;
import com.amazon.edu.dialog.profiles.BaseProfileFragmentListener;
import com.amazon.edu.dialog.widgets.EditTextBackSupport;
import com.amazon.edu.dialog.widgets.TextView;

import java.util.Map;
import java.util.Set;

/**
 * The host activity must implement AvatarNameFragmentListener. That interface extends
 * BaseProfileFragmentListener, so the superclass's own attach check also passes.
 */
public class AvatarNameFragment extends BaseProfileFlowFragment {
    private static final String TAG = "AvatarNameFrgment";
    private static final String AVATAR_URL = "AVATAR_URL";
    private static final String IS_NEW_PROFILE = "IS_NEW_PROFILE";

    /**
     * Set in onAttach and cleared in onDetach, so it is only non-null while the fragment is
     * attached.
     */
    private AvatarNameFragmentListener mListener;

    private EditTextBackSupport mNameEditText;
    /**
     * Both fields are filled in onViewCreated before any listener that reads them is installed.
     */
    private boolean isNewProfile;
    private String avatarUrl;

    /**
     * The values go into the arguments bundle, which onViewCreated reads only when there is no
     * saved state.
     */
    public static AvatarNameFragment newInstance(String initialAvatarUrl, boolean isNewProfile) {
        AvatarNameFragment fragment = new AvatarNameFragment();
        Bundle args = new Bundle();
        args.putString(AVATAR_URL, initialAvatarUrl);
        args.putBoolean(IS_NEW_PROFILE, isNewProfile);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Saving the current values means a recreated fragment uses them rather than the original
        // arguments (see the branch in onViewCreated).
        savedInstanceState.putString(AVATAR_URL, this.avatarUrl);
        savedInstanceState.putBoolean(IS_NEW_PROFILE, this.isNewProfile);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // If the host does not implement the interface, attaching fails at once instead of failing
        // later on the first callback.
        if (activity instanceof AvatarNameFragmentListener) {
            mListener = (AvatarNameFragmentListener) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement AvatarNameFragmentListener");
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_avatar_name, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleText(R.string.header_prompt_avatar_name);
        setSubtitleText(R.string.header_prompt_avatar_name_message);

        // Saved state takes precedence over the creation arguments.
        if (savedInstanceState != null) {
            this.avatarUrl = savedInstanceState.getString(AVATAR_URL);
            this.isNewProfile = savedInstanceState.getBoolean(IS_NEW_PROFILE);
        } else {
            this.avatarUrl = getArguments().getString(AVATAR_URL);
            this.isNewProfile = getArguments().getBoolean(IS_NEW_PROFILE);
        }

        // Avatar
        ImageView profileAvatarView = (ImageView) view.findViewById(R.id.profileImage);
        BitmapCache.loadBitmapIntoImageView(this, avatarUrl, profileAvatarView);
        // Provide descriptions for this fragment
        Map<String, AMZNAvatarData> avatarData = getCachedServerSettings().getAvatarData();
        // The description is only set when the URL is a key in the server avatar data, so an
        // unknown avatar gets no content description here.
        if (avatarData.containsKey(avatarUrl)) {
            profileAvatarView.setContentDescription(getString(R.string.selected_avatar_description, avatarData.get(avatarUrl).name,
                    avatarData.get(avatarUrl).description));
        }

        final TextView nextBtn = (TextView) view.findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nameSubmitted(getArguments().getBoolean(IS_NEW_PROFILE));
            }
        });
        nextBtn.setText(R.string.next_interests_unset);
        nextBtn.setVisibility(View.VISIBLE);

        mNameEditText = (EditTextBackSupport) view.findViewById(R.id.avatar_name);
        PersistentProfileModel model = getCurrentProfile();

        // The label lets the break below leave the whole if once the matching avatar has been
        // handled. If no entry matches avatarUrl, this block sets no name, title description or
        // button description.
        PROPOSE_NAME:
        if (TextUtils.isEmpty(model.getProfileName())) {
            Set<Map.Entry<String, AMZNAvatarData>> entrySet = getCachedServerSettings().getAvatarData().entrySet();

            // Find the associated name
            for (Map.Entry<String, AMZNAvatarData> item : entrySet) {
                if (item.getKey().equals(avatarUrl)) {
                    String currentName = item.getValue().name;

                    String finalName = currentName;

                    int counter = 1;

                    // Worked example: the avatar name is "Lion" and the existing profiles are
                    // "Lion", "Lion 3" and "Bob". "Lion" matches but has no number part, so
                    // counter stays 1 and the name becomes "Lion 2". "Lion 3" raises counter to 3,
                    // giving "Lion 4". "Bob" does not match. The result is "Lion 4".
                    for (String profileId : getCurrentProfileManager().getAvailableProfileIds()) {
                        String userAvatarName = getCurrentProfileManager().getProfileName(profileId);

                        // Does an existing name start with the proposed one?
                        int userLength = userAvatarName.length();
                        int currentLength = currentName.length();
                        // Taking the shorter length keeps substring from throwing on names shorter
                        // than the proposal. A shorter name such as "Li" is then compared whole
                        // against "Lion" and does not match.
                        int cut = Math.min(currentLength, userLength);

                        if (userAvatarName.substring(0, cut).equals(currentName)) {
                            String[] parts = userAvatarName.split(" ");
                            // Only names made of exactly two space-separated tokens can raise the
                            // counter. Names with a non-numeric second token leave it unchanged
                            // but still cause a numbered proposal.
                            if (parts.length == 2) {
                                try {
                                    int temp = Integer.parseInt(parts[1], 10);
                                    counter = Math.max(temp, counter);
                                } catch (NumberFormatException e) {
                                    // doesn't end in a number like we want
                                }
                            }

                            finalName = String.format("%s %d", currentName, counter + 1);
                        }
                    }

                    mNameEditText.setText(finalName);
                    setTitleDescription(getString(R.string.header_prompt_avatar_name_description, finalName));
                    nextBtn.setContentDescription(getString(R.string.next_interests, finalName));
                    break PROPOSE_NAME;
                }
            }
        } else {
            // An existing profile keeps its stored name unchanged, with no numbering.
            mNameEditText.setText(model.getProfileName());
            setTitleDescription(getString(R.string.header_prompt_avatar_name_description, model.getProfileName()));
            nextBtn.setContentDescription(getString(R.string.next_interests, model.getProfileName()));
        }

        mNameEditText.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(android.widget.TextView v, int actionId, KeyEvent event) {
                // The action is consumed even when validation fails, but the keyboard is only
                // hidden after a successful submit.
                if (actionId == EditorInfo.IME_ACTION_NEXT) {
                    if (nameSubmitted(isNewProfile))
                        hideKeyboard();
                    return true;
                }
                return false;
            }
        });

        mNameEditText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // INVISIBLE rather than GONE keeps the button's space in the layout while the
                // field is empty.
                nextBtn.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
                nextBtn.setContentDescription(
                        getString(R.string.next_interests, mNameEditText.getText()));
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        // Keyboard visibility follows the field's focus.
        mNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus)
                    showKeyboard();
                else
                    hideKeyboard();
            }
        });

        // Only take focus right away when voice accessibility is off
        if (!DialogApplication.getUtils().isVoiceAccessibilityEnabled())
            mNameEditText.requestFocus();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The keyboard is hidden here as well, so it is not left open once the fragment leaves its
        // activity.
        hideKeyboard();
        mListener = null;
    }

    /**
     * Returns true only when the trimmed text passes validateName and the host has been given the
     * final name. Returns false after reporting an error.
     */
    private boolean nameSubmitted(boolean isNewProfile) {
        String avatarName = mNameEditText.getText().toString().trim();

        switch (validateName(avatarName)) {
            case NO_ERROR:
                DialogApplication.logAnalytics(AnalyticsTag.AVATAR_NAME_SET);

                // Prevent the user from setting this name multiple times.
                mNameEditText.setOnEditorActionListener(null);

                // For new profiles, append a number until the name is unique
                String newName = avatarName;

                // Worked example: "Max" and "Max2" both exist, so the loop tries "Max2" and then
                // settles on "Max3". Unlike the proposed name, the number is added without a
                // space.
                if (isNewProfile) {
                    int enumerator = 2;
                    while (getCurrentProfileManager().doesNameExist(newName)) {
                        newName = avatarName + enumerator;
                        enumerator++;
                    }
                }

                mListener.avatarNameEntered(newName);
                return true;
            case TOO_LONG:
                // Errors go to the host as fixed English messages, and the method falls through to
                // return false.
                mListener.invalidAvatarName("Name can only be at most 20 characters");
                break;
            case TOO_SHORT:
                mListener.invalidAvatarName("Please enter a name");
                break;
        }
        return false;
    }

    private enum AvatarNameError {
        NO_ERROR,
        TOO_SHORT,
        TOO_LONG,
    }

    /**
     * The caller trims the text first, so a name made only of spaces counts as TOO_SHORT. Exactly
     * 20 characters is allowed.
     */
    private AvatarNameError validateName(String avatarName) {
        if (avatarName.length() > 20)
            return AvatarNameError.TOO_LONG;
        else if (avatarName.length() == 0)
            return AvatarNameError.TOO_SHORT;
        else
            return AvatarNameError.NO_ERROR;
    }

    /**
     * Callbacks the host activity receives once a name is accepted or rejected.
     */
    public interface AvatarNameFragmentListener extends BaseProfileFragmentListener {
        void avatarNameEntered(String avatarName);

        void invalidAvatarName(String errorMessage);
    }
}
