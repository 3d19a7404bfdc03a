package com.amazon.edu.dialog.story.controllers.base;

import android.view.ViewGroup;

import com.amazon.edu.dialog.databases.persistent.PersistentProfileSettingsModel;
import com.amazon.edu.dialog.story.controllers.TopMenuController;
import com.amazon.edu.dialog.story.views.ToggleableImageView;

/**
 * Base class for both persistent and radial menu controllers
 * Enables shared access to top menu controller, profile settings, etc
 *
 * Also shares the toggle state logic between all implementations of bottom menu
 */
public abstract class BottomMenuController<T extends ViewGroup> extends MenuController<T> {

    /**
     * Possible states of menu
     */
    public enum MenuAnimation { OPENED, CLOSED }

    /**
     * All implementations of a bottom menu need to implement a MenuAnimationListener to monitor
     * open/close events.
     */
    public interface MenuAnimationListener {
        // Fired when menu change is done
        void onMenuAnimation(MenuAnimation menuAnimation);
    }

    // Listeners for menu animation
    protected final MenuAnimationListener mMenuAnimationListener;

    // Top menu for accesing state
    protected final TopMenuController mTopMenuController;

    // Profile settings for previous story state, etc
    protected final PersistentProfileSettingsModel mProfileSettings;

    public BottomMenuController(T menu, MenuItemClickListener menuItemClickListener, MenuStyle menuStyle,
            MenuAnimationListener menuAnimationListener, TopMenuController topMenuController, PersistentProfileSettingsModel profileSettings) {
        // The superclass constructor runs getMenuButton before the fields below are assigned, so
        // getMenuButton implementations must not rely on these fields or on subclass fields.
        super(menu, menuItemClickListener, menuStyle);

        mMenuAnimationListener = menuAnimationListener;
        mTopMenuController = topMenuController;
        mProfileSettings = profileSettings;
    }

    /**
     * Enable or disable menu options
     */
    public abstract void setEnabled(boolean enabled);

    /**
     * Close the menu
     */
    public abstract boolean closeMenu();

    /**
     * Show or hide the highlight on a menu button
     */
    public abstract void highlightMenuButton(boolean highlightVisible, MenuButton menuButton);

    /**
     * Initialize all toggleable views after bottom menu setup
     */
    public abstract void initializeToggleableImageViews();

    /**
     * Set the state of the tap or scroll button
     */
    public void setTapOrSwipeState(boolean tapOrSwipeState) {
        // Assumes the TAP_OR_SCROLL view is a ToggleableImageView. A missing button gives a
        // NullPointerException on setState, and any other view type gives a ClassCastException.
        ToggleableImageView toggleableImageView = ((ToggleableImageView)getMenuButton(MenuButton.TAP_OR_SCROLL));
        toggleableImageView.setState(tapOrSwipeState);
    }

    /**
     * Set the state of the read along button
     */
    public void setIsSpeakMode(boolean isSpeakMode) {
        // Same rule as the tap or scroll button: the READ_ALONG view must exist and be a
        // ToggleableImageView.
        ToggleableImageView toggleableImageView = ((ToggleableImageView)getMenuButton(MenuButton.READ_ALONG));
        toggleableImageView.setState(isSpeakMode);
    }

    /**
     * Set the state of the favorite button
     */
    public void setFavorite(boolean isFavorite) {
        // Same rule: the FAVORITE view must exist and be a ToggleableImageView.
        ToggleableImageView toggleableImageView = ((ToggleableImageView)getMenuButton(MenuButton.FAVORITE));
        toggleableImageView.setState(isFavorite);
    }

}
