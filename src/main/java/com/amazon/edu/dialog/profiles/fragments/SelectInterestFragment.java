/*
 * Shows a grid of interests during a profile flow, lets the user toggle them, and hands the
 * selected interest IDs to the hosting activity when the next button is pressed. Profile details
 * (exists flag, age, gender, avatar URL, name) arrive as arguments from newInstance and are read
 * in onCreate. They are saved and restored together with the interest list and the current
 * selection. On first creation the interests come from cached server settings, sorted by name and
 * prechecked with the current profile's interests; on recreation they come from the saved state.
 * The adapter calls interestSelected on each toggle, which refreshes the next button's visibility
 * and its spoken description.
 */
package com.amazon.edu.dialog.profiles.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.databases.cache.ProfilesCache;
import com.amazon.edu.dialog.databases.persistent.PersistentServerSettingsModel;
import com.amazon.edu.dialog.network.v2.settings.AMZNSettingsResponse;
import com.amazon.edu.dialog.profiles.layout.InterestsGridAdapter;
import com.amazon.edu.dialog.profiles.models.InterestModel;
import com.amazon.edu.dialog.widgets.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.Set;

public class SelectInterestFragment extends BaseProfileFlowFragment implements InterestsGridAdapter.InterestSelectedCallback {

    public interface SelectInterestFragmentListener {
        void interestsSelected(Set<String> selectedInterests);
    }

    /**
     * Set in onAttach and cleared in onDetach; the next button click calls it, so the fragment
     * must be attached when that happens.
     */
    private SelectInterestFragmentListener mListener;
    private InterestsGridAdapter adapter;
    /**
     * The same list instance is handed to the adapter, so it is filled in place and the adapter
     * picks up entries after notifyDataSetChanged without being rebuilt.
     */
    private ArrayList<InterestModel> imagesList;
    private TextView nextBtn;

    /**
     * Profile inputs kept only to build the next button's content description in
     * updateNextButtonVisibility.
     */
    private boolean mProfileExists;
    private String mInputAge;
    private String mInputGender;
    private String mInputAvatarUrl;
    private String mInputName;

    private final static String PROFILE_EXISTS = "PROFILE_EXISTS";
    private final static String PROFILE_AGE = "PROFILE_AGE";
    private final static String PROFILE_GENDER = "PROFILE_GENDER";
    private final static String PROFILE_AVATAR = "PROFILE_AVATAR";
    private final static String PROFILE_NAME = "PROFILE_NAME";
    private final static String INTERESTS_LIST_KEY = "INTERESTS_LIST";
    private final static String SELECTED_INTERESTS_LIST_KEY = "SELECTED_INTERESTS_LIST";

    public SelectInterestFragment() {
    }

    /**
     * Values travel in the arguments bundle, which the framework keeps across recreation, so
     * onCreate can always reread them.
     */
    public static SelectInterestFragment newInstance(boolean profileExists, String profileAge, String profileGender,
                                                     String profileAvatarUrl, String profileName) {
        SelectInterestFragment fragment = new SelectInterestFragment();
        Bundle args = new Bundle();
        args.putBoolean(PROFILE_EXISTS, profileExists);
        args.putString(PROFILE_AGE, profileAge);
        args.putString(PROFILE_GENDER, profileGender);
        args.putString(PROFILE_AVATAR, profileAvatarUrl);
        args.putString(PROFILE_NAME, profileName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(PROFILE_EXISTS, mProfileExists);
        outState.putString(PROFILE_AGE, mInputAge);
        outState.putString(PROFILE_GENDER, mInputGender);
        outState.putString(PROFILE_AVATAR, mInputAvatarUrl);
        outState.putString(PROFILE_NAME, mInputName);
        outState.putParcelableArrayList(INTERESTS_LIST_KEY, imagesList);
        // getCheckedImages returns the adapter's live key set, so it is copied into the ArrayList
        // that putStringArrayList requires.
        outState.putStringArrayList(SELECTED_INTERESTS_LIST_KEY, new ArrayList<String>(adapter.getCheckedImages()));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(final Activity context) {
        super.onAttach(context);
        // The host activity must implement the listener; otherwise attaching fails at once with
        // IllegalStateException instead of failing later on a button click.
        if (context instanceof SelectInterestFragmentListener) {
            mListener = (SelectInterestFragmentListener) context;
        } else {
            throw new IllegalStateException(context.getClass().getName() + " must be an instance of " +
                    "SelectInterestFragmentListener");
        }
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is dereferenced without a check, so the fragment must be created through
        // newInstance.
        mProfileExists = getArguments().getBoolean(PROFILE_EXISTS);
        mInputAge = getArguments().getString(PROFILE_AGE);
        mInputGender = getArguments().getString(PROFILE_GENDER);
        mInputAvatarUrl = getArguments().getString(PROFILE_AVATAR);
        mInputName = getArguments().getString(PROFILE_NAME);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_profile_select_generic, container, false);
    }

    @Override
    public void onViewCreated(final View holderView, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(holderView, savedInstanceState);

        // A fresh list and adapter are made on every view creation, so an earlier selection
        // survives only through the saved state restored below.
        imagesList = new ArrayList<>();
        adapter = new InterestsGridAdapter(getActivity(), imagesList, this);

        setTitleText(R.string.select_interest_title);
        setSubtitleText(R.string.select_interest_title_sub);
        setTitleDescription(getString(R.string.select_interest_title_description));

        nextBtn = (TextView) holderView.findViewById(R.id.nextBtn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogApplication.logAnalytics(AnalyticsTag.INTERESTS_SET);
                mListener.interestsSelected(adapter.getCheckedImages());
            }
        });
        nextBtn.setText(R.string.finish);

        RecyclerView recyclerView = (RecyclerView) holderView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        // An integer resource sets the grid's column count.
        int noOfItemsInFirstRow = getResources().getInteger(R.integer.interests_no_of_items);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(), noOfItemsInFirstRow);
        recyclerView.setLayoutManager(layoutManager);

        // Null saved state means first creation, so interests are loaded from settings; otherwise
        // the saved values replace the argument values read in onCreate.
        if (savedInstanceState == null) {
            fetchInterests();
        } else {
            mProfileExists = savedInstanceState.getBoolean(PROFILE_EXISTS);
            mInputAge = savedInstanceState.getString(PROFILE_AGE);
            mInputGender = savedInstanceState.getString(PROFILE_GENDER);
            mInputAvatarUrl = savedInstanceState.getString(PROFILE_AVATAR);
            mInputName = savedInstanceState.getString(PROFILE_NAME);

            ArrayList<InterestModel> parcel = savedInstanceState.getParcelableArrayList(INTERESTS_LIST_KEY);
            imagesList.addAll(parcel);
            ArrayList<String> selectedItems = savedInstanceState.getStringArrayList(SELECTED_INTERESTS_LIST_KEY);
            // For a null or empty saved selection setCheckedImages changes nothing, but the notify
            // below is still needed because imagesList was just filled.
            adapter.setCheckedImages(selectedItems);
            adapter.notifyDataSetChanged();
            // Brings the next button in line with the restored selection.
            updateNextButtonVisibility();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Fills the shared list from cached server settings, sorts it, then prechecks the current
     * profile's interests.
     */
    private void fetchInterests() {
        PersistentServerSettingsModel settings = getCachedServerSettings();

        for (AMZNSettingsResponse.AMZNInterest interest : settings.getInterests()) {
                imagesList.add(new InterestModel(interest));
        }

        // String.compareTo is case-sensitive, so a name starting with an uppercase letter sorts
        // before one starting with lowercase, e.g. "Zoo" before "art".
        Collections.sort(imagesList, new Comparator<InterestModel>() {
            @Override

            public int compare(final InterestModel object1, final InterestModel object2) {
                return object1.getName().compareTo(object2.getName());
            }

        });

        // Stored IDs are put into the selection even if no loaded interest has that ID; they count
        // toward showing the button and reach the listener, but add no name to the description.
        Set<String> interests = getCurrentProfile().getInterests();
        // The button is updated only when at least one interest was prechecked; otherwise it keeps
        // its layout state.
        if (adapter.setCheckedImages(new ArrayList<>(interests))) {
            updateNextButtonVisibility();
        }
        // Notified unconditionally because the list was filled whether or not anything was
        // prechecked.
        adapter.notifyDataSetChanged();
    }

    /**
     * Interface implementation, which gets notified when an interest is selected
     */
    @Override
    public void interestSelected() {
        updateNextButtonVisibility();
    }

    /**
     * Shows the button when at least one ID is selected and builds a description from the sorted
     * names joined by ", ", e.g. "Animals, Music"; with none it hides the button.
     */
    private void updateNextButtonVisibility() {
        if (adapter != null && adapter.getCheckedImages().size() > 0) {
            nextBtn.setVisibility(View.VISIBLE);
            StringBuilder sb = new StringBuilder();
            boolean first = true;
            for (String interest : adapter.getCheckedImagesNames()) {
                if (!first) {
                    sb.append(", ");
                } else {
                    first = false;
                }
                sb.append(interest);
            }
            // An existing profile gets the short confirm text; a new one gets the longer create
            // text only when its avatar URL is a key in the cached avatar data, else the short
            // text.
            if (mProfileExists) {
                nextBtn.setContentDescription(String.format(getString(R.string.select_interest_confirm), sb.toString()));
            } else {
                Map<String, AMZNSettingsResponse.AMZNAvatarData> avatarData = getCachedServerSettings().getAvatarData();
                // Any gender other than FEMALE is spoken as "Boy"; the format receives interests,
                // gender word, age, avatar name, avatar description and profile name in that
                // order.
                nextBtn.setContentDescription(avatarData.containsKey(mInputAvatarUrl)
                        ? String.format(getString(R.string.select_interest_confirm_create),
                        sb.toString(),
                        ProfilesCache.Gender.keyToGender(mInputGender) == ProfilesCache.Gender.FEMALE ? "Girl" : "Boy",
                        mInputAge,
                        avatarData.get(mInputAvatarUrl).name,
                        avatarData.get(mInputAvatarUrl).description,
                        mInputName)
                        : String.format(getString(R.string.select_interest_confirm), sb.toString()));
            }
        } else {
            // Cleared so a screen reader does not announce a stale selection on a hidden button.
            nextBtn.setContentDescription("");
            nextBtn.setVisibility(View.GONE);
        }
    }

}
