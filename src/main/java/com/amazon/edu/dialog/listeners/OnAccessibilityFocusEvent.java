/*
 * Holds one AccessibilityEvent in a final field, so it can be passed along as a single event
 * object.
 */
package com.amazon.edu.dialog.listeners;

import android.view.accessibility.AccessibilityEvent;

public class OnAccessibilityFocusEvent {

    public final AccessibilityEvent event;

    public OnAccessibilityFocusEvent(AccessibilityEvent event) {
        this.event = event;
    }
}
