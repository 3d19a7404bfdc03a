/*
 * Manages the top story menu: it sets the story title at construction, maps the INFO and HOME
 * buttons to their views, and slides the menu in or out. mIsVisible records the last requested
 * state, so repeated show calls with the same value do nothing.
 */
package com.amazon.edu.dialog.story.controllers;

import android.view.View;
import android.view.ViewGroup;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.story.controllers.base.MenuController;
import com.amazon.edu.dialog.widgets.TextView;

/**
 * The TopMenuController is responsible for the various logic and views associated with the menu on the top of
 * the screen
 */
public class TopMenuController extends MenuController<ViewGroup>
{
    private static final String TAG = "TopMenuController";
    private final int mHeightOffset;
    private boolean mIsVisible;

    public TopMenuController(ViewGroup topMenu, MenuItemClickListener listener, MenuStyle style, String currentStoryTitle)
    {
        super(topMenu, listener, style);

        mIsVisible = true;
        // The hide distance is three times the top menu height dimension in pixels; for example, a
        // 40 px height slides the menu up 120 px.
        mHeightOffset = (int)(3 * topMenu.getContext().getResources().getDimension(R.dimen.story_menu_top_height));

        TextView storyTitleTextView = (TextView)topMenu.findViewById(R.id.story_top_title);

        storyTitleTextView.setText(currentStoryTitle);
        storyTitleTextView.setContentDescription(currentStoryTitle);
    }


    @Override
    public void updateAccessibility()
    {
        // Do nothing.
    }

    @Override
    protected View getMenuButton(MenuButton button)
    {
        View menuButton;

        switch (button)
        {
            case INFO:
                menuButton = mMenu.findViewById(R.id.story_top_info);
                break;
            case HOME:
                menuButton = mMenu.findViewById(R.id.story_top_back);
                break;
            default:
                menuButton = null;
        }

        return menuButton;
    }


    public void bringToFront()
    {
        mMenu.bringToFront();
    }

    /**
     * Will show or hide the top menu depending on the visible parameter.
     * @param visible The desired visibility for the top menu
     */
    public void show(boolean visible)
    {
        // Comparing against mIsVisible avoids starting a second animation when the state has not
        // changed.
        if (mIsVisible != visible)
        {
            mIsVisible = visible;

            int translationY = mIsVisible ? 0 : -mHeightOffset;

            // Hiding moves the menu up by mHeightOffset and sets it GONE only once the slide ends.
            // Showing moves it back to zero.
            mMenu.animate().translationY(translationY).withEndAction(mIsVisible ? null : new Runnable()
            {
                @Override
                public void run()
                {
                    mMenu.setVisibility(View.GONE);
                }
            });

            if (mIsVisible)
            {
                // Visibility is restored at once so the slide-in can be seen.
                mMenu.setVisibility(View.VISIBLE);
            }
        }
    }
}
