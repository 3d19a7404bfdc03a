/*
 * Collects an age and a gender for a profile and shows the Next button only once both are chosen.
 * Each choice is passed to the hosting activity through CreateProfileFragmentListener.
 * onViewCreated first takes any age and gender already stored on the current profile. When the
 * fragment is being restored, it then replaces those with the strings saved in the instance state.
 * The fields currentAge and currentGender are shared by the save, restore and content-description
 * code. The activity must implement the listener, or onAttach throws.
 */
package com.amazon.edu.dialog.profiles.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.databases.cache.ProfilesCache;
import com.amazon.edu.dialog.databases.persistent.PersistentProfileModel;
import com.amazon.edu.dialog.listeners.OnItemClickCallback;
import com.amazon.edu.dialog.profiles.BaseProfileFragmentListener;
import com.amazon.edu.dialog.profiles.layout.AgeGridAdapter;
import com.xiaofeng.flowlayoutmanager.FlowLayoutManager;

/**
 * Profile Create screen
 */
public class CreateProfileFragment extends BaseProfileFlowFragment implements OnItemClickCallback {

    private View nextButton;
    private AgeGridAdapter adapter;
    private CreateProfileFragmentListener mListener;
    private ImageView maleCheckbox;
    private ImageView femaleCheckbox;

    private static final String AGE_KEY = "AGE_KEY";
    private static final String GENDER_KEY = "GENDER_KEY";

    /**
     * Becomes true once any gender is picked, whether by a tap, from the stored profile, or from
     * restored state. Together with a non-empty adapter selection it makes isComplete true.
     */
    private boolean mGenderSet = false;
    /**
     * Holds "Not Selected", "Boy" or "Girl". The restore path in onViewCreated compares against
     * the same two literals, so changing the words here means changing them there too.
     */
    private String currentGender = "Not Selected";
    private String currentAge = "Not Selected";
    private static final String PROFILE_EXISTS = "PROFILE_EXISTS";
    private static final String TAG = CreateProfileFragment.class.getSimpleName();

    /**
     * The flag is stored in the arguments so it survives recreation. It chooses the edit or create
     * header and which screen-displayed analytics event is logged.
     */
    public static CreateProfileFragment newInstance(boolean profileExists) {
        CreateProfileFragment fragment = new CreateProfileFragment();
        Bundle args = new Bundle();
        args.putBoolean(PROFILE_EXISTS, profileExists);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only the two strings are saved. mGenderSet is not saved and is rebuilt from
        // currentGender on restore.
        outState.putString(AGE_KEY, currentAge);
        outState.putString(GENDER_KEY, currentGender);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        // The listener is taken from the activity itself. Any other host fails here at attach time
        // rather than at the first tap.
        if (context instanceof CreateProfileFragmentListener) {
            mListener = (CreateProfileFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement CreateProfileFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer,
                                Bundle pSavedInstanceState) {
        return pInflater.inflate(R.layout.fragment_new_create_profile, pContainer, false);
    }

    @Override
    public void onViewCreated(View pView, Bundle pSavedInstanceState) {
        super.onViewCreated(pView, pSavedInstanceState);
        // The adapter, Next button and checkboxes must exist before the age and gender seeding
        // below. That seeding calls updateNextButtonVisibility and toggleGenderButton, which read
        // them.
        adapter = new AgeGridAdapter(getActivity(), this);
        nextButton = pView.findViewById(R.id.profile_next_btn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogApplication.logAnalytics(AnalyticsTag.AGE_AND_GENDER_SET);
                mListener.createProfileNextAction();
            }
        });

        PersistentProfileModel model = getCurrentProfile();

        boolean profileExists = getArguments().getBoolean(PROFILE_EXISTS);
        if (profileExists) {
            setTitleText(R.string.profile_edit_header);
        } else {
            setTitleText(R.string.profile_create_header);
        }

        setTitleDescription(getString(R.string.profile_create_header_description));
        showBackButton(false);

        // A stored age is selected in the grid and also reported to the listener. The listener
        // then has it even if the user never taps an age.
        if (!TextUtils.isEmpty(model.getProfileAge())) {
            adapter.setSelectedItem(model.getProfileAge());
            currentAge = model.getProfileAge();
            mListener.ageSelected(model.getProfileAge());
        }
        // gender
        pView.findViewById(R.id.gender_boy_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderSelected(ProfilesCache.Gender.MALE);
            }
        });
        pView.findViewById(R.id.gender_girl_wrapper).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderSelected(ProfilesCache.Gender.FEMALE);
            }
        });
        maleCheckbox = (ImageView) pView.findViewById(R.id.gender_boy_image);
        femaleCheckbox = (ImageView) pView.findViewById(R.id.gender_girl_image);
        // A stored gender goes through genderSelected, which reports it, sets mGenderSet and
        // redraws the check marks and button.
        if (!TextUtils.isEmpty(model.getGender())) {
            final ProfilesCache.Gender gender = ProfilesCache.Gender.keyToGender(model.getGender());
            genderSelected(gender);
        }
        // Set up the recyclerview
        RecyclerView recyclerView = (RecyclerView) pView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(null);
        final FlowLayoutManager flowLayoutManager = new FlowLayoutManager();
        recyclerView.setLayoutManager(flowLayoutManager);

        if (profileExists) {
            DialogApplication.logAnalytics(AnalyticsTag.PROFILE_DATA_EDIT_SCREEN_DISPLAYED);
        } else {
            DialogApplication.logAnalytics(AnalyticsTag.PROFILE_DATA_CREATE_SCREEN_DISPLAYED);
        }

        // Saved state overrides the values seeded from the profile. Unlike genderSelected, this
        // path redraws the check marks and sets mGenderSet without calling the listener.
        if (pSavedInstanceState != null) {
            currentGender = pSavedInstanceState.getString(GENDER_KEY);
            currentAge = pSavedInstanceState.getString(AGE_KEY);
            adapter.setSelectedItem(currentAge);
            if (currentGender.equals("Boy")) {
                toggleGenderButton(maleCheckbox, femaleCheckbox);
                mGenderSet = true;
            } else if (currentGender.equals("Girl")) {
                toggleGenderButton(femaleCheckbox, maleCheckbox);
                mGenderSet = true;
            }
        }

        // Covers the case where nothing was seeded. The button stays invisible and its description
        // reads "Not Selected" for both values.
        updateNextButtonVisibility();
    }

    @Override
    public void onItemClick(View pNode, int pPosition) {
        adapter.checkItem(pPosition);
        mListener.ageSelected(adapter.getSelectedItem());
        currentAge = adapter.getSelectedItem();
        updateNextButtonVisibility();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener keeps no reference to the detached activity.
        mListener = null;
    }

    private void genderSelected(ProfilesCache.Gender gender) {
        mListener.genderSelected(gender);
        mGenderSet = true;
        // Only MALE maps to "Boy". Every other Gender value is shown and saved as "Girl".
        if (gender == ProfilesCache.Gender.MALE) {
            toggleGenderButton(maleCheckbox, femaleCheckbox);
            currentGender = "Boy";
        } else {
            toggleGenderButton(femaleCheckbox, maleCheckbox);
            currentGender = "Girl";
        }
        updateNextButtonVisibility();
    }

    private void toggleGenderButton(ImageView pShowCheckbox, ImageView pHideCheckbox) {
        pShowCheckbox.setImageResource(R.drawable.ic_checked_round_no_shadow);
        // A resource id of 0 clears the image, so only the chosen side shows a check mark.
        pHideCheckbox.setImageResource(0);
    }

    private void updateNextButtonVisibility() {
        // The description is refreshed even while the button is invisible, with gender first and
        // age second, for example "Boy" and "Not Selected" before any age is tapped.
        nextButton.setContentDescription(getString(R.string.profile_create_next_action, currentGender, currentAge));

        nextButton.setVisibility(!isComplete() ? View.INVISIBLE : View.VISIBLE);
    }


    private boolean isComplete() {
        // An age counts as chosen only when the adapter's selected item is neither null nor empty,
        // as TextUtils.isEmpty treats both alike.
        return mGenderSet && (!TextUtils.isEmpty(adapter.getSelectedItem()));
    }

    public interface CreateProfileFragmentListener extends BaseProfileFragmentListener {
        void createProfileNextAction();

        void ageSelected(String age);

        void genderSelected(ProfilesCache.Gender gender);
    }
}
