/*
 * Holds one download progress value; the constructor accepts any int without a check.
 */
package com.amazon.edu.dialog.listeners;

public class OnDownloadProgressEvent {

    public final int progress;

    public OnDownloadProgressEvent(int progress) {
        this.progress = progress;
    }
}
