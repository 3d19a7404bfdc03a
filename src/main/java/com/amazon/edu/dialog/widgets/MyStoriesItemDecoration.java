package com.amazon.edu.dialog.widgets;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing around the books of the my-stories grid: half the spacing on each side of
 * every item, so neighbours end up one spacing apart.
 */
public class MyStoriesItemDecoration extends RecyclerView.ItemDecoration {

    private final int mHalfSpacing;

    public MyStoriesItemDecoration(int spacing) {
        mHalfSpacing = spacing / 2;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.set(mHalfSpacing, mHalfSpacing, mHalfSpacing, mHalfSpacing);
    }
}
