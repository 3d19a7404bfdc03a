/*
 * Stores one story's details as flat key/value entries and rebuilds the response objects from them
 * on demand. A single asynchronous write, setStoryDetails, saves the top-level fields, then the
 * messages and the characters under keys suffixed with their list index, then the theme
 * customization. The getters read those same keys on the calling thread. The stored message and
 * character counts are what let the readers know how many indexed entries to rebuild, so each
 * count must be written with the same list whose elements follow it.
 */
package com.amazon.edu.dialog.databases.persistent;

import android.content.Context;
import android.os.AsyncTask;

import com.amazon.edu.dialog.network.v2.story.AMZNStoryDetailResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * Has no in-memory state of its own; every getter reads the store afresh, so each call returns
 * newly built objects rather than shared ones.
 */
public class PersistentStoryDetailsModel extends BasePersistentData {

    /*************************************************************************
     ******************************* Keys ************************************
     *************************************************************************/

    private static final String STORY_ID = "STORY_ID";
    /**
     * Only the string values are persisted, so renaming a constant is harmless, but changing a
     * value leaves data written under the old string unreadable.
     */
    private static final String ILLUSTRATOR = "ILLUSTRATOR";
    private static final String SUMMARY = "SUMMARY";
    private static final String THEME_ID = "THEME_ID";
    private static final String AVATAR_BUBBLE_TYPE = "AVATAR_BUBBLE_TYPE";

    /**
     * Message keys are never used bare: each is suffixed with the message's list index, so the
     * text of message 2 lives under "M_TEXT2".
     */
    private static final String M_BG_PORTRAIT = "M_BG_IMAGE_PORTRAIT";
    private static final String M_BG_LANDSCAPE = "M_BG_IMAGE_LANDSCAPE";
    private static final String M_BG_AUDIO = "M_BG_AUDIO";
    /**
     * Holds the number of messages saved, which bounds the indices getMessages reads.
     */
    private static final String M_NUM_MESSAGES = "M_NUM_MESSAGES";
    private static final String M_TYPE = "M_TYPE";
    private static final String M_ALT_TEXT = "M_ALT_TEXT";
    /**
     * The stored key string differs from the constant's name; reads and writes both go through the
     * constant, so they stay in step.
     */
    private static final String M_ID = "M_MESSAGE_ID";
    private static final String M_NAME = "M_NAME";
    private static final String M_ORDER = "M_ORDER";
    private static final String M_TEXT = "M_TEXT";

    /**
     * Count key for the characters list; the other character keys are index-suffixed like the
     * message keys, e.g. the name of character 0 is stored under "C_NAME0".
     */
    private static final String C_NUM_CHARACTERS = "C_NUM_CHARACTERS";
    private static final String C_AVATAR = "C_AVATAR";
    private static final String C_NAME = "C_NAME";
    private static final String C_COLOR = "C_COLOR";
    private static final String C_ALIGN = "C_ALIGN";
    private static final String C_ID = "C_ID";

    /**
     * Theme keys are stored once per model with no index, since a story has a single theme
     * customization object.
     */
    private static final String T_AVATAR_BORDER_WIDTH = "T_AVATAR_BORDER_WIDTH";
    private static final String T_AVATAR_BUBBLE_TYPE = "T_AVATAR_BUBBLE_TYPE";
    private static final String T_AVATAR_CORNER_RADIUS = "T_AVATAR_CORNER_RADIUS";
    private static final String T_AVATAR_SHADOW_COLOR = "T_AVATAR_SHADOW_COLOR";
    private static final String T_AVATAR_SHADOW_OFFSET_X = "T_AVATAR_SHADOW_OFFSET_X";
    private static final String T_AVATAR_SHADOW_OFFSET_Y = "T_AVATAR_SHADOW_OFFSET_Y";
    private static final String T_AVATAR_SHADOW_OPACITY = "T_AVATAR_SHADOW_OPACITY";
    private static final String T_AVATAR_SHADOW_RADIUS = "T_AVATAR_SHADOW_RADIUS";
    private static final String T_BALLOON_BOTTOM_IMAGE_NAME = "T_BALLOON_BOTTOM_IMAGE_NAME";
    private static final String T_BALLOON_CAP_INSETS = "T_BALLOON_CAP_INSETS";
    private static final String T_BALLOON_HAS_ALTERNATE_IMAGE = "T_BALLOON_HAS_ALTERNATE_IMAGE";
    private static final String T_BALLOON_HAS_DOUBLE_BACKGROUND = "T_BALLOON_HAS_DOUBLE_BACKGROUND";
    private static final String T_BALLOON_HAS_OUTLINE = "T_BALLOON_HAS_OUTLINE";
    private static final String T_BALLOON_HAS_SHADOW_IMAGE = "T_BALLOON_HAS_SHADOW_IMAGE";
    /**
     * This key and the next carry "HAS" in their strings but hold the middle and top image names,
     * not flags.
     */
    private static final String T_BALLOON_HAS_MIDDLE_IMAGE_NAME = "T_BALLOON_HAS_MIDDLE_IMAGE_NAME";
    private static final String T_BALLOON_HAS_TOP_IMAGE_NAME = "T_BALLOON_HAS_TOP_IMAGE_NAME";
    private static final String T_FOCUS_BALLOON_ALPHA = "T_FOCUS_BALLOON_ALPHA";
    private static final String T_FOCUS_NAME_FONT_NAME = "T_FOCUS_NAME_FONT_NAME";
    private static final String T_FOCUS_NAME_FONT_SIZE = "T_FOCUS_NAME_FONT_SIZE";
    private static final String T_FOCUS_NAME_USES_DYNAMIC_COLOR = "T_FOCUS_NAME_USES_DYNAMIC_COLOR";
    private static final String T_FOCUS_TEXT_ALPHA = "T_FOCUS_TEXT_ALPHA";
    private static final String T_FOCUS_TEXT_COLOR = "T_FOCUS_TEXT_COLOR";
    private static final String T_FOCUS_TEXT_FONT_NAME = "T_FOCUS_TEXT_FONT_NAME";
    private static final String T_FOCUS_TEXT_FONT_SIZE = "T_FOCUS_TEXT_FONT_SIZE";
    private static final String T_HISTORY_BALLOON_ALPHA = "T_HISTORY_BALLOON_ALPHA";
    private static final String T_HISTORY_NAME_FONT_NAME = "T_HISTORY_NAME_FONT_NAME";
    private static final String T_HISTORY_NAME_FONT_SIZE = "T_HISTORY_NAME_FONT_SIZE";
    private static final String T_HISTORY_NAME_USES_DYNAMIC_COLOR = "T_HISTORY_NAME_USES_DYNAMIC_COLOR";
    private static final String T_HISTORY_TEXT_ALPHA = "T_HISTORY_TEXT_ALPHA";
    private static final String T_HISTORY_TEXT_COLOR = "T_HISTORY_TEXT_COLOR";
    private static final String T_HISTORY_TEXT_FONT_NAME = "T_HISTORY_TEXT_FONT_NAME";
    private static final String T_HISTORY_TEXT_FONT_SIZE = "T_HISTORY_TEXT_FONT_SIZE";
    private static final String T_NARRATOR_TEXT_COLOR = "T_NARRATOR_TEXT_COLOR";
    private static final String T_STORY_BACKGROUND_OVERLAY_ALPHA = "T_STORY_BACKGROUND_OVERLAY_ALPHA";
    private static final String T_STORY_BACKGROUND_OVERLAY_COLOR = "T_STORY_BACKGROUND_OVERLAY_COLOR";
    private static final String T_STORY_ID = "T_STORY_ID";

    /*************************************************************************
     *********************************** CTOR ********************************
     *************************************************************************/

    public PersistentStoryDetailsModel(Context context) {
        super(context, PersistentDataType.STORY_DETAILS);
    }

    /*************************************************************************
     *************************** Public Methods ******************************
     *************************************************************************/

    /* Set Method */

    public interface StoryDetailsSetCallback {
        /**
         * Called from onPostExecute, so it runs only after every key of the story has been
         * written.
         */
        void done();
    }

    /**
     * Callers should wait for done() before reading through the getters, since the writes happen
     * on a background thread and a read made earlier can see a mix of old and new keys.
     */
    public void setStoryDetails(final AMZNStoryDetailResponse.AMZNStoryDetails model,
                                final StoryDetailsSetCallback callback) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Runs off the calling thread; the model, its messages and characters lists and
                // its theme customization are all dereferenced here, so none of them may be null.
                writeString(STORY_ID, model.storyId);
                writeString(ILLUSTRATOR, model.illustrationBy);
                writeString(SUMMARY, model.summary);
                writeString(THEME_ID, model.themeId);
                writeString(AVATAR_BUBBLE_TYPE, model.avatarBubbleType);

                // Writing the count before the elements means that for 3 messages the store gets
                // M_NUM_MESSAGES = 3 and then keys suffixed 0, 1 and 2, matching the range
                // getMessages later loops over.
                writeInteger(M_NUM_MESSAGES, model.messages.size());
                for (int i = 0; i < model.messages.size(); i++) {
                    setMessageAtIndex(i, model.messages.get(i));
                }

                // Same pattern as the messages: the count first, then one set of index-suffixed
                // keys per character.
                writeInteger(C_NUM_CHARACTERS, model.characters.size());
                for (int i = 0; i < model.characters.size(); i++) {
                    setCharacterAtIndex(i, model.characters.get(i));
                }

                // Written last; the theme keys are independent of the list counts, so their
                // position only affects when done() fires.
                writeThemeCustomization(model.themeCustomizations);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the UI thread, so the callback can touch views directly.
                callback.done();
            }
        }.execute();
    }


    /* Messages */

    public int getNumMessages() {
        // Before any story has been saved, this returns whatever getInteger yields for a missing
        // key.
        return getInteger(M_NUM_MESSAGES);
    }

    /**
     * Sizes the list with the stored count and rebuilds each message in index order, so the list
     * order is the order the messages had when saved.
     */
    public List<AMZNStoryDetailResponse.Message> getMessages() {
        int numMessages = getNumMessages();
        List<AMZNStoryDetailResponse.Message> messages = new ArrayList<>(numMessages);
        for (int i = 0; i < numMessages; i++) {
            messages.add(getMessageAtIndex(i));
        }
        return messages;
    }

    /**
     * The index is not checked against getNumMessages; an index outside the saved range reads keys
     * that were never written for this story.
     */
    public AMZNStoryDetailResponse.Message getMessageAtIndex(int i) {
        AMZNStoryDetailResponse.Message m = new AMZNStoryDetailResponse.Message();
        m.bgImagePortrait = getString(M_BG_PORTRAIT + i);
        m.bgImageLandscape = getString(M_BG_LANDSCAPE + i);
        m.bgAudio = getString(M_BG_AUDIO + i);
        m.type = getString(M_TYPE + i);
        m.altText = getString(M_ALT_TEXT + i);
        m.id = getString(M_ID + i);
        m.name = getString(M_NAME + i);
        // The order field is the only message value stored as an integer; every other message
        // field goes through the string accessors.
        m.order = getInteger(M_ORDER + i);
        m.text = getString(M_TEXT + i);
        return m;
    }

    /**
     * Mirror of getMessageAtIndex: each field goes to the key built from the same prefix and index
     * that the reader uses.
     */
    private void setMessageAtIndex(int i, AMZNStoryDetailResponse.Message message) {
        writeString(M_BG_PORTRAIT + i, message.bgImagePortrait);
        writeString(M_BG_LANDSCAPE + i, message.bgImageLandscape);
        writeString(M_BG_AUDIO + i, message.bgAudio);
        writeString(M_TYPE + i, message.type);
        writeString(M_ALT_TEXT + i, message.altText);
        writeString(M_ID + i, message.id);
        writeString(M_NAME + i, message.name);
        writeInteger(M_ORDER + i, message.order);
        writeString(M_TEXT + i, message.text);
    }

    /* Characters */

    private int getNumCharacters() {
        // Private because only getCharacters needs the count; characters have no public
        // single-index reader.
        return getInteger(C_NUM_CHARACTERS);
    }

    /**
     * Rebuilds characters inline rather than through a per-index getter, reading the five
     * index-suffixed keys for each i from 0 up to the stored count.
     */
    public List<AMZNStoryDetailResponse.AMZNCharacter> getCharacters() {
        int numCharacters = getNumCharacters();
        List<AMZNStoryDetailResponse.AMZNCharacter> characters = new ArrayList<>(numCharacters);
        for (int i = 0; i < numCharacters; i++) {
            AMZNStoryDetailResponse.AMZNCharacter c = new AMZNStoryDetailResponse.AMZNCharacter();
            c.avatar = getString(C_AVATAR + i);
            c.name = getString(C_NAME + i);
            c.color = getString(C_COLOR + i);
            c.align = getString(C_ALIGN + i);
            c.id = getString(C_ID + i);
            characters.add(c);
        }
        return characters;
    }

    /**
     * Must use the same prefixes as getCharacters, or characters saved here will not be found when
     * read back.
     */
    private void setCharacterAtIndex(int i, AMZNStoryDetailResponse.AMZNCharacter character) {
        writeString(C_AVATAR + i, character.avatar);
        writeString(C_NAME + i, character.name);
        writeString(C_COLOR + i, character.color);
        writeString(C_ALIGN + i, character.align);
        writeString(C_ID + i, character.id);
    }

    /* Theme customization*/

    public AMZNStoryDetailResponse.ThemeCustomization getThemeCustomization() {
        // Every theme value, including sizes, alphas and flags, is read back as a string, so any
        // parsing is left to the code that uses the returned object.
        AMZNStoryDetailResponse.ThemeCustomization t = new AMZNStoryDetailResponse.ThemeCustomization();
        t.avatarBorderWidth = getString(T_AVATAR_BORDER_WIDTH);
        t.avatarBubbleType = getString(T_AVATAR_BUBBLE_TYPE);
        t.avatarCornerRadius = getString(T_AVATAR_CORNER_RADIUS);
        t.avatarShadowColor = getString(T_AVATAR_SHADOW_COLOR);
        t.avatarShadowOffsetX = getString(T_AVATAR_SHADOW_OFFSET_X);
        t.avatarShadowOffsetY = getString(T_AVATAR_SHADOW_OFFSET_Y);
        t.avatarShadowOpacity = getString(T_AVATAR_SHADOW_OPACITY);
        t.avatarShadowRadius = getString(T_AVATAR_SHADOW_RADIUS);
        t.balloonBottomImageName = getString(T_BALLOON_BOTTOM_IMAGE_NAME);
        t.balloonCapInsets = getString(T_BALLOON_CAP_INSETS);
        t.balloonHasAlternateImage = getString(T_BALLOON_HAS_ALTERNATE_IMAGE);
        t.balloonHasDoubleBackground = getString(T_BALLOON_HAS_DOUBLE_BACKGROUND);
        t.balloonHasOutline = getString(T_BALLOON_HAS_OUTLINE);
        t.balloonHasShadowImage = getString(T_BALLOON_HAS_SHADOW_IMAGE);
        t.balloonMiddleImageName = getString(T_BALLOON_HAS_MIDDLE_IMAGE_NAME);
        t.balloonTopImageName = getString(T_BALLOON_HAS_TOP_IMAGE_NAME);
        t.focusBalloonAlpha = getString(T_FOCUS_BALLOON_ALPHA);
        t.focusNameFontName = getString(T_FOCUS_NAME_FONT_NAME);
        t.focusNameFontSize = getString(T_FOCUS_NAME_FONT_SIZE);
        t.focusNameUsesDynamicColor = getString(T_FOCUS_NAME_USES_DYNAMIC_COLOR);
        t.focusTextAlpha = getString(T_FOCUS_TEXT_ALPHA);
        t.focusTextColor = getString(T_FOCUS_TEXT_COLOR);
        t.focusTextFontName = getString(T_FOCUS_TEXT_FONT_NAME);
        t.focusTextFontSize = getString(T_FOCUS_TEXT_FONT_SIZE);
        t.historyBalloonAlpha = getString(T_HISTORY_BALLOON_ALPHA);
        t.historyNameFontName = getString(T_HISTORY_NAME_FONT_NAME);
        t.historyNameFontSize = getString(T_HISTORY_NAME_FONT_SIZE);
        t.historyNameUsesDynamicColor = getString(T_HISTORY_NAME_USES_DYNAMIC_COLOR);
        t.historyTextAlpha = getString(T_HISTORY_TEXT_ALPHA);
        t.historyTextColor = getString(T_HISTORY_TEXT_COLOR);
        t.historyTextFontName = getString(T_HISTORY_TEXT_FONT_NAME);
        t.historyTextFontSize = getString(T_HISTORY_TEXT_FONT_SIZE);
        t.narratorTextColor = getString(T_NARRATOR_TEXT_COLOR);
        t.storyBackgroundOverlayAlpha = getString(T_STORY_BACKGROUND_OVERLAY_ALPHA);
        t.storyBackgroundOverlayColor = getString(T_STORY_BACKGROUND_OVERLAY_COLOR);
        // This theme story id is a separate key from STORY_ID, so the two can hold different
        // values if the response gave them different values.
        t.storyId = getString(T_STORY_ID);

        return t;
    }

    /**
     * Called only from setStoryDetails' background task; the field-to-key pairs here must match
     * the reads in getThemeCustomization one for one.
     */
    private void writeThemeCustomization(AMZNStoryDetailResponse.ThemeCustomization themeCustomization) {
        writeString(T_AVATAR_BORDER_WIDTH, themeCustomization.avatarBorderWidth);
        writeString(T_AVATAR_BUBBLE_TYPE, themeCustomization.avatarBubbleType);
        writeString(T_AVATAR_CORNER_RADIUS, themeCustomization.avatarCornerRadius);
        writeString(T_AVATAR_SHADOW_COLOR, themeCustomization.avatarShadowColor);
        writeString(T_AVATAR_SHADOW_OFFSET_X, themeCustomization.avatarShadowOffsetX);
        writeString(T_AVATAR_SHADOW_OFFSET_Y, themeCustomization.avatarShadowOffsetY);
        writeString(T_AVATAR_SHADOW_OPACITY, themeCustomization.avatarShadowOpacity);
        writeString(T_AVATAR_SHADOW_RADIUS, themeCustomization.avatarShadowRadius);
        writeString(T_BALLOON_BOTTOM_IMAGE_NAME, themeCustomization.balloonBottomImageName);
        writeString(T_BALLOON_CAP_INSETS, themeCustomization.balloonCapInsets);
        writeString(T_BALLOON_HAS_ALTERNATE_IMAGE, themeCustomization.balloonHasAlternateImage);
        writeString(T_BALLOON_HAS_DOUBLE_BACKGROUND, themeCustomization.balloonHasDoubleBackground);
        writeString(T_BALLOON_HAS_OUTLINE, themeCustomization.balloonHasOutline);
        writeString(T_BALLOON_HAS_SHADOW_IMAGE, themeCustomization.balloonHasShadowImage);
        writeString(T_BALLOON_HAS_MIDDLE_IMAGE_NAME, themeCustomization.balloonMiddleImageName);
        writeString(T_BALLOON_HAS_TOP_IMAGE_NAME, themeCustomization.balloonTopImageName);
        writeString(T_FOCUS_BALLOON_ALPHA, themeCustomization.focusBalloonAlpha);
        writeString(T_FOCUS_NAME_FONT_NAME, themeCustomization.focusNameFontName);
        writeString(T_FOCUS_NAME_FONT_SIZE, themeCustomization.focusNameFontSize);
        writeString(T_FOCUS_NAME_USES_DYNAMIC_COLOR, themeCustomization.focusNameUsesDynamicColor);
        writeString(T_FOCUS_TEXT_ALPHA, themeCustomization.focusTextAlpha);
        writeString(T_FOCUS_TEXT_COLOR, themeCustomization.focusTextColor);
        writeString(T_FOCUS_TEXT_FONT_NAME, themeCustomization.focusTextFontName);
        writeString(T_FOCUS_TEXT_FONT_SIZE, themeCustomization.focusTextFontSize);
        writeString(T_HISTORY_BALLOON_ALPHA, themeCustomization.historyBalloonAlpha);
        writeString(T_HISTORY_NAME_FONT_NAME, themeCustomization.historyNameFontName);
        writeString(T_HISTORY_NAME_FONT_SIZE, themeCustomization.historyNameFontSize);
        writeString(T_HISTORY_NAME_USES_DYNAMIC_COLOR, themeCustomization.historyNameUsesDynamicColor);
        writeString(T_HISTORY_TEXT_ALPHA, themeCustomization.historyTextAlpha);
        writeString(T_HISTORY_TEXT_COLOR, themeCustomization.historyTextColor);
        writeString(T_HISTORY_TEXT_FONT_NAME, themeCustomization.historyTextFontName);
        writeString(T_HISTORY_TEXT_FONT_SIZE, themeCustomization.historyTextFontSize);
        writeString(T_NARRATOR_TEXT_COLOR, themeCustomization.narratorTextColor);
        writeString(T_STORY_BACKGROUND_OVERLAY_ALPHA, themeCustomization.storyBackgroundOverlayAlpha);
        writeString(T_STORY_BACKGROUND_OVERLAY_COLOR, themeCustomization.storyBackgroundOverlayColor);
        writeString(T_STORY_ID, themeCustomization.storyId);
    }

    /* Misc */

    public String getStoryId() {
        // Reads the top-level story id written by setStoryDetails, not the one stored with the
        // theme customization.
        return getString(STORY_ID);
    }

    public String getIllustrator() {
        return getString(ILLUSTRATOR);
    }

    public String getSummary() {
        return getString(SUMMARY);
    }

    public String getThemeId() {
        return getString(THEME_ID);
    }

    public String getAvatarBubbleType() {
        return getString(AVATAR_BUBBLE_TYPE);
    }
}
