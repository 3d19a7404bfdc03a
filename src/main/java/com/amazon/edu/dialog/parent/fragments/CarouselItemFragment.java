/*
 * Shows one profile's page in the parent dashboard carousel. The page has an avatar card with
 * name, age and gender, a font override switch, and a dashboard of metrics and story history
 * loaded asynchronously. onViewCreated reads the arguments written by newInstance and looks up the
 * profile, then fills the card, the footer and the dashboard in that order, all through mRoot.
 * User actions (read story, edit, delete, feedback) go to the host activity through the listener
 * taken in onAttach and cleared in onDetach.
 */
package com.amazon.edu.dialog.parent.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.base.BaseFragment;
import com.amazon.edu.dialog.bitmaps.BitmapCache;
import com.amazon.edu.dialog.bitmaps.transformation.GlideRoundedCornerTransformation;
import com.amazon.edu.dialog.databases.cache.ParentDashboardCache;
import com.amazon.edu.dialog.databases.persistent.PersistentProfileSettingsModel;
import com.amazon.edu.dialog.databases.persistent.PersistentServerSettingsModel;
import com.amazon.edu.dialog.network.responses.StoryModel;
import com.amazon.edu.dialog.network.v2.parent.AMZNParentDashboardResponse;
import com.amazon.edu.dialog.network.v2.profile.AMZNProfile;
import com.amazon.edu.dialog.network.v2.profile.AMZNProfileSecureResponse;
import com.amazon.edu.dialog.network.v2.settings.AMZNSettingsResponse;
import com.amazon.edu.dialog.settings.DeleteProfileAlertDialogFragment;
import com.amazon.edu.dialog.widgets.EmberTypeface;
import com.amazon.edu.dialog.widgets.ScrollableFragment;
import com.amazon.edu.dialog.widgets.Switch;
import com.amazon.edu.dialog.widgets.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
    A fragment that represents a profile's parent dashboard.  One
    item fragment is created for each element in the carousel.

    PARAM: String profile id   - the id of the profile for which this carousel displays
    PARAM: int     position    - the position of this item in the carousel
    PARAM: int     total       - the total number of items in the carousel
 */
public class CarouselItemFragment extends BaseFragment implements ScrollableFragment {

    /**
     * Bundle keys written in newInstance and read back in onViewCreated; both sides must use the
     * same constants.
     */
    private static final String PROFILE_ID_KEY = "PROFILE_ID";
    private static final String POSITION_KEY = "POSITION";
    private static final String TOTAL_KEY = "TOTAL";

    /**
     * Host activity as a listener: set in onAttach, null after onDetach. Click handlers call it
     * without a null check.
     */
    private ParentDashboardCarouselListener mListener;
    private AMZNProfile mProfile;
    private AMZNProfileSecureResponse mSecureProfile;
    private String mProfileId;
    /**
     * mPosition is this page's zero-based model position and mTotal the adapter's real count,
     * which includes the create-profile and storytime pages; both feed only the spoken "n of m"
     * text.
     */
    private int mPosition, mTotal;
    /**
     * Root of the inflated layout, cast to ScrollView. It stays null until onViewCreated, which is
     * why scrollToTop checks it.
     */
    private ScrollView mRoot;

    /**
     * Contract the host activity must implement. Because it extends the delete-profile listener,
     * one activity covers the delete callbacks as well.
     */
    public interface ParentDashboardCarouselListener
            extends DeleteProfileAlertDialogFragment.DeleteProfileListener {

        void readStory(String id);
        void editProfile(String profileId);
        void sendFeedback();
    }

    /**
     * Values go into the arguments Bundle rather than fields, so they are still there when the
     * framework re-creates the fragment.
     */
    public static CarouselItemFragment newInstance(String profileId, int position, int total) {
        CarouselItemFragment fragment = new CarouselItemFragment();
        Bundle arguments = new Bundle();
        arguments.putString(PROFILE_ID_KEY, profileId);
        arguments.putInt(POSITION_KEY, position);
        arguments.putInt(TOTAL_KEY, total);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing at attach means every later mListener call can assume the host implements the
        // interface.
        if (!(activity instanceof ParentDashboardCarouselListener)) {
            throw new IllegalStateException(activity.getClass().getSimpleName() +
                    " must implement ParentDashboardCarouselListener");
        }
        mListener = (ParentDashboardCarouselListener) activity;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.parent_dashboard_carousel_item, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Extract arguments passed to newInstance
        mProfileId = getArguments().getString(PROFILE_ID_KEY);
        mPosition = getArguments().getInt(POSITION_KEY);
        mTotal = getArguments().getInt(TOTAL_KEY);

        mRoot = (ScrollView) view;
        // Both lookups use the id from the arguments. The setup methods below read fields of both
        // results without null checks, so the id must be known to the current profile manager.
        mProfile = getUserManager().getCurrentProfileManager().getProfile(mProfileId);
        mSecureProfile = getUserManager().getCurrentProfileManager().
                getSecureProfile(mProfileId);

        // Order matters only in that all three methods need mRoot, mProfile and mSecureProfile,
        // which are assigned just above.
        setProfileInformation();
        setupFooter();
        loadAndSetupDashboard();
    }

    @Override
    public void onDetach() {
        // Dropping the reference releases the activity. The asynchronous load callbacks return
        // early through verifyActivity rather than relying on this field.
        mListener = null;
        super.onDetach();
    }

    @Override
    public void scrollToTop() {
        // The carousel may ask a page to scroll before its view exists, so a null root is simply
        // skipped.
        if (mRoot != null) {
            mRoot.smoothScrollTo(0, 0);
        }
    }

    private void setProfileInformation() {
        ImageView avatarImage = (ImageView) mRoot.findViewById(R.id.parent_dashboard_avatar_image);

        // Card background: a solid color taken from cached server settings for this avatar image,
        // with 10dp corners converted to pixels. Color.parseColor throws IllegalArgumentException
        // on a string it cannot parse.
        GradientDrawable rounded_corners = new GradientDrawable();
        rounded_corners.setColor(Color.parseColor(getCachedServerSettings().
                getAvatarColor(mProfile.avatarImage)));
        rounded_corners.setCornerRadius(DialogApplication.getUtils().dpToPx(10));
        mRoot.findViewById(R.id.parent_dashboard_card).setBackground(rounded_corners);

        BitmapCache.loadBitmap(this, mProfile.avatarImage).into(avatarImage);
        TextView name = (TextView) mRoot.findViewById(R.id.parent_dashboard_profile_name);
        name.setText(mSecureProfile.name);

        TextView ageAndGender = (TextView) mRoot.findViewById(R.id.parent_dashboard_profile_age_gender);
        // Matching is case-sensitive: any gender starting with lowercase "m" shows "Boy", and
        // every other value shows "Girl".
        ageAndGender.setText(String.format("%s | %s", mSecureProfile.age, mSecureProfile.gender.startsWith("m") ? "Boy" : "Girl"));

        PersistentServerSettingsModel settings = getCachedServerSettings();
        Map<String, AMZNSettingsResponse.AMZNAvatarData> avatarsData = settings.getAvatarData();

        View infoWrapper = mRoot.findViewById(R.id.parent_dashboard_profile_info_wrapper);
        // Spoken description of the whole info block. For model position 0 with a real count of 5
        // it ends "1 of 5". The avatar image must have an entry in the avatar data map, since its
        // name and description are read directly.
        infoWrapper.setContentDescription(String.format("%1$s. Age %2$s. %3$s. Chosen avatar: %4$s. %5$s. %6$d of %7$d.",
                mSecureProfile.name,
                mSecureProfile.age,
                mSecureProfile.gender.startsWith("m") ? "Boy" : "Girl",
                avatarsData.get(mProfile.avatarImage).name,
                avatarsData.get(mProfile.avatarImage).description,
                mPosition + 1, mTotal));

        // The pencil opens the edit/delete chooser built below.
        mRoot.findViewById(R.id.parent_dashboard_edit_button).
                setOnClickListener(buildEditPencilOnClickListener());
    }

    private void setupFooter() {
        final Switch dyslexicSwitch = (Switch) mRoot.findViewById(R.id.parent_dashboard_dyslexic_switch);
        // The settings object is tied to a profile id, so it is pointed at this page's profile
        // before the switch reads its current state.
        final PersistentProfileSettingsModel settings =
                getUserManager().getCurrentProfileManager().getCurrentProfileSettings();
        settings.setCurrentProfileId(mProfileId);
        dyslexicSwitch.setChecked(settings.isFontOverrideEnabled());
        dyslexicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // The id is set again right before each write, because other pages also call
                // setCurrentProfileId on settings during their own setupFooter. Without it the
                // flag could land on whichever profile was set last.
                settings.setCurrentProfileId(mProfileId);
                settings.setIsFontOverrideEnabled(isChecked);
            }
        });
        dyslexicSwitch.setTypeface(EmberTypeface.LIGHT);

        View feedback = mRoot.findViewById(R.id.parent_dashboard_feedback);
        feedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mListener.sendFeedback();
            }
        });
        // The click handler is attached but the view is hidden, so as shown the feedback action
        // cannot be tapped.
        feedback.setVisibility(View.GONE);
    }

    /**
     * Starts the dashboard load for this profile. The call-to-action and share views stay hidden
     * until data arrives. The loading view is hidden only on success, so after an error it stays
     * up and a toast is shown.
     */
    private void loadAndSetupDashboard() {
        final View share = mRoot.findViewById(R.id.parent_dashboard_share);
        final TableLayout statTable = (TableLayout) mRoot.findViewById(R.id.parent_dashboard_stat_table);
        final LinearLayout storyHistory = (LinearLayout) mRoot.findViewById(R.id.parent_dashboard_history);
        final TextView callToActionTextView = (TextView) mRoot.findViewById(R.id.parent_dashboard_call_to_action);
        final View loadingProfileView = mRoot.findViewById(R.id.loadingProfileView);

        callToActionTextView.setVisibility(View.GONE);
        share.setVisibility(View.GONE);

        getParentDashboardManager().loadDashboard(mProfileId, false,
                new ParentDashboardCache.ParentDashboardLoadedCallback() {
            @Override
            public void dashboardLoaded(final AMZNParentDashboardResponse dashboard) {
                // The callback can arrive after the fragment has left its activity. Returning
                // early keeps it from touching views or calling getActivity without a host.
                if (!verifyActivity()) {
                    return;
                }
                loadingProfileView.setVisibility(View.GONE);
                share.setVisibility(View.VISIBLE);

                final List<AMZNParentDashboardResponse.ParentMetric> metrics = dashboard.metrics;

                // One two-column row is added per metric, in the order the response lists them.
                for (final AMZNParentDashboardResponse.ParentMetric metric : metrics) {
                    statTable.addView(buildTableRow(getActivity(), metric.name, metric.value));
                }
                // The first metric's value is taken as the words-read total for the share text.
                // The list must hold at least one metric whose value is an integer string, or
                // get/parseInt will throw.
                int numWordsRead = Integer.parseInt(metrics.get(0).value);
                // Default to "her" unless the gender starts with "m"
                String pronoun = mSecureProfile.gender.startsWith("m") ? "his" : "her";
                callToActionTextView.setText("Ask " + mSecureProfile.name + " about " + pronoun + " recent activity...");
                // Visibility is set inside the loop, so the call-to-action appears only when there
                // is at least one story; an empty list leaves it hidden.
                for (final AMZNParentDashboardResponse.ParentStory parentStory : dashboard.stories) {
                    callToActionTextView.setVisibility(View.VISIBLE);
                    storyHistory.addView(
                            buildStoryHistoryItem(getActivity(), storyHistory,
                                    parentStory.type, parentStory.story,
                                    parentStory.illustratorName, parentStory.summary));
                }

                // The share intent is built at tap time, but its word count is the value captured
                // when the dashboard loaded.
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DialogApplication.logAnalytics(AnalyticsTag.PARENT_DASHBOARD_SHARE_TAPPED);
                        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                        sharingIntent.setType("text/plain");
                        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Amazon Rapids Progress Report");
                        sharingIntent.putExtra(Intent.EXTRA_TEXT,
                                String.format(Locale.getDefault(), "My child has read %d words in Amazon Rapids.  Learn more at https://www.reading-app.example", numWordsRead));
                        startActivity(Intent.createChooser(sharingIntent, "Share via"));
                    }
                });
            }

            @Override
            public void onNetworkError() {
                if (!verifyActivity()) {
                    return;
                }
                // Only the toast is shown; the loading view stays visible and the share button
                // stays hidden.
                Toast.makeText(getActivity(), "Network error loading dashboard", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError() {
                if (!verifyActivity()) {
                    return;
                }
                Toast.makeText(getActivity(), "Unknown error loading dashboard", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Builds a stat row: the label is white, light and left-aligned, and the value is white and
     * bold, both at text_medsmall. The 5 in setMargins is a bottom margin in pixels.
     */
    private TableRow buildTableRow(final Context c, final String columnOne, final String columnTwo) {
        final Resources resources = c.getResources();
        final TableRow tableRow = new TableRow(c);
        // Marks each row as important for accessibility, so services get a node for it.
        tableRow.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        TableRow.LayoutParams params = new TableRow.LayoutParams(
                TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 0, 5);
        tableRow.setLayoutParams(params);
        final TextView firstColumnTextView = new TextView(c);
        firstColumnTextView.setText(columnOne);
        firstColumnTextView.setTextColor(resources.getColor(R.color.white));
        setFontSize(firstColumnTextView, R.dimen.text_medsmall);
        firstColumnTextView.setGravity(Gravity.LEFT);
        firstColumnTextView.setTypeface(EmberTypeface.LIGHT);
        tableRow.addView(firstColumnTextView);
        TextView secondColumnTextView = new TextView(c);
        secondColumnTextView.setText(columnTwo);
        secondColumnTextView.setTextColor(resources.getColor(R.color.white));
        setFontSize(secondColumnTextView, R.dimen.text_medsmall);
        secondColumnTextView.setTypeface(null, Typeface.BOLD);
        tableRow.addView(secondColumnTextView);
        return tableRow;
    }

    @NonNull
    private View buildStoryHistoryItem(final Context c, final ViewGroup root, String titleType, final StoryModel story, final String illustratorName, final String summary) {
        // The root is passed only so layout params resolve. attachToRoot is false because the
        // caller adds the view itself.
        final ViewGroup view = (ViewGroup) LayoutInflater.from(c).inflate(R.layout.parent_dashboard_story_item, root, false);
        ImageView imageView = (ImageView) view.findViewById(R.id.parent_dashboard_history_story_image);
        // The cover image is loaded with rounded corners of story_book_corners_radius.
        BitmapCache.loadBitmapIntoImageViewWithTransformation(c, story.imageName, imageView, new GlideRoundedCornerTransformation(c, R.dimen.story_book_corners_radius, 0));
        buildStoryHistoryTitle(c, view, titleType);
        TextView storyName = (TextView) view.findViewById(R.id.parent_dashboard_history_story_name);
        storyName.setText(story.name);
        TextView storyAuthor = (TextView) view.findViewById(R.id.parent_dashboard_history_story_author);
        storyAuthor.setText("Written by " + story.authorName);
        TextView storyIllustrator = (TextView) view.findViewById(R.id.parent_dashboard_history_story_illustrator);
        storyIllustrator.setText("Illustrated by " + illustratorName);
        View storyWrapper = view.findViewById(R.id.parent_dashboard_history_wrapper);
        storyWrapper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogApplication.logAnalytics(AnalyticsTag.PARENT_DASHBOARD_READ_STORY_TAPPED);
                // Tapping the story reports its id to the host activity.
                mListener.readStory(story.id);
            }
        });
        TextView summaryTextView = (TextView) view.findViewById(R.id.parent_dashboard_history_summary);
        summaryTextView.setText(summary);
        return view;
    }

    /**
     * Fills the story's section title and icon row by type. An unrecognised type returns before
     * touching the views, so the layout's defaults remain.
     */
    private void buildStoryHistoryTitle(Context c, ViewGroup root, String titleType) {
        final String title;
        final int iconCount;
        final int drawable;
        // A switch on a String throws NullPointerException for null. "LAST_FIVE_STAR" gives
        // "Rated" and five full-star icons. "LAST_READ" gives text only, so its drawable value of
        // 0 is never applied.
        switch (titleType) {
            case "LAST_FAVORITE":
                title = "A Favorite";
                iconCount = 1;
                drawable = R.drawable.ic_fav_checked;
                break;
            case "LAST_FIVE_STAR":
                title = "Rated";
                iconCount = 5;
                drawable = R.drawable.rating_star_full;
                break;
            case "LAST_READ":
                title = "Recently Read";
                iconCount = 0;
                drawable = 0;
                break;
            default:
                return;
        }
        TextView subtitle = ((TextView) root.findViewById(R.id.parent_dashboard_history_title));
        subtitle.setText(title);
        ViewGroup rating = (ViewGroup) root.findViewById(R.id.parent_dashboard_history_title_wrapper);
        // Icons are appended each time this runs, so it relies on the item having just been
        // inflated with an empty wrapper.
        for (int j = 0; j < iconCount; j++) {
            ImageView imageView = new ImageView(c);
            imageView.setImageResource(drawable);
            rating.addView(imageView);
        }
    }

    private void setFontSize(TextView textview, @DimenRes int fontSize) {
        // getDimension already returns density-scaled pixels, so the size is set in
        // COMPLEX_UNIT_PX to avoid scaling it twice.
        textview.setTextSize(TypedValue.COMPLEX_UNIT_PX, textview.getContext().getResources().getDimension(fontSize));
    }

    // When the pencil is clicked in each dashboard, the user is prompted to modify the profile or
    // delete the profile.  This method builds the OnClickListener to display the dialog.
    private View.OnClickListener buildEditPencilOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Build the list of choices for the dialog
                final List<String> options = new ArrayList<String>() {{
                    add("Edit Profile");
                    add("Delete Profile");
                }};

                // Build the dialog
                ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(
                        getActivity(), 0, options) {
                    @NonNull
                    @Override
                    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                        final String item = getItem(position);
                        // A recycled row is reused when the list provides one, and only its text
                        // and color are reset.
                        if (convertView == null) {
                            convertView = LayoutInflater.from(getActivity()).inflate(
                                    R.layout.array_adapter_simple_item, parent, false);
                        }
                        TextView text = (TextView) convertView.findViewById(R.id.text);
                        text.setText(item);

                        switch (position) {
                            case 0:
                                text.setTextColor(getResources().getColor(R.color.menu_blue));
                                break;
                            case 1:
                                text.setTextColor(getResources().getColor(R.color.red));
                                break;
                            default:
                                break;
                        }
                        return convertView;
                    }
                };
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity())
                        .setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // which is the index into options: 0 hands the profile to the host
                                // for editing, and 1 opens the delete confirmation.
                                switch (which) {
                                    case 0:
                                        mListener.editProfile(mProfileId);
                                        break;
                                    case 1:
                                        // The confirmation is shown on the child fragment manager,
                                        // so it belongs to this page's fragment rather than
                                        // directly to the activity.
                                        DeleteProfileAlertDialogFragment.newInstance(mProfileId)
                                                .show(getChildFragmentManager(), null);
                                    default:
                                        break;
                                }
                            }
                        });
                dialogBuilder.create().show();
            }
        };
    }
}
