/*
 * Controls a bottom menu laid out as a LinearLayout that stays on screen, so closing and enabling
 * do nothing. No animation listener or top menu is passed to the base class. Buttons are found by
 * fixed view ids, and highlighting paints a button's background green or clears it. A private
 * flash routine toggles a view's background on a Handler until it is stopped or its count runs
 * out, with mShouldFlashBackground as the shared stop signal.
 */
package com.amazon.edu.dialog.story.controllers;

import android.graphics.Color;
import android.os.Handler;
import android.support.annotation.ColorInt;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.databases.persistent.PersistentProfileSettingsModel;
import com.amazon.edu.dialog.story.controllers.base.BottomMenuController;
import com.amazon.edu.dialog.story.views.ToggleableImageView;

/**
 * PersistentMenuController is the controller for the Menu when it is in a persistent mode
 */
public class PersistentMenuController extends BottomMenuController<LinearLayout>
{
    private static final String TAG = "PersistentMenuCtrlr";

    /**
     * True while a flash sequence may run. startViewFlash sets it, and stopViewFlash clears it so
     * the next tick ends the sequence.
     */
    private boolean mShouldFlashBackground = false;

    public PersistentMenuController(ViewGroup menu, MenuItemClickListener menuItemClickListener, PersistentProfileSettingsModel profileSettings)
    {
        super((LinearLayout)menu, menuItemClickListener, MenuStyle.PERSISTENT, null, null, profileSettings);
    }

    @Override
    public void initializeToggleableImageViews()
    {
        ((ToggleableImageView)getMenuButton(MenuButton.READ_ALONG)).setState(mProfileSettings.getIsReadAlong());
        ((ToggleableImageView)getMenuButton(MenuButton.TAP_OR_SCROLL)).setState(mProfileSettings.isNoTapEnabled());
        ((ToggleableImageView)getMenuButton(MenuButton.FAVORITE)).setState(false);
    }

    @Override
    protected View getMenuButton(MenuButton button)
    {
        int id;

        switch(button)
        {
            case READ_ALONG:
                id = R.id.read_along;
                break;
            case GLOSSARY:
                id = R.id.glossary;
                break;
            case TAP_OR_SCROLL:
                id = R.id.tap_or_scroll;
                break;
            case FAVORITE:
                id = R.id.fav;
                break;
            default:
                // Any other button has no view in this layout and gives null.
                return null;
        }

        return mMenu.findViewById(id);
    }


    @Override
    public void updateAccessibility()
    {
        // Do nothing
    }

    @Override
    public void highlightMenuButton(boolean isHighlighted, MenuButton menuButton)
    {
        // menuButton must be one of the four mapped buttons; otherwise buttonView is null here.
        View buttonView = getMenuButton(menuButton);

        if(isHighlighted)
        {
            buttonView.setBackgroundColor(buttonView.getContext().getResources().getColor(R.color.green));
        }
        else {

            buttonView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public boolean closeMenu()
    {
        // No-op
        return false;
    }

    @Override
    public void setEnabled(boolean isEnabled)
    {
        // Do nothing
    }

    private void startViewFlash(final View view, @ColorInt final int color)
    {
        if(mShouldFlashBackground)
        {
            // Cannot flash if already flashing
            Log.e(TAG, "Unable to highlight/flash view.  View already flashing");
            return;
        }

        mShouldFlashBackground = true;

        // The Handler binds to the calling thread's Looper, so this must be called from a thread
        // that has one, normally the main thread.
        final Handler handler = new Handler();


        handler.postDelayed(new Runnable()
        {
            private boolean isHighlighted = false;
            // Counts down before each tick. The first run comes after 1000 ms and later runs every
            // 500 ms, giving 29 background toggles before the 30th run resets the background to
            // transparent.
            private int numFlashes = 30;

            @Override
            public void run()
            {
                if(mShouldFlashBackground && --numFlashes > 0)
                {
                    view.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if(isHighlighted)
                            {
                                view.setBackgroundColor(Color.TRANSPARENT);
                            }
                            else
                            {
                                view.setBackgroundColor(color);
                            }
                            isHighlighted = !isHighlighted;
                        }
                    });

                    handler.postDelayed(this, 500);
                }
                else
                {
                    // Reached either when stopViewFlash cleared the flag or when the count hit
                    // zero; on both paths the background ends transparent.
                    view.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }, 1000);
    }

    private void stopViewFlash()
    {
        mShouldFlashBackground = false;
    }
}
