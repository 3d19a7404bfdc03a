/*
 * Reports a tapped view and its position; SearchHelperAdapter passes the adapter position.
 */
package com.amazon.edu.dialog.listeners;

import android.view.View;

public interface OnItemClickCallback {
    void onItemClick(View view, int position);
}
