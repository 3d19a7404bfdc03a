/*
 * Dialog built from dialog_clear_cache with two buttons. Cancel only dismisses; confirm logs, asks
 * the application's user manager to clear its caches, then dismisses.
 */
package com.amazon.edu.dialog.settings;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.base.BaseDialogFragment;

/*
  Asks the parent to confirm, then clears the app's caches.
 */
public class ClearCacheAlertDialogFragment extends BaseDialogFragment {

    private static final String TAG = ClearCacheAlertDialogFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_clear_cache, container, false);

        // Cancel leaves every cache untouched.
        view.findViewById(R.id.clear_cache_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        view.findViewById(R.id.clear_cache_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i(TAG, "Clearing caches");
                // clearCaches is called before dismiss, so the dialog stays up until that call
                // returns.
                getDialogApplication().getUserManager().clearCaches();
                dismiss();
            }
        });
        return view;
    }
}
