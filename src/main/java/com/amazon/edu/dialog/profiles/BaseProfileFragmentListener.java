/*
 * Navigation callbacks shared by profile screens: step back one screen or cancel the flow.
 */
package com.amazon.edu.dialog.profiles;

public interface BaseProfileFragmentListener {
    void back();

    void cancel();
}
