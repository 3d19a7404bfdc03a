package com.amazon.edu.dialog.story.controllers.base;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * All menuControllers must implement MenuController to define:
 *
 * 1. A menu button. All menuItemButtons must be one of MenuButton inner enum
 * 2. Structure of view group
 * 3. Logic associated with this menu's onClick
 *
 */
public abstract class MenuController<T extends ViewGroup> implements View.OnClickListener {
    private static final String TAG = "MenuController";

    /**
     * Possible buttons to interact with
     */
    public enum MenuButton {
        READ_ALONG, TAP_OR_SCROLL, FAVORITE, GLOSSARY, HOME, INFO
    }

    /**
     * Different menu styles
     */
    public enum MenuStyle { RADIAL, PERSISTENT }

    // Receives clicks on menu items
    public interface MenuItemClickListener {
        void menuItemClicked(MenuButton menuButton, MenuStyle menuStyle);
    }

    // Every menu must have a viewgroup/menu to start from
    protected final T mMenu;

    // Notified when a menu item is selected
    private final MenuItemClickListener mMenuItemClickListener;

    // Traits associated with menuStyle
    private final MenuStyle mMenuStyle;

    /**
     * getMenuButton is called from this constructor, before any subclass constructor body has run.
     * Only mMenu, which is assigned first, can be relied on there.
     */
    public MenuController(T menu, MenuItemClickListener menuItemClickListener, MenuStyle menuStyle) {

        // Must be assigned before the loop below, because getMenuButton implementations look
        // buttons up in the menu.
        mMenu = menu;
        mMenuItemClickListener = menuItemClickListener;
        mMenuStyle = menuStyle;

        // Wire up every button present in the menu and tag it with its MenuButton
        for (MenuController.MenuButton menuButton : MenuController.MenuButton.values()) {
            View menuItemButton = getMenuButton(menuButton);

            if (menuItemButton != null) {
                menuItemButton.setOnClickListener(this);
                // The tag is how onClick identifies the button, so every wired view carries its
                // MenuButton.
                menuItemButton.setTag(menuButton);
            } else {
                // A missing button is logged rather than thrown, so a menu may leave out any of
                // the buttons.
                Log.e(TAG, "Unable to find button for " + menuButton);
            }
        }
    }

    protected abstract View getMenuButton(MenuButton menuButton);

    /**
     * Forces updates to content descriptions. Used in cases where information is included in descriptions.
     */
    public abstract void updateAccessibility();

    /**
     * Handle any onClick behavior for all inheriting classes
     * Clicks are delegated to the menu item click listener.
     * This is the single path we funnel through.
     */
    @Override
    public final void onClick(View v) {

        // Tags are set only in the constructor, so a view with no tag or a foreign tag reaching
        // here is unexpected. A non-MenuButton tag would throw ClassCastException.
        MenuButton menuButton = (MenuButton)v.getTag();

        if (menuButton == null) {
            Log.e(TAG, "Intercepted touch event with null MenuButton tag");
        } else {
            // Every menu style goes through the same listener
            mMenuItemClickListener.menuItemClicked((MenuButton)v.getTag(), mMenuStyle);
        }
    }

    /**
     * Set menu visibility
     */
    public void setMenuIsVisible(boolean visible) {
        // GONE rather than INVISIBLE, so a hidden menu also gives up its layout space.
        mMenu.setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
