/*
 * Keeps per-profile boolean settings in one PROFILE_SETTINGS file by prefixing each key with the
 * current profile id, and tells registered listeners after every change. setCurrentProfileId must
 * come before any read or write. With profile "p1" the no-tap flag lives under "p1NO_TAP"; without
 * a profile id the prefix is the string "null". Unset flags read as false.
 */
package com.amazon.edu.dialog.databases.persistent;

import android.content.Context;
import android.media.AudioManager;

import com.amazon.edu.dialog.story.controllers.interjection.InterjectionDialog;
import com.amazon.edu.dialog.story.controllers.interjection.LowVolumeInterjection;

import java.util.HashSet;
import java.util.Set;

public class PersistentProfileSettingsModel extends BasePersistentData {

    public interface ProfileSettingsUpdateListener {
        void settingsUpdated();
    }

    private static final String FONT_OVERRIDE = "FONT_OVERRIDE";
    private static final String NO_TAP = "NO_TAP";
    private static final String SPEAK_MODE = "SPEAK_MODE";

    /**
     * A HashSet, so a listener is registered once however often it is added, and notification
     * order is not defined.
     */
    private final Set<ProfileSettingsUpdateListener> mListeners = new HashSet<>();
    private String mProfileId;

    public PersistentProfileSettingsModel(Context context) {
        super(context, PersistentDataType.PROFILE_SETTINGS);
    }

    public void setCurrentProfileId(String profileId) {
        mProfileId = profileId;
    }

    public boolean isFontOverrideEnabled() {
        return getBoolean(mProfileId + FONT_OVERRIDE);
    }

    public void setIsFontOverrideEnabled(boolean isFontOverrideEnabled) {
        writeBoolean(mProfileId + FONT_OVERRIDE, isFontOverrideEnabled);
        notifyListeners();
    }

    public boolean isNoTapEnabled() {
        return getBoolean(mProfileId + NO_TAP);
    }

    public void setIsNoTapEnabled(boolean isNoTapEnabled) {
        writeBoolean(mProfileId + NO_TAP, isNoTapEnabled);
        notifyListeners();
    }

    public boolean getIsReadAlong() {
        return getBoolean(mProfileId + SPEAK_MODE);
    }

    /**
     * Enabling read-along while the music stream is below volume 2 shows a low-volume prompt. If
     * the user takes its action, the volume is set to half the maximum by integer division, for
     * example 7 when the maximum is 15.
     */
    public void setIsReadAlong(Context context, boolean isReadAlong) {
        if (isReadAlong) {
            final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < 2) {
                new LowVolumeInterjection().showDialog(context, new InterjectionDialog.InterjectionButtonCallback() {
                    @Override
                    public void interjectionWillShow(InterjectionDialog.InterjectionType type) {
                        // do nothing
                    }

                    @Override
                    public void interjectionButtonTapped(InterjectionDialog.InterjectionType type, boolean actionChosen) {
                        if (type == InterjectionDialog.InterjectionType.LOW_VOLUME && actionChosen) {
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2, 0);
                        }
                    }
                });
            }
        }
        // The flag is saved and listeners are told right away, without waiting for the prompt to
        // be answered.
        writeBoolean(mProfileId + SPEAK_MODE, isReadAlong);
        notifyListeners();
    }

    public void addListener(ProfileSettingsUpdateListener listener) {
        mListeners.add(listener);
    }

    public void removeListener(ProfileSettingsUpdateListener listener) {
        mListeners.remove(listener);
    }

    private void notifyListeners() {
        // Listeners run synchronously on the caller's thread, after the value is already cached
        // and queued for saving.
        for (ProfileSettingsUpdateListener listener: mListeners) {
            listener.settingsUpdated();
        }
    }
}
