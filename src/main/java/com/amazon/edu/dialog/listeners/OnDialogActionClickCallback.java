/*
 * Callback with two cases: removing a given word, and a dialog being dismissed.
 */
package com.amazon.edu.dialog.listeners;

import android.content.DialogInterface;

public interface OnDialogActionClickCallback {
    void onWordRemove(String word);

    void onDismiss(DialogInterface dialog);
}
