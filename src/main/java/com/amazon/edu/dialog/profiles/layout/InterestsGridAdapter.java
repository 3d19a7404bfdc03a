/*
 * Binds a caller-owned list of interests to a grid and keeps the selected interest IDs in a map. A
 * tap toggles that ID, redraws the tapped row directly and notifies the callback. Each row shows a
 * check mark and a spoken description. The last tapped position is remembered so that row regains
 * accessibility focus after its next layout, keeping a screen reader on the item just toggled.
 */
package com.amazon.edu.dialog.profiles.layout;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.profiles.models.InterestModel;
import com.amazon.edu.dialog.widgets.TextView;
import com.amazon.edu.dialog.widgets.animation.BounceInterpolator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class InterestsGridAdapter extends RecyclerView.Adapter<InterestsGridAdapter.ViewHolder> {

    /**
     * The same instance the caller passed in; rows see caller changes only after a notify call.
     */
    public ArrayList<InterestModel> interestsList;
    /**
     * Used as a set of selected IDs; every stored value is true.
     */
    private Map<String, Boolean> selectedImages;
    private final Context mContext;

    private final BounceInterpolator mBounceInterpolator = new BounceInterpolator(0.1, 20.0);
    private final InterestSelectedCallback callback;

    public interface InterestSelectedCallback {
        void interestSelected();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView checkMark;
        final TextView interestText;
        InterestModel interest;

        public ViewHolder(View itemView, final InterestSelectedCallback callback) {
            super(itemView);

            checkMark = (ImageView) itemView.findViewById(R.id.checkImage);
            interestText = (TextView) itemView.findViewById(R.id.interest_text);
            interestText.setVisibility(View.VISIBLE);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation animation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.button_bounce);
                    animation.setInterpolator(mBounceInterpolator);
                    // The bounce runs even when the tap is then ignored.
                    v.startAnimation(animation);
                    int position = getAdapterPosition();
                    // NO_POSITION occurs while adapter changes are pending; the tap is ignored
                    // rather than indexing the list with -1.
                    if (position == RecyclerView.NO_POSITION) {
                        return;
                    }
                    InterestModel interest = interestsList.get(position);
                    // Toggle: a present ID is removed, an absent one added.
                    if (selectedImages.containsKey(interest.getId())) {
                        selectedImages.remove(interest.getId());
                    } else {
                        selectedImages.put(interest.getId(), true);
                    }

                    // preserve the accessibility position
                    lastAccessibilityPosition = position;
                    // Redraws only this row instead of notifying, then lets the host react to the
                    // new selection.
                    updateInterest(ViewHolder.this, interest);
                    callback.interestSelected();
                }
            });
        }

    }

    public InterestsGridAdapter(Context context, ArrayList<InterestModel> models, InterestSelectedCallback callback) {
        this.mContext = context;
        this.interestsList = models;
        this.callback = callback;
        selectedImages = new HashMap<>();
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_interest_view, parent, false);
        return new ViewHolder(v, callback);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        InterestModel interest = interestsList.get(position);
        holder.interest = interest;
        holder.itemView.setFocusable(true);
        holder.interestText.setText(interest.getName());

        updateInterest(holder, interest);
    }

    @Override
    public int getItemCount() {
        return interestsList.size();
    }

    /**
     * Returns the map's live key set, so it reflects later toggles; callers wanting a snapshot
     * must copy it.
     */
    public Set<String> getCheckedImages() {
        return selectedImages.keySet();
    }

    /**
     * Maps each selected ID to names by scanning the whole list; the TreeSet sorts names
     * alphabetically and drops duplicates, and IDs without a matching interest add nothing.
     */
    public Set<String> getCheckedImagesNames() {
        Set<String> names = new TreeSet<>();
        Set<String> keys =  selectedImages.keySet();
        for (String id : keys) {
            for (InterestModel interest: interestsList) {
                if (interest.getId().equals(id)) {
                    names.add(interest.getName());
                }
            }
        }
        return names;
    }

    /**
     * Adds to the current selection without clearing it; duplicate keys are harmless. Null or
     * empty input changes nothing and returns false.
     */
    public boolean setCheckedImages(List<String> selectedImagesKeys) {
        boolean updated = true;
        if (selectedImagesKeys == null || selectedImagesKeys.size() == 0) {
            updated = false;
        } else {
            for (String key : selectedImagesKeys) {
                selectedImages.put(key, true);
            }
            notifyDataSetChanged();
        }
        return updated;
    }

    /**
     * Stays -1 until the first tap; after that, every bind at that position requests focus again.
     */
    private int lastAccessibilityPosition = -1;
    private void updateInterest(final ViewHolder holder, final InterestModel interest) {
        if (selectedImages.containsKey(interest.getId())) {
            holder.checkMark.setVisibility(View.VISIBLE);
        } else {
            holder.checkMark.setVisibility(View.GONE);
        }

        String selectedLabel = (selectedImages.containsKey(interest.getId()) ? "Selected" : "");
        holder.itemView.setContentDescription(String.format(mContext.getString(R.string.select_interest_action), interest.getName(), selectedLabel));

        // The listener removes itself on its first layout so it fires once per bind, using the
        // method name available on the running API level.
        if (lastAccessibilityPosition == holder.getAdapterPosition()) {
            holder.itemView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        holder.itemView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        holder.itemView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                    // Sends a focus event and takes focus so the screen reader stays on the row
                    // that was just toggled.
                    holder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    holder.itemView.requestFocus();
                }
            });
        }
    }
}
