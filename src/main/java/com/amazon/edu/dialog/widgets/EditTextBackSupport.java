package com.amazon.edu.dialog.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

import com.amazon.edu.dialog.application.DialogApplication;

/**
 * EditText that lets the back key close the on-screen keyboard before anything else sees it.
 */
public class EditTextBackSupport extends EditText {

    public EditTextBackSupport(Context context) {
        super(context);
    }

    public EditTextBackSupport(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBackSupport(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * When the back key is released, hides the on screen keyboard and
     * consumes the event; if no keyboard was hidden, the key is handled
     * as usual.
     *
     * @param keyCode
     * @param event
     * @return
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release is checked. The press always passes through to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            // The application context must be a DialogApplication, or this cast throws
            // ClassCastException.
            if (((DialogApplication)(this.getContext().getApplicationContext()))
                    .getKeyboardManager().hideKeyboard()) {
                return true;
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

}
