/*
 * Callback contract for story download outcomes, keyed by request code. A failure also says
 * whether the cause was the network or something else, and both methods return a boolean.
 */
package com.amazon.edu.dialog.application.state;

import android.os.Bundle;

public interface StoryDownloadLifecycleListener {

    enum StoryDownloadRequestCode {
        DOWNLOAD_STORY
    }

    enum StoryDownloadFailureCode {
        NETWORK_ERROR,
        OTHER
    }

    boolean storyDownloadSuccess(StoryDownloadRequestCode requestCode, Bundle args);

    boolean storyDownloadFailure(StoryDownloadRequestCode requestCode, StoryDownloadFailureCode failureCode, Bundle args);
}
