/*
 * Contract for a screen that can scroll its content back to the top on request.
 */
package com.amazon.edu.dialog.widgets;

public interface ScrollableFragment {
    void scrollToTop();
}
