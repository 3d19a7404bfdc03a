package com.amazon.edu.dialog.widgets;

import android.content.Context;
import android.graphics.Rect;
import android.support.annotation.DimenRes;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Has two modes. The select-avatar mode staggers rows with a left margin. Otherwise every item
 * gets an equal offset on all sides.
 */
public class GridProfileSpacingItemDecoration extends RecyclerView.ItemDecoration {

    int noOfItemsInFirstRow;
    int offsetForFirstItem;
    private int mItemOffset;
    private boolean selectAvatar=false;

    public GridProfileSpacingItemDecoration(int itemOffset) {
        mItemOffset = itemOffset;

    }

    public GridProfileSpacingItemDecoration(int spanSizeInPixels, int noOfItemsInFirstRow, boolean selectAvatarLayout) {
        selectAvatar=selectAvatarLayout;
        this.noOfItemsInFirstRow=noOfItemsInFirstRow;
        this.offsetForFirstItem=spanSizeInPixels;
    }

    public GridProfileSpacingItemDecoration(@NonNull Context context, @DimenRes int itemOffsetId) {
        this(context.getResources().getDimensionPixelSize(itemOffsetId));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        if(selectAvatar){
            int position = parent.getChildAdapterPosition(view);
            // Example: 4 items in the first row gives spanCount 8, so count = position % 7 and the
            // shifted item is where count is 4. Positions 4, 11, 18 and so on get the margin, so
            // rows alternate 4 and 3 items. A position of -1 gives count -1 and no margin.
            int spanCount=(noOfItemsInFirstRow*2);
            int count=position % (spanCount-1);
            int positionOfFirstItemOfSecondRow=spanCount/2;
            int positionOfLastItemOfFirstRow=spanCount-1;
            // This mode changes layout margins, not outRect, so outRect stays as super left it.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)view.getLayoutParams();
            /*
             * If the count of first row is 4,then the 5th item position(index) is 4.
             * Counting is starting from 0. So 5th item is initial item of the second row.
             * Check for that and shift the second row to the right.
             */
            if(count ==positionOfFirstItemOfSecondRow){      //for initial item of second row, add margin .
                params.setMargins(offsetForFirstItem,0,0,0);
            }else {
                params.setMargins(0,0,0,0);
            }

            view.setLayoutParams(params);

        }else {
            // Each neighbour adds its own offset, so the gap between two items is twice
            // mItemOffset.
            outRect.set(mItemOffset, mItemOffset, mItemOffset, mItemOffset);
        }

    }
}
