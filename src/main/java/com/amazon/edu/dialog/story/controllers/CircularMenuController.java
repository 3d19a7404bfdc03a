/*
 * Drives a radial bottom menu held in a BottomCircularView and keeps the top menu in step with it.
 * The constructor registers this controller for the view's open and close callbacks. Those
 * callbacks show or hide the top menu and report OPENED or CLOSED to the animation listener.
 * Highlighting a button shows a single action item instead, and mShowingSingleItem makes the open
 * and close callbacks from that display skip the top menu and the listener.
 */
package com.amazon.edu.dialog.story.controllers;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.databases.persistent.PersistentProfileSettingsModel;
import com.amazon.edu.dialog.story.controllers.base.BottomMenuController;
import com.amazon.edu.dialog.story.views.ToggleableImageView;
import com.amazon.edu.dialog.widgets.BottomCircularView;

public class CircularMenuController extends BottomMenuController<BottomCircularView> implements BottomCircularView.MenuStateChangeListener
{
    /**
     * Set when a single action item is shown. The next close callback clears it instead of hiding
     * the top menu, so it must stay true until that close arrives.
     */
    private boolean mShowingSingleItem;

    public CircularMenuController(ViewGroup bottomMenu, MenuItemClickListener listener, MenuAnimationListener menuAnimationListener, TopMenuController topMenuController, PersistentProfileSettingsModel profileSettings)
    {
        super((BottomCircularView)bottomMenu, listener, MenuStyle.RADIAL, menuAnimationListener, topMenuController, profileSettings);
        mShowingSingleItem = false;

        mMenu.setListener(this);

        // The top menu is raised above the bottom menu and hidden at the start. It appears only
        // when the circular view reports that it opened.
        mTopMenuController.bringToFront();
        mTopMenuController.show(false);
    }

    /**
     * Each cast expects the circular view to hold an item backed by a ToggleableImageView for
     * READ_ALONG, TAP_OR_SCROLL and FAVORITE. A missing item gives null from getMenuButton, and
     * the call on it fails.
     */
    @Override
    public void initializeToggleableImageViews()
    {
        ((ToggleableImageView)getMenuButton(MenuButton.READ_ALONG)).setState(mProfileSettings.getIsReadAlong());
        ((ToggleableImageView)getMenuButton(MenuButton.TAP_OR_SCROLL)).setState(mProfileSettings.isNoTapEnabled());
        ((ToggleableImageView) getMenuButton(MenuButton.FAVORITE)).setState(false);
    }

    @Override
    public void updateAccessibility()
    {
        // If voice accessibility is enabled, make the action button
        //   span the full width of the menu.
        ImageView actionButton = (ImageView)mMenu.findViewById(R.id.action_button);

        ViewGroup.LayoutParams layoutParams = actionButton.getLayoutParams();

        if (DialogApplication.getUtils().isVoiceAccessibilityEnabled())
        {
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        else
        {
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        actionButton.setLayoutParams(layoutParams);
        // Asks the whole menu to lay out again so the new action button width is applied.
        mMenu.requestLayout();
    }

    @Override
    public void highlightMenuButton(boolean isHighlighted, MenuButton menuButton)
    {
       if(isHighlighted)
        {
            mMenu.showSingleActionItem(menuButton);
            mShowingSingleItem = true;
        }
        else
        {
            // Hiding does not reset mShowingSingleItem; that happens only in onCircularViewClosed.
            mMenu.hideSingleActionItem(menuButton);
        }
    }

    @Override
    protected View getMenuButton(MenuButton button)
    {
        BottomCircularView.ItemView view = mMenu.getItemView(button);

        // Null when the circular view has no item for this button.
        return view == null ? null : view.view;
    }

    @Override
    public void onCircularViewClosed()
    {
        if(mShowingSingleItem)
        {
            mShowingSingleItem = false;
        }
        else
        {
            mTopMenuController.show(false);
            mMenuAnimationListener.onMenuAnimation(MenuAnimation.CLOSED);
        }
    }

    @Override
    public void onCircularViewOpened()
    {
        if(!mShowingSingleItem)
        {
            mTopMenuController.show(true);
            mMenuAnimationListener.onMenuAnimation(MenuAnimation.OPENED);
        }
    }

    @Override
    public boolean closeMenu()
    {
        return mMenu.close();
    }

    @Override
    public void setEnabled(boolean isEnabled)
    {
        mMenu.setEnabled(isEnabled);
    }
}
