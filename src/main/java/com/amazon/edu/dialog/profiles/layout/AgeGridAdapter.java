/*
 * Shows a fixed list of eight age choices in a grid, marks the one whose title matches the
 * selected string, and reports taps to a callback with the row's adapter position. The adapter
 * does not change the selection on a tap; checkItem or setSelectedItem change it and redraw every
 * row. Two-word titles are split into a large first word and a subtitle, and each row gets a
 * spoken description that is announced when the row is selected.
 */
package com.amazon.edu.dialog.profiles.layout;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.listeners.OnItemClickCallback;
import com.amazon.edu.dialog.widgets.TextView;
import com.amazon.edu.dialog.widgets.animation.BounceInterpolator;

import java.util.ArrayList;

public class AgeGridAdapter extends RecyclerView.Adapter<AgeGridAdapter.ViewHolder> {

    private final Context mContext;
    /**
     * One interpolator shared by all view holders for the tap bounce animation.
     */
    private final BounceInterpolator mBounceInterpolator = new BounceInterpolator(0.1, 20.0);

    private class AgeItemModel {
        String title;
        /**
         * When true, the title's first word is shown as the main text and the rest as a subtitle.
         */
        boolean split;

        public String getTitle() {
            return title;
        }

        public Boolean getSplit() {
            return split;
        }

        public AgeItemModel(String title, boolean split) {
            this.title = title;
            this.split = split;
        }
    }

    private OnItemClickCallback callback;
    private ArrayList<AgeItemModel> items;
    /**
     * Empty means nothing is selected; rows compare it against their full title, not the split
     * text.
     */
    private String selectedItem = "";

    public AgeGridAdapter(Context context, OnItemClickCallback onItemClickCallback) {
        mContext = context;
        callback = onItemClickCallback;

        items = new ArrayList<AgeItemModel>();
        items.add(new AgeItemModel("5 and under", true));
        items.add(new AgeItemModel("6", false));
        items.add(new AgeItemModel("7", false));
        items.add(new AgeItemModel("8", false));
        items.add(new AgeItemModel("9", false));
        items.add(new AgeItemModel("10", false));
        items.add(new AgeItemModel("11", false));
        items.add(new AgeItemModel("12 and over", true));

        // Stable IDs hold because IDs are positions and the list is fixed at construction.
        setHasStableIds(true);
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_age_item_view, parent, false);
        return new ViewHolder(v, callback);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AgeItemModel item = items.get(position);
        holder.itemView.setFocusable(true);

        String title = item.getTitle();
        String subTitle = "";

        // Example: "12 and over" gives subtitle "and over" (text after the first space) and title
        // "12".
        if (item.getSplit()) {
            int subTitleStartIndex = title.indexOf(" ");
            subTitle = title.substring(subTitleStartIndex+1);
            title = title.split(" ")[0];
        }
        holder.titleText.setText(title);
        holder.subTitleText.setText(subTitle);
        holder.subTitleText.setVisibility(item.getSplit() ? View.VISIBLE : View.GONE);

        if (selectedItem.equals(item.getTitle())) {
            holder.checkMark.setVisibility(View.VISIBLE);
        } else {
            holder.checkMark.setVisibility(View.GONE);
        }

        // The description uses the full unsplit title plus "Selected" for the chosen row, or an
        // empty label otherwise.
        String selectedLabel = (selectedItem.equals(item.getTitle()) ? "Selected" : "");
        String itemText = String.format(mContext.getString(R.string.select_age_action),item.getTitle(),selectedLabel);
        holder.itemView.setContentDescription(itemText);
        // The selected row is announced on every bind, so each notifyDataSetChanged that rebinds
        // it announces it again.
        if (selectedItem.equals(item.getTitle())) {
            holder.itemView.getRootView().announceForAccessibility(itemText);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        final ImageView checkMark;
        final TextView titleText;
        final TextView subTitleText;

        public ViewHolder(View itemView, final OnItemClickCallback callback) {
            super(itemView);
            checkMark = (ImageView) itemView.findViewById(R.id.checkImage);
            titleText = (TextView) itemView.findViewById(R.id.title_text);
            titleText.setVisibility(View.VISIBLE);
            subTitleText = (TextView) itemView.findViewById(R.id.sub_title_text);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Animation animation = AnimationUtils.loadAnimation(itemView.getContext(), R.anim.button_bounce);
                    animation.setInterpolator(mBounceInterpolator);
                    itemView.startAnimation(animation);
                    // Only reports the tap; the receiver decides whether to select, for example
                    // via checkItem.
                    callback.onItemClick(itemView, getAdapterPosition());
                }
            });

        }
    }

    /**
     * Does nothing if the title is already selected, avoiding a redraw and a repeated
     * announcement.
     */
    public void checkItem(int itemIndex) {
        AgeItemModel item = items.get(itemIndex);
        if (!selectedItem.equals(item.getTitle())) {
            selectedItem = item.getTitle();
            notifyDataSetChanged();
        }
    }

    public String getSelectedItem() {
        return selectedItem;
    }

    /**
     * Accepts any string; one matching no title leaves no row checked. It always redraws and
     * always returns true.
     */
    public boolean setSelectedItem(String selected) {
        selectedItem = selected;
        notifyDataSetChanged();
        return true;
    }

}
