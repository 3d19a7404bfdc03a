/*
 * Tracks soft keyboard visibility in a local flag and changes the real keyboard through the input
 * method service, whose only call used here is a toggle. showKeyboard and hideKeyboard toggle only
 * when the flag says the keyboard is in the other state, and return whether they toggled.
 */
package com.amazon.edu.dialog.application.state;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

public class KeyboardManager {

    private final Context mContext;

    /**
     * Assumed state, not read from the system; only the methods of this class update it.
     */
    private boolean mIsKeyboardVisible = false;

    public KeyboardManager(Context context) {
        this.mContext = context;
    }

    public void toggleKeyboard() {
        toggle();

        mIsKeyboardVisible = !mIsKeyboardVisible;
    }

    public boolean hideKeyboard() {
        boolean toggled = false;
        boolean wasOn = mIsKeyboardVisible;

        mIsKeyboardVisible = false;

        if (wasOn) {
            toggle();
            toggled = true;
        }

        return toggled;
    }

    public boolean showKeyboard() {
        boolean toggled = false;
        boolean wasOff = !mIsKeyboardVisible;

        mIsKeyboardVisible = true;

        if (wasOff) {
            toggle();
            toggled = true;
        }

        return toggled;
    }

    private void toggle() {
        InputMethodManager imm = (InputMethodManager) this.mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }
}
