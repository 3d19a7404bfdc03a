/*
 * Base dialog fragment that exposes the host activity's application as DialogApplication; needs an
 * attached activity.
 */
package com.amazon.edu.dialog.base;

import android.support.v4.app.DialogFragment;

import com.amazon.edu.dialog.application.DialogApplication;

public class BaseDialogFragment extends DialogFragment {
    protected DialogApplication getDialogApplication() {
        return (DialogApplication) getActivity().getApplication();
    }
}
