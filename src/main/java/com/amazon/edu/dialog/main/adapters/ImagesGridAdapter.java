/*
 * Shows profile or avatar pictures in a RecyclerView grid, optionally after a header cell at
 * adapter position 0. Every list lookup goes through getRealPosition, which removes the header
 * offset, and the stable ids are those real positions. Tapping a cell updates the set of selected
 * image paths through setImageAsChecked, then reports the real position to the click callback. In
 * avatar mode the set holds at most one path; otherwise each tap toggles a path. Binding draws the
 * image and name, shows a checkmark for selected paths and builds a spoken description from the
 * cached server avatar data, worded for the grid's mode.
 */
package com.amazon.edu.dialog.main.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.bitmaps.BitmapCache;
import com.amazon.edu.dialog.bitmaps.BitmapRepresentativeColorCache;
import com.amazon.edu.dialog.databases.persistent.PersistentServerSettingsModel;
import com.amazon.edu.dialog.listeners.OnItemClickCallback;
import com.amazon.edu.dialog.network.v2.settings.AMZNSettingsResponse;
import com.amazon.edu.dialog.profiles.models.ProfileAvatarUrlAndName;
import com.amazon.edu.dialog.widgets.TextView;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.Target;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ImagesGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int HEADER_TYPE = 0;
    private static final int ITEM_TYPE  = 1;

    private static final String TAG = "ImagesGridAdapter";

    private final Context mContext;
    private final List<ProfileAvatarUrlAndName> avatarsList;
    private final OnItemClickCallback mItemClickCallback;
    private final boolean mUseLarge;
    private final BitmapRepresentativeColorCache mColorCache;
    /**
     * selectAvatar picks single-choice avatar mode over toggling profile mode; mshowHeader inserts
     * the header cell and shifts every item down by one.
     */
    private final boolean selectAvatar,mshowHeader;

    /**
     * Holds image paths, not positions; tapping the add-profile cell in profile mode adds a null
     * path.
     */
    private final Set<String> selectedImages = new HashSet<>();

    public ImagesGridAdapter(Context context,
                             List<ProfileAvatarUrlAndName> avatarsPathsAndNames,
                             OnItemClickCallback onItemClickCallback, boolean showName, boolean isAvatarScreen,
                             BitmapRepresentativeColorCache colorCache,
                             boolean showHeader) {
        mContext = context;
        avatarsList = avatarsPathsAndNames;
        this.mItemClickCallback = onItemClickCallback;
        mUseLarge = showName;
        mshowHeader = showHeader;
        selectAvatar = isAvatarScreen;
        mColorCache = colorCache;

        // Ids are real positions from getItemId, so the header's id is -1 and each item's id is
        // its list index.
        setHasStableIds(true);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;

        if (viewType == ITEM_TYPE) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.single_profile_view, parent, false);
            holder = new ViewItem(v);
        } else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.logo_header_item, parent, false);
            holder = new ViewHeader(v);
        }

        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // Header holders need no binding; only item cells are filled.
        if(holder instanceof ViewItem) {
            ViewItem itemHolder = (ViewItem) holder;
            String imagePath = avatarsList.get(getRealPosition(position)).getAvatarPath();
            String name = avatarsList.get(getRealPosition(position)).getName();

            // setImage skips reloading when the holder already shows this path.
            itemHolder.setImage(imagePath);
            itemHolder.setName(name);

            itemHolder.profileImage.setFocusable(true);
            itemHolder.showCheckmark(selectedImages.contains(imagePath));

            PersistentServerSettingsModel serverSettings =
                    ((DialogApplication) mContext.getApplicationContext()).getServerSettingsManager().getCachedServerSettings();
            Map<String, AMZNSettingsResponse.AMZNAvatarData> avatarData = serverSettings.getAvatarData();

            // The content description depends on whether a profile or an avatar is being picked
            if(!selectAvatar) {
                if(avatarData.containsKey(imagePath)) {
                    itemHolder.profileImage.setContentDescription(String.format(
                            mContext.getString(R.string.load_profile_action), name,
                            getRealPosition(position) + 1, avatarsList.size(), avatarData.get(imagePath).name,
                            avatarData.get(imagePath).description));
                } else if(imagePath == null) {
                    itemHolder.profileImage.setContentDescription(String.format(mContext.getString(R.string.profile_welcome_add),
                            avatarsList.size(), avatarsList.size()));
                }
            } else if(selectAvatar) {
                String prefix = "";
                // A selected path gets the "Selected. " prefix so the description announces its
                // state.
                if(selectedImages.contains(imagePath)) {
                    prefix = "Selected. ";
                }

                // Paths missing from the avatar data keep whatever description the view already
                // had, in either mode.
                if(avatarData.containsKey(imagePath)) {
                    itemHolder.profileImage.setContentDescription(String.format(mContext.getString(R.string.select_avatar_action),
                            avatarData.get(imagePath).name, prefix, avatarData.get(imagePath).description,
                            getRealPosition(position) + 1, avatarsList.size()));
                }
            }
        }
    }

    @Override
    public long getItemId(int position) {
        // With the header shown, adapter position 3 has id 2.
        return getRealPosition(position);
    }

    @Override
    public int getItemCount() {
        // The header adds one cell, e.g. 6 avatars give 7 cells.
        return mshowHeader ? avatarsList.size()+1 : avatarsList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 && mshowHeader ? HEADER_TYPE: ITEM_TYPE ;
    }

    /**
     * Returns the live set, not a copy. Callers see later taps, and any change they make shows in
     * the checkmarks on the next bind.
     */
    public Set<String> getCheckedImages() {
        return selectedImages;
    }

    public class ViewItem extends RecyclerView.ViewHolder {
        final ViewGroup avatarContainer;
        final ImageView profileImage;
        final ImageView checkMark;
        final TextView profileName;

        /**
         * The path bound to this holder; the click handler reads it and setImage compares against
         * it.
         */
        private String imagePath, name;

        public ViewItem(View itemView) {
            super(itemView);
            avatarContainer = (ViewGroup) itemView.findViewById(R.id.avatar_container);
            profileImage = (ImageView) itemView.findViewById(R.id.profileImage);
            checkMark = (ImageView) itemView.findViewById(R.id.checkImage);
            profileName = (TextView) itemView.findViewById(R.id.profileName);


            // The tap marks the bound path, redrawing the raw adapter position (header included).
            // It then passes the header-free position to the callback.
            itemView.findViewById(R.id.avatar_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setImageAsChecked(imagePath, getAdapterPosition());
                    mItemClickCallback.onItemClick(v, getRealPosition(getAdapterPosition()));
                }
            });
        }

        public void showCheckmark(boolean show) {
            checkMark.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        public void setImage(final String url) {
            // A null path marks the add-profile cell, shown with a fixed drawable and no avatar
            // background. Clearing imagePath makes the next real path always load.
            if (url == null) {
                imagePath = null;
                profileImage.setImageResource(R.drawable.add_profile);
                avatarContainer.setBackgroundResource(0);
            } else if (!url.equals(imagePath)) {
                imagePath = url;
                avatarContainer.setBackgroundResource(R.drawable.avatar_background);
                BitmapCache.loadBitmap(mContext, imagePath).listener(new RequestListener<String, Bitmap>() {
                    @Override
                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                        // Returning true marks the failure as handled, so Glide skips setting its
                        // error placeholder on the target.
                        return true;
                    }

                    @Override
                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                        if(mColorCache != null) {
                            // Hands the loaded bitmap to the color cache under this path. The
                            // callback is empty, so nothing here uses the computed color.
                            mColorCache.getRepresentativeBitmapColor(imagePath, resource, new BitmapRepresentativeColorCache.BitmapColorComputedCallback() {
                                @Override
                                public void onColorComputed(int color) {
                                }
                            });
                        }

                        // Returning false lets Glide go on to deliver the bitmap to the target
                        // below.
                        return false;
                    }
                }).into(new BitmapImageViewTarget(profileImage) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        // Don't set recycled bitmaps on the view
                        if(!resource.isRecycled()) {
                            super.setResource(resource);
                        }
                    }
                });
            }
        }

        public void setName(String name) {
            // Null and empty names both hide the label and store an empty string.
            if (!TextUtils.isEmpty(name)) {
                this.name = name;
                profileName.setVisibility(View.VISIBLE);
            } else {
                this.name = "";
                profileName.setVisibility(View.GONE);
            }
            profileName.setText(this.name);
        }
    }


    public class ViewHeader extends RecyclerView.ViewHolder {


        public ViewHeader(View itemView) {
            super(itemView);

        }


    }

    public void setImageAsChecked(String imagePath, int index) {
        if(selectAvatar) {
            // Avatar mode keeps a single choice: every earlier path is removed and its row
            // redrawn, adding one for the header. For example, an old choice at list index 2
            // redraws adapter position 3. Tapping the current choice removes and re-adds it, so it
            // stays chosen.
            Iterator<String> iterator = selectedImages.iterator();
            while(iterator.hasNext()) {
                String checkedImage = iterator.next();
                // Removing through the iterator is what allows changing the set while walking it
                // without a ConcurrentModificationException.
                iterator.remove();
                notifyItemChanged(getImagePosition(checkedImage) + (mshowHeader ? 1 : 0));
            }

            selectedImages.add(imagePath);
        } else {
            // Profile mode toggles, so several paths can be selected at once.
            if(selectedImages.contains(imagePath)) {
                selectedImages.remove(imagePath);
            } else {
                selectedImages.add(imagePath);
            }
        }

        // index is an adapter position, so the caller must already include the header offset.
        notifyItemChanged(index);
    }



    /**
     * Returns the list index, without the header, of the first entry whose avatar path equals
     * imageName, or -1 when none matches.
     */
    public int getImagePosition(String imageName) {
        for( ProfileAvatarUrlAndName profile: avatarsList){
            if (imageName.equals(profile.getAvatarPath())){
                return avatarsList.indexOf(profile);
            }
        }
        return -1;
    }

    private int getRealPosition(int position) {
        // Position 0 becomes -1 when the header is shown, which is where the header's id of -1
        // comes from.
        return mshowHeader ? position - 1 : position;
    }
}
