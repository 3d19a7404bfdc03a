/*
 * Shows the avatar URLs from cached server settings as a grid, lets the user check one, and
 * reveals a Next button that passes the checked URL to the activity. The list lives in
 * avatarsList, which is handed to the adapter and also written to instance state. On a first
 * display the list is filled from settings and the current profile's avatar is pre-checked if
 * present. On recreation the list and the checked URL come back from the bundle. avatarSelected
 * then shows Next and sets its spoken description.
 */
package com.amazon.edu.dialog.profiles.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.application.analytics.AnalyticsTag;
import com.amazon.edu.dialog.databases.persistent.PersistentServerSettingsModel;
import com.amazon.edu.dialog.listeners.OnItemClickCallback;
import com.amazon.edu.dialog.main.adapters.ImagesGridAdapter;
import com.amazon.edu.dialog.network.v2.settings.AMZNSettingsResponse;
import com.amazon.edu.dialog.profiles.BaseProfileFragmentListener;
import com.amazon.edu.dialog.profiles.layout.EvenOddGridLayoutManager;
import com.amazon.edu.dialog.profiles.models.ProfileAvatarUrlAndName;
import com.amazon.edu.dialog.widgets.GridProfileSpacingItemDecoration;
import com.amazon.edu.dialog.widgets.TextView;

import java.util.ArrayList;
import java.util.Map;

public class SelectAvatarFragment extends BaseProfileFlowFragment implements OnItemClickCallback, View.OnClickListener {
    private static final String AVATAR_LIST_KEY = "AVATAR_LIST";
    private static final String AVATAR_SELECTED_KEY = "AVATAR_SELECTED";
    private ImagesGridAdapter adapter;
    private SelectAvatarFragmentListener mListener;
    /**
     * Passed to the adapter's constructor. Items are added to it later, followed by
     * notifyDataSetChanged so the grid redraws.
     */
    private final ArrayList<ProfileAvatarUrlAndName> avatarsList = new ArrayList<>();
    private TextView nextBtn;
    private RecyclerView recyclerView;

    public SelectAvatarFragment() {
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof SelectAvatarFragmentListener) {
            mListener = (SelectAvatarFragmentListener) context;
        } else {
            throw new IllegalStateException(context.getClass().getName() + " must be an instance of "
                    + SelectAvatarFragmentListener.class.getSimpleName());
        }
    }

    @Override
    public View onCreateView(LayoutInflater pInflater, @Nullable ViewGroup pContainer, @Nullable Bundle pSavedInstanceState) {
        return pInflater.inflate(R.layout.fragment_profile_select_generic, pContainer, false);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(AVATAR_LIST_KEY, avatarsList);
        // Only the first checked URL is saved. An empty string stands for no selection and is
        // tested with isEmpty on restore.
        outState.putString(AVATAR_SELECTED_KEY, adapter.getCheckedImages().size() > 0
                ? adapter.getCheckedImages().iterator().next()
                : "");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View pView, @Nullable Bundle pSavedInstanceState) {
        super.onViewCreated(pView, pSavedInstanceState);

        adapter = new ImagesGridAdapter(getActivity(), avatarsList, this,
                false, true, null, false);
        setTitleText(R.string.select_avatar);
        setTitleDescription(getString(R.string.select_avatar_description));
        setSubtitleText(R.string.pick_with_your_child);

        nextBtn = (TextView) pView.findViewById(R.id.nextBtn);
        // Next stays hidden until avatarSelected runs after a check.
        nextBtn.setVisibility(View.GONE);
        nextBtn.setOnClickListener(this);

        recyclerView = (RecyclerView) pView.findViewById(R.id.recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);
        recyclerView.setItemAnimator(null);

        // The span count is twice the configured first-row count, for example 3 gives 6. The
        // column size is converted from pixels to dp by dividing by the display density, so 240 px
        // at density 2.0 gives 120.
        int noOfItemsInFirstRow = getResources().getInteger(R.integer.avatar_no_of_items_in_first_row);
        EvenOddGridLayoutManager layoutManager = new EvenOddGridLayoutManager(getActivity(),
                noOfItemsInFirstRow * 2,
                (int)(getActivity().getResources().getDimension(R.dimen.avatar_size)
                        / getActivity().getResources().getDisplayMetrics().density),
                getActivity().getWindowManager().getDefaultDisplay());
        recyclerView.setLayoutManager(layoutManager);

        final int spanSizeInPixels = layoutManager.getSpanSizeInPixels(getActivity()
                .getWindowManager().getDefaultDisplay());
        // Spacing is computed from the manager's span size in pixels, with half the span count as
        // the column argument, which equals the first-row item count.
        GridProfileSpacingItemDecoration itemDecoration =
                new GridProfileSpacingItemDecoration(spanSizeInPixels, layoutManager.getSpanCount() / 2, true);
        recyclerView.addItemDecoration(itemDecoration);

        // A fresh start loads from settings, and a restore with an empty list reads the bundle. If
        // the list is already filled on this instance, neither runs and the existing items are
        // shown.
        if (pSavedInstanceState == null && avatarsList.size() == 0) {
            fetchAndDisplayAvatars();
        } else if (pSavedInstanceState != null && avatarsList.size() == 0) {
            ArrayList<ProfileAvatarUrlAndName> parcel = pSavedInstanceState.getParcelableArrayList(AVATAR_LIST_KEY);
            avatarsList.addAll(parcel);
            adapter.notifyDataSetChanged();
            String selectedItem = pSavedInstanceState.getString(AVATAR_SELECTED_KEY);
            // An empty saved string means nothing was checked, so no position is looked up.
            if (!selectedItem.isEmpty()) {
                adapter.setImageAsChecked(selectedItem, adapter.getImagePosition(selectedItem));
            }
            // avatarSelected reads the first checked image, so it is called only when at least one
            // is checked.
            if (adapter.getCheckedImages().size() > 0) {
                avatarSelected();
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Notified when the user confirms an avatar.
     */
    public interface SelectAvatarFragmentListener extends BaseProfileFragmentListener {
        void avatarSelected(String avatarUrl);
    }

    private void fetchAndDisplayAvatars() {
        PersistentServerSettingsModel settings = getCachedServerSettings();

        for (String avatarUrl : settings.getAvatars()) {
            // Each URL from the settings becomes an entry with a null name.
            avatarsList.add(new ProfileAvatarUrlAndName(avatarUrl, null));
        }

        String avatarPath = getCurrentProfile().getAvatarUrl();
        // The profile's avatar is pre-checked only when it exists and appears in the list, since a
        // position of -1 means absent. The grid also scrolls to it and Next is shown.
        if (!TextUtils.isEmpty(avatarPath) && adapter.getImagePosition(avatarPath) != -1) {
            adapter.setImageAsChecked(avatarPath, adapter.getImagePosition(avatarPath));
            recyclerView.scrollToPosition(adapter.getImagePosition(avatarPath));
            avatarSelected();
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(View pNode, int pPosition) {
        avatarSelected();
    }

    @Override
    public void onClick(View view) {
        DialogApplication.logAnalytics(AnalyticsTag.AVATAR_SET);
        // Next is visible only after avatarSelected, so the first checked URL is what gets sent.
        mListener.avatarSelected(adapter.getCheckedImages().iterator().next());
    }

    private void avatarSelected() {
        nextBtn.setVisibility(View.VISIBLE);
        // Set content description for next button
        final String avatarUrl = adapter.getCheckedImages().iterator().next();
        final Map<String, AMZNSettingsResponse.AMZNAvatarData> avatarData = getCachedServerSettings().getAvatarData();
        // The description is replaced only when cached settings hold data for the checked URL.
        // Otherwise it keeps its previous value.
        if (avatarData.containsKey(avatarUrl)) {
            nextBtn.setContentDescription(String.format(getString(R.string.select_avatar_confirm), avatarData.get(avatarUrl).name));
        }
    }
}
