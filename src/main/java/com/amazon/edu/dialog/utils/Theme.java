/*
 * Defines the fixed set of visual themes for story message bubbles and a runtime step that
 * reconfigures a chosen theme from server-supplied customizations. Each enum constant carries its
 * bubble drawables and default fonts, plus a large set of mutable layout, colour and asset fields
 * that callers read through getters. applyCustomizations first resets every mutable field on the
 * given constant, then applies per-theme and screen-width adjustments, and finally copies any
 * matching customization values in by reflection through setFieldWithName. Because enum constants
 * are single shared instances, each call changes the theme for every holder of that constant, so
 * the most recent call decides what all readers see.
 */
package com.amazon.edu.dialog.utils;

import android.support.annotation.DrawableRes;
import android.text.TextUtils;
import android.util.Log;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryDetailResponse;
import com.amazon.edu.dialog.story.views.MessageView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each constant is a single mutable instance shared across the app, so its fields act as global
 * state. Field names double as keys matched against the customization's field names, so renaming a
 * field silently stops it from being customized.
 */
@SuppressWarnings("unused")
public enum Theme {

    /**
     * Arguments run: left, right and centre bubbles, then their read ("off") variants, then focus
     * name font, focus text font, focus name size and focus text size, then the same four for
     * history. notebook is the only constant whose off drawables differ from its normal ones.
     */
    notebook(
            R.drawable.notebook_bubble_l,
            R.drawable.notebook_bubble_r,
            R.drawable.notebook_bubble_c,
            R.drawable.notebook_bubble_l_off,
            R.drawable.notebook_bubble_r_off,
            R.drawable.notebook_bubble_c_off,
            "MarkerFelt_Thin.ttf",
            "MarkerFelt_Thin.ttf",
            10,
            20,
            "MarkerFelt_Thin.ttf",
            "MarkerFelt_Thin.ttf",
            10,
            20),

    /**
     * The off drawables repeat the normal ones, so read and unread bubbles look the same here.
     * History sizes (5 name, 10 text) are smaller than focus sizes (15 name, 18 text).
     */
    comicbook(
            R.drawable.comicbook_bubble_l,
            R.drawable.comicbook_bubble_r,
            R.drawable.comicbook_bubble_c,
            R.drawable.comicbook_bubble_l,
            R.drawable.comicbook_bubble_r,
            R.drawable.comicbook_bubble_c,
            "roboto_slab_regular.ttf",
            "roboto_slab_regular.ttf",
            15,
            18,
            "roboto_slab_regular.ttf",
            "roboto_slab_regular.ttf",
            5,
            10),

    /**
     * The name and text fonts differ here, so speaker names and message text use separate
     * typefaces in both focus and history.
     */
    oldworld(
            R.drawable.oldworld_bubble_l,
            R.drawable.oldworld_bubble_r,
            R.drawable.oldworld_bubble_c,
            R.drawable.oldworld_bubble_l,
            R.drawable.oldworld_bubble_r,
            R.drawable.oldworld_bubble_c,
            "avenir_next_medium_bold.otf",
            "kaushan_script_regular.otf",
            15,
            18,
            "avenir_next_medium_bold.otf",
            "kaushan_script_regular.otf",
            15,
            18),

    typewriter(
            R.drawable.typewriter_bubble_l,
            R.drawable.typewriter_bubble_r,
            R.drawable.typewriter_bubble_c,
            R.drawable.typewriter_bubble_l,
            R.drawable.typewriter_bubble_r,
            R.drawable.typewriter_bubble_c,
            "SpecialElite.ttf",
            "SpecialElite.ttf",
            15,
            18,
            "SpecialElite.ttf",
            "SpecialElite.ttf",
            15,
            18),

    /**
     * paper and bubble take exactly comicbook's constructor arguments; what sets them apart is the
     * block of overrides in applyCustomizations.
     */
    paper(
            R.drawable.comicbook_bubble_l,
            R.drawable.comicbook_bubble_r,
            R.drawable.comicbook_bubble_c,
            R.drawable.comicbook_bubble_l,
            R.drawable.comicbook_bubble_r,
            R.drawable.comicbook_bubble_c,
            "roboto_slab_regular.ttf",
            "roboto_slab_regular.ttf",
            15,
            18,
            "roboto_slab_regular.ttf",
            "roboto_slab_regular.ttf",
            5,
            10),

    bubble(
            R.drawable.comicbook_bubble_l,
            R.drawable.comicbook_bubble_r,
            R.drawable.comicbook_bubble_c,
            R.drawable.comicbook_bubble_l,
            R.drawable.comicbook_bubble_r,
            R.drawable.comicbook_bubble_c,
            "roboto_slab_regular.ttf",
            "roboto_slab_regular.ttf",
            15,
            18,
            "roboto_slab_regular.ttf",
            "roboto_slab_regular.ttf",
            5,
            10);

    private static final String TAG = "Theme";
    /**
     * Public width thresholds kept with the theme; the phone values (175, 350) are higher than the
     * tablet ones (130, 250).
     */
    public static final float THRESHOLD_PHONE_MEDIUM = 175;
    public static final float THRESHOLD_PHONE_LARGE = 350;
    public static final float THRESHOLD_TABLET_MEDIUM = 130;
    public static final float THRESHOLD_TABLET_LARGE = 250;
    /**
     * applyCustomizations switches to the compact layout only when screenWidth is strictly below
     * 400, so a width of exactly 400 keeps the regular values.
     */
    private static final float MAX_SMALL_WIDTH = 400;
    /**
     * This is a key into FONT_NAME_LOOKUP, not a file name; it resolves to
     * "AvenirNextLTPro-Bold.ttf" when a customization names an unknown font.
     */
    private static final String FALLBACK_FONT = "AvenirNextBold";

    /**
     * Static fields of an enum are initialized after its constants are built, so this map does not
     * exist yet while the constructor runs; the constructor never reads it, so the order is
     * harmless.
     */
    private static final Map<String, String> FONT_NAME_LOOKUP = generateFontNameLookup();

    public enum AvatarPosition {
        TOP, BOTTOM
    }

    public enum AvatarBubbleType {
        ROUNDED, SQUARE, CIRCLE
    }

    /**
     * Bubble alignment: L and R pick the left or right drawables, and C, also the fallback, picks
     * the centre ones.
     */
    public enum Align {

        L, R, C;

        /**
         * Never returns null, so the result can go straight into getBubbleResourceId. Null or
         * empty input gives C, "L" gives L, and a lowercase "l" or any unknown text makes valueOf
         * throw, which is swallowed and leaves C.
         */
        public static Align getAlign(String alignString) {
            Align align = null;
            try {
                // TextUtils.isEmpty treats null as empty, so valueOf is never handed null and only
                // the unknown-name exception is left to catch.
                align = Align.valueOf(TextUtils.isEmpty(alignString) ? Align.C.toString() : alignString);
            } catch (IllegalArgumentException ignore) {
            }

            if (align == null) {
                align = Align.C;
            }
            return align;
        }
    }

    /**
     * Kept as String constants rather than an enum, so avatarProgressType stays a plain String and
     * a customization value of any text is stored unchanged through the default branch of
     * setFieldWithName.
     */
    public interface AvatarProgressType {
        String WRAPPED = "wrapped";
        String FREE = "free";
    }

    /**
     * Mutable per-constant settings. Every value here is reset by applyCustomizations before
     * customizations run, so these initializers only hold until the first call.
     */
    float historyBalloonAlpha = 0.5f;
    float historyTextAlpha = 1.0f;
    String historyTextColor = "000000";
    String historyNameColor = "000000";
    /**
     * applyCustomizations resets this to true, not false, so after the first call a theme other
     * than bubble starts with dynamic history name colours unless a customization says otherwise.
     */
    boolean historyNameUsesDynamicColor = false;

    float focusBalloonAlpha = 1.0f;
    float focusTextAlpha = 1.0f;
    String focusTextColor = "000000";
    String focusNameColor = "000000";
    boolean focusNameUsesDynamicColor = true;

    String narratorTextColor = "666666";
    String narratorNameColor = "666666";

    boolean balloonHasOutline = false;
    boolean balloonHasAlternateImage = false;
    boolean balloonHasDoubleBackground = false;
    boolean balloonHasShadowImage = false;

    AvatarBubbleType avatarBubbleType = AvatarBubbleType.ROUNDED;

    float storyBackgroundOverlayAlpha = 0f;
    String storyBackgroundOverlayColor = "000000";

    boolean hasBalloon = true;
    AvatarPosition avatarPosition = AvatarPosition.TOP;
    String bubbleTextureUrl = "";
    String bubbleBorderColor = "000000";
    String messageBackgroundColor = "000000";
    float messageBackgroundOpacity = 0f;

    /**
     * Phone SVG overlay URLs for speaker and narrator bubbles at base, mid and large sizes; empty
     * means no overlay, which is the reset value for every theme except bubble and paper.
     */
    String svgBaseUrl = "";
    String svgMidUrl = "";
    String svgLargeUrl = "";
    String svgNarratorBaseUrl = "";
    String svgNarratorMidUrl = "";
    String svgNarratorLargeUrl = "";

    /**
     * Tablet counterparts of the phone SVG URLs, kept as separate fields so both sets can be
     * filled at once and a caller can choose by device.
     */
    String svgBaseTabletUrl = "";
    String svgMidTabletUrl = "";
    String svgLargeTabletUrl = "";
    String svgNarratorBaseTabletUrl = "";
    String svgNarratorMidTabletUrl = "";
    String svgNarratorLargeTabletUrl = "";

    boolean useMultipleSvgResolution = false;

    float additionalContentPaddingTop = 0;
    float additionalContentPaddingBottom = 0;
    float additionalContentPaddingStart = 0;
    float additionalContentPaddingEnd = 0;
    float additionalNarratorContentPaddingStart = 0;
    float additionalNarratorContentPaddingEnd = 0;

    float avatarWidth = 100;
    boolean avatarUsesFullHeight = false;

    float avatarLeadingPadding = 0;
    float bubbleLeadingPadding = 100;

    float bubbleTopPadding = 12;
    float bubbleBottomPadding = 12;

    boolean bubbleUsesDynamicColor = true;

    String backgroundUrl = "";
    String centerBackgroundUrl = "";
    boolean fullSizeBackground = false;

    float extraBubbleSpacing = 0;

    String avatarProgressType = AvatarProgressType.WRAPPED;

    /**
     * Normal and read-state bubble drawables passed to the constructor; getBubbleResourceId
     * chooses between them by alignment and read status.
     */
    @DrawableRes
    final int mLeftBubbleResourceId;
    @DrawableRes
    final int mRightBubbleResourceId;

    @DrawableRes
    int mCentreBubbleResourceId;

    @DrawableRes
    int mLeftOffBubbleResourceId;
    @DrawableRes
    int mRightOffBubbleResourceId;
    @DrawableRes
    int mCentreOffBubbleResourceId;

    /**
     * Current font settings. The names hold font asset file names, both from the constructor and
     * from customization, which maps friendly names to files through FONT_NAME_LOOKUP.
     */
    String historyTextFontName;
    float historyTextFontSize;
    String historyNameFontName;
    float historyNameFontSize;

    String focusTextFontName;
    float focusTextFontSize;
    String focusNameFontName;
    float focusNameFontSize;

    /**
     * Constructor values kept apart from the current fields so applyCustomizations can restore the
     * theme's own fonts after an earlier call replaced them with customized ones.
     */
    final String mDefaultHistoryTextFontName;
    final float mDefaultHistoryTextFontSize;
    final String mDefaultHistoryNameFontName;
    final float mDefaultHistoryNameFontSize;

    final String mDefaultFocusTextFontName;
    final float mDefaultFocusTextFontSize;
    final String mDefaultFocusNameFontName;
    final float mDefaultFocusNameFontSize;

    /**
     * Focus parameters come before history ones, unlike the field declarations, so a new constant
     * must follow this parameter order rather than the order of the fields.
     */
    Theme(
            @DrawableRes int leftBubbleResourceId,
            @DrawableRes int rightBubbleResourceId,
            @DrawableRes int centreBubbleResourceId,
            @DrawableRes int leftOffBubbleResourceId,
            @DrawableRes int rightOffBubbleResourceId,
            @DrawableRes int centreOffBubbleResourceId,
            String focusNameFontName,
            String focusTextFontName,
            float focusNameFontSize,
            float focusTextFontSize,
            String historyNameFontName,
            String historyTextFontName,
            float historyNameFontSize,
            float historyTextFontSize) {
        mLeftBubbleResourceId = leftBubbleResourceId;
        mRightBubbleResourceId = rightBubbleResourceId;
        mCentreBubbleResourceId = centreBubbleResourceId;
        this.mLeftOffBubbleResourceId = leftOffBubbleResourceId;
        this.mRightOffBubbleResourceId = rightOffBubbleResourceId;
        this.mCentreOffBubbleResourceId = centreOffBubbleResourceId;

        // Current values start equal to the defaults; only applyCustomizations or the setters move
        // them apart.
        this.historyTextFontName = historyTextFontName;
        this.historyNameFontName = historyNameFontName;
        this.focusTextFontName = focusTextFontName;
        this.focusNameFontName = focusNameFontName;

        this.historyTextFontSize = historyTextFontSize;
        this.historyNameFontSize = historyNameFontSize;
        this.focusTextFontSize = focusTextFontSize;
        this.focusNameFontSize = focusNameFontSize;

        // The same arguments are copied a second time into the final defaults, which nothing else
        // assigns, so the restore step in applyCustomizations always returns to exactly these
        // constructor values.
        mDefaultHistoryTextFontName = historyTextFontName;
        mDefaultHistoryNameFontName = historyNameFontName;
        mDefaultFocusTextFontName = focusTextFontName;
        mDefaultFocusNameFontName = focusNameFontName;

        mDefaultHistoryTextFontSize = historyTextFontSize;
        mDefaultHistoryNameFontSize = historyNameFontSize;
        mDefaultFocusTextFontSize = focusTextFontSize;
        mDefaultFocusNameFontSize = focusNameFontSize;
    }

    public float getAvatarLeadingPadding() {
        return avatarLeadingPadding;
    }

    public void setAvatarLeadingPadding(float avatarLeadingPadding) {
        this.avatarLeadingPadding = avatarLeadingPadding;
    }

    /**
     * Setters write straight into the shared constant, and any value set here is overwritten by
     * the reset at the start of the next applyCustomizations call.
     */
    public void setHistoryBalloonAlpha(float historyBalloonAlpha) {
        this.historyBalloonAlpha = historyBalloonAlpha;
    }

    public void setHistoryTextAlpha(float historyTextAlpha) {
        this.historyTextAlpha = historyTextAlpha;
    }

    public void setHistoryTextColor(String historyTextColor) {
        this.historyTextColor = historyTextColor;
    }

    public void setHistoryNameColor(String historyNameColor) {
        this.historyNameColor = historyNameColor;
    }

    public void setHistoryTextFontName(String historyTextFontName) {
        this.historyTextFontName = historyTextFontName;
    }

    public void setHistoryTextFontSize(float historyTextFontSize) {
        this.historyTextFontSize = historyTextFontSize;
    }

    public void setHistoryNameFontName(String historyNameFontName) {
        this.historyNameFontName = historyNameFontName;
    }

    public void setHistoryNameFontSize(float historyNameFontSize) {
        this.historyNameFontSize = historyNameFontSize;
    }

    public void setHistoryNameUsesDynamicColor(boolean historyNameUsesDynamicColor) {
        this.historyNameUsesDynamicColor = historyNameUsesDynamicColor;
    }

    public void setFocusBalloonAlpha(float focusBalloonAlpha) {
        this.focusBalloonAlpha = focusBalloonAlpha;
    }

    public void setFocusTextAlpha(float focusTextAlpha) {
        this.focusTextAlpha = focusTextAlpha;
    }

    public void setFocusTextColor(String focusTextColor) {
        this.focusTextColor = focusTextColor;
    }

    public void setFocusNameColor(String focusNameColor) {
        this.focusNameColor = focusNameColor;
    }

    public void setFocusTextFontName(String focusTextFontName) {
        this.focusTextFontName = focusTextFontName;
    }

    public void setFocusTextFontSize(float focusTextFontSize) {
        this.focusTextFontSize = focusTextFontSize;
    }

    public void setFocusNameFontName(String focusNameFontName) {
        this.focusNameFontName = focusNameFontName;
    }

    public void setFocusNameFontSize(float focusNameFontSize) {
        this.focusNameFontSize = focusNameFontSize;
    }

    public void setFocusNameUsesDynamicColor(boolean focusNameUsesDynamicColor) {
        this.focusNameUsesDynamicColor = focusNameUsesDynamicColor;
    }

    public void setNarratorTextColor(String narratorTextColor) {
        this.narratorTextColor = narratorTextColor;
    }

    public void setNarratorNameColor(String narratorNameColor) {
        this.narratorNameColor = narratorNameColor;
    }

    public void setBalloonHasOutline(boolean balloonHasOutline) {
        this.balloonHasOutline = balloonHasOutline;
    }

    public void setBalloonHasAlternateImage(boolean balloonHasAlternateImage) {
        this.balloonHasAlternateImage = balloonHasAlternateImage;
    }

    public void setBalloonHasDoubleBackground(boolean balloonHasDoubleBackground) {
        this.balloonHasDoubleBackground = balloonHasDoubleBackground;
    }

    public void setBalloonHasShadowImage(boolean balloonHasShadowImage) {
        this.balloonHasShadowImage = balloonHasShadowImage;
    }

    public void setAvatarBubbleType(AvatarBubbleType avatarBubbleType) {
        this.avatarBubbleType = avatarBubbleType;
    }

    public void setStoryBackgroundOverlayAlpha(float storyBackgroundOverlayAlpha) {
        this.storyBackgroundOverlayAlpha = storyBackgroundOverlayAlpha;
    }

    public void setStoryBackgroundOverlayColor(String storyBackgroundOverlayColor) {
        this.storyBackgroundOverlayColor = storyBackgroundOverlayColor;
    }

    public boolean isHasBalloon() {
        return hasBalloon;
    }

    public void setHasBalloon(boolean hasBalloon) {
        this.hasBalloon = hasBalloon;
    }

    public AvatarPosition getAvatarPosition() {
        return avatarPosition;
    }

    public void setAvatarPosition(AvatarPosition avatarPosition) {
        this.avatarPosition = avatarPosition;
    }

    public String getBubbleTextureUrl() {
        return bubbleTextureUrl;
    }

    public void setBubbleTextureUrl(String bubbleTextureUrl) {
        this.bubbleTextureUrl = bubbleTextureUrl;
    }

    public String getBubbleBorderColor() {
        return bubbleBorderColor;
    }

    public void setBubbleBorderColor(String bubbleBorderColor) {
        this.bubbleBorderColor = bubbleBorderColor;
    }

    public String getMessageBackgroundColor() {
        return messageBackgroundColor;
    }

    public void setMessageBackgroundColor(String messageBackgroundColor) {
        this.messageBackgroundColor = messageBackgroundColor;
    }

    public float getMessageBackgroundOpacity() {
        return messageBackgroundOpacity;
    }

    public void setMessageBackgroundOpacity(float messageBackgroundOpacity) {
        this.messageBackgroundOpacity = messageBackgroundOpacity;
    }

    public String getSvgBaseUrl() {
        return svgBaseUrl;
    }

    public void setSvgBaseUrl(String svgBaseUrl) {
        this.svgBaseUrl = svgBaseUrl;
    }

    public String getSvgMidUrl() {
        return svgMidUrl;
    }

    public void setSvgMidUrl(String svgMidUrl) {
        this.svgMidUrl = svgMidUrl;
    }

    public String getSvgLargeUrl() {
        return svgLargeUrl;
    }

    public void setSvgLargeUrl(String svgLargeUrl) {
        this.svgLargeUrl = svgLargeUrl;
    }

    public String getSvgNarratorBaseUrl() {
        return svgNarratorBaseUrl;
    }

    public void setSvgNarratorBaseUrl(String svgNarratorBaseUrl) {
        this.svgNarratorBaseUrl = svgNarratorBaseUrl;
    }

    public String getSvgNarratorMidUrl() {
        return svgNarratorMidUrl;
    }

    public void setSvgNarratorMidUrl(String svgNarratorMidUrl) {
        this.svgNarratorMidUrl = svgNarratorMidUrl;
    }

    public String getSvgNarratorLargeUrl() {
        return svgNarratorLargeUrl;
    }

    public void setSvgNarratorLargeUrl(String svgNarratorLargeUrl) {
        this.svgNarratorLargeUrl = svgNarratorLargeUrl;
    }

    public String getSvgBaseTabletUrl() {
        return svgBaseTabletUrl;
    }

    public void setSvgBaseTabletUrl(String svgBaseTabletUrl) {
        this.svgBaseTabletUrl = svgBaseTabletUrl;
    }

    public String getSvgMidTabletUrl() {
        return svgMidTabletUrl;
    }

    public void setSvgMidTabletUrl(String svgMidTabletUrl) {
        this.svgMidTabletUrl = svgMidTabletUrl;
    }

    public String getSvgLargeTabletUrl() {
        return svgLargeTabletUrl;
    }

    public void setSvgLargeTabletUrl(String svgLargeTabletUrl) {
        this.svgLargeTabletUrl = svgLargeTabletUrl;
    }

    public String getSvgNarratorBaseTabletUrl() {
        return svgNarratorBaseTabletUrl;
    }

    public void setSvgNarratorBaseTabletUrl(String svgNarratorBaseTabletUrl) {
        this.svgNarratorBaseTabletUrl = svgNarratorBaseTabletUrl;
    }

    public String getSvgNarratorMidTabletUrl() {
        return svgNarratorMidTabletUrl;
    }

    public void setSvgNarratorMidTabletUrl(String svgNarratorMidTabletUrl) {
        this.svgNarratorMidTabletUrl = svgNarratorMidTabletUrl;
    }

    public String getSvgNarratorLargeTabletUrl() {
        return svgNarratorLargeTabletUrl;
    }

    public void setSvgNarratorLargeTabletUrl(String svgNarratorLargeTabletUrl) {
        this.svgNarratorLargeTabletUrl = svgNarratorLargeTabletUrl;
    }

    public boolean isUseMultipleSvgResolution() {
        return useMultipleSvgResolution;
    }

    public void setUseMultipleSvgResolution(boolean useMultipleSvgResolution) {
        this.useMultipleSvgResolution = useMultipleSvgResolution;
    }

    public float getAdditionalContentPaddingTop() {
        return additionalContentPaddingTop;
    }

    public void setAdditionalContentPaddingTop(float additionalContentPaddingTop) {
        this.additionalContentPaddingTop = additionalContentPaddingTop;
    }

    public float getAdditionalContentPaddingBottom() {
        return additionalContentPaddingBottom;
    }

    public void setAdditionalContentPaddingBottom(float additionalContentPaddingBottom) {
        this.additionalContentPaddingBottom = additionalContentPaddingBottom;
    }

    public float getAdditionalContentPaddingStart() {
        return additionalContentPaddingStart;
    }

    public void setAdditionalContentPaddingStart(float additionalContentPaddingStart) {
        this.additionalContentPaddingStart = additionalContentPaddingStart;
    }

    public float getAdditionalContentPaddingEnd() {
        return additionalContentPaddingEnd;
    }

    public void setAdditionalContentPaddingEnd(float additionalContentPaddingEnd) {
        this.additionalContentPaddingEnd = additionalContentPaddingEnd;
    }

    public float getAdditionalNarratorContentPaddingStart() {
        return additionalNarratorContentPaddingStart;
    }

    public void setAdditionalNarratorContentPaddingStart(float additionalNarratorContentPaddingStart) {
        this.additionalNarratorContentPaddingStart = additionalNarratorContentPaddingStart;
    }

    public float getAdditionalNarratorContentPaddingEnd() {
        return additionalNarratorContentPaddingEnd;
    }

    public void setAdditionalNarratorContentPaddingEnd(float additionalNarratorContentPaddingEnd) {
        this.additionalNarratorContentPaddingEnd = additionalNarratorContentPaddingEnd;
    }

    public float getAvatarWidth() {
        return avatarWidth;
    }

    public void setAvatarWidth(float avatarWidth) {
        this.avatarWidth = avatarWidth;
    }

    public boolean isAvatarUsesFullHeight() {
        return avatarUsesFullHeight;
    }

    public void setAvatarUsesFullHeight(boolean avatarUsesFullHeight) {
        this.avatarUsesFullHeight = avatarUsesFullHeight;
    }

    public float getBubbleLeadingPadding() {
        return bubbleLeadingPadding;
    }

    public void setBubbleLeadingPadding(float bubbleLeadingPadding) {
        this.bubbleLeadingPadding = bubbleLeadingPadding;
    }

    public float getBubbleTopPadding() {
        return bubbleTopPadding;
    }

    public void setBubbleTopPadding(float bubbleTopPadding) {
        this.bubbleTopPadding = bubbleTopPadding;
    }

    public float getBubbleBottomPadding() {
        return bubbleBottomPadding;
    }

    public void setBubbleBottomPadding(float bubbleBottomPadding) {
        this.bubbleBottomPadding = bubbleBottomPadding;
    }

    public boolean isBubbleUsesDynamicColor() {
        return bubbleUsesDynamicColor;
    }

    public void setBubbleUsesDynamicColor(boolean bubbleUsesDynamicColor) {
        this.bubbleUsesDynamicColor = bubbleUsesDynamicColor;
    }

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public void setBackgroundUrl(String backgroundUrl) {
        this.backgroundUrl = backgroundUrl;
    }

    public String getCenterBackgroundUrl() {
        return centerBackgroundUrl;
    }

    public void setCenterBackgroundUrl(String centerBackgroundUrl) {
        this.centerBackgroundUrl = centerBackgroundUrl;
    }

    public boolean isFullSizeBackground() {
        return fullSizeBackground;
    }

    public void setFullSizeBackground(boolean fullSizeBackground) {
        this.fullSizeBackground = fullSizeBackground;
    }

    public float getExtraBubbleSpacing() {
        return extraBubbleSpacing;
    }

    public void setExtraBubbleSpacing(float extraBubbleSpacing) {
        this.extraBubbleSpacing = extraBubbleSpacing;
    }

    public String getAvatarProgressType() {
        return avatarProgressType;
    }

    public void setAvatarProgressType(String avatarProgressType) {
        this.avatarProgressType = avatarProgressType;
    }

    /**
     * Drawable getters used by getBubbleResourceId; the returned ids are resource references for
     * an image loader, not images.
     */
    @DrawableRes
    public int getLeftBubbleResourceId() {
        return mLeftBubbleResourceId;
    }

    @DrawableRes
    public int getRightBubbleResourceId() {
        return mRightBubbleResourceId;
    }

    @DrawableRes
    public int getCentreBubbleResourceId() {
        return mCentreBubbleResourceId;
    }

    @DrawableRes
    public int getLeftOffBubbleResourceId() {
        return mLeftOffBubbleResourceId;
    }

    @DrawableRes
    public int getRightOffBubbleResourceId() {
        return mRightOffBubbleResourceId;
    }

    @DrawableRes
    public int getCentreOffBubbleResourceId() {
        return mCentreOffBubbleResourceId;
    }

    public float getHistoryBalloonAlpha() {
        return historyBalloonAlpha;
    }

    public float getHistoryTextAlpha() {
        return historyTextAlpha;
    }

    public String getHistoryTextColor() {
        return historyTextColor;
    }

    public String getHistoryNameColor() {
        return historyNameColor;
    }

    public String getHistoryTextFontName() {
        return historyTextFontName;
    }

    public float getHistoryTextFontSize() {
        return historyTextFontSize;
    }

    public String getHistoryNameFontName() {
        return historyNameFontName;
    }

    public float getHistoryNameFontSize() {
        return historyNameFontSize;
    }

    public boolean isHistoryNameUsesDynamicColor() {
        return historyNameUsesDynamicColor;
    }

    public float getFocusBalloonAlpha() {
        return focusBalloonAlpha;
    }

    public float getFocusTextAlpha() {
        return focusTextAlpha;
    }

    public String getFocusTextColor() {
        return focusTextColor;
    }

    public String getFocusNameColor() {
        return focusNameColor;
    }

    public String getFocusTextFontName() {
        return focusTextFontName;
    }

    public float getFocusTextFontSize() {
        return focusTextFontSize;
    }

    public String getFocusNameFontName() {
        return focusNameFontName;
    }

    public float getFocusNameFontSize() {
        return focusNameFontSize;
    }

    public boolean isFocusNameUsesDynamicColor() {
        return focusNameUsesDynamicColor;
    }

    public String getNarratorTextColor() {
        return narratorTextColor;
    }

    public String getNarratorNameColor() {
        return narratorNameColor;
    }

    public boolean isBalloonHasOutline() {
        return balloonHasOutline;
    }

    public boolean isBalloonHasAlternateImage() {
        return balloonHasAlternateImage;
    }

    public boolean isBalloonHasDoubleBackground() {
        return balloonHasDoubleBackground;
    }

    public boolean isBalloonHasShadowImage() {
        return balloonHasShadowImage;
    }

    public AvatarBubbleType getAvatarBubbleType() {
        return avatarBubbleType;
    }

    public float getStoryBackgroundOverlayAlpha() {
        return storyBackgroundOverlayAlpha;
    }

    public String getStoryBackgroundOverlayColor() {
        return storyBackgroundOverlayColor;
    }

    /**
     * Returns the off drawable only for ReadStatus.read, and the normal drawable for every other
     * status. Example: align R with status read gives mRightOffBubbleResourceId, which for
     * comicbook is the same id as the normal right bubble. align must not be null, since switching
     * on a null enum throws; getAlign never returns null.
     */
    public int getBubbleResourceId(Align align, MessageView.ReadStatus readStatus) {
        int bubbleResourceId;

        switch (align) {
            case L:
                bubbleResourceId = readStatus == MessageView.ReadStatus.read ? getLeftOffBubbleResourceId() : getLeftBubbleResourceId();
                break;
            case R:
                bubbleResourceId = readStatus == MessageView.ReadStatus.read ? getRightOffBubbleResourceId() : getRightBubbleResourceId();
                break;
            // C and any alignment not handled above land here and use the centre drawables.
            default:
                bubbleResourceId = readStatus == MessageView.ReadStatus.read ? getCentreOffBubbleResourceId() : getCentreBubbleResourceId();
                break;
        }

        return bubbleResourceId;
    }

    /**
     * Mutates and returns the same shared constant that was passed in, in three stages: reset all
     * mutable fields, apply theme-specific layout tuned by screenWidth, then overlay customization
     * values by reflection. Stage order matters, since customizations must come last to win over
     * theme tweaks, and the reset must come first so values from a previous story do not leak into
     * this one.
     */
    public static Theme applyCustomizations(Theme theme, AMZNStoryDetailResponse.ThemeCustomization customizations, boolean isTablet, float screenWidth) {
        // Tablets get 10 added to every customized font size; defaults restored from the
        // constructor get no adjustment. Example: a customized size of "16" becomes 26 on a tablet
        // and 16 on a phone.
        float fontSizeAdjust = isTablet ? 10 : 0;

        // Set defaults before applying customizations
        theme.historyBalloonAlpha = 0.5f;
        // Without this reset, a field changed for one story would persist on the shared constant
        // and apply to the next story that uses the same theme.
        theme.historyTextAlpha = 1.0f;
        theme.historyTextColor = "000000";
        theme.historyNameColor = "000000";
        theme.historyNameUsesDynamicColor = true;
        // Fonts are restored from the constructor's defaults rather than literals, because each
        // theme has its own default fonts.
        theme.historyTextFontName = theme.mDefaultHistoryTextFontName;
        theme.historyTextFontSize = theme.mDefaultHistoryTextFontSize;
        theme.historyNameFontName = theme.mDefaultHistoryNameFontName;
        theme.historyNameFontSize = theme.mDefaultHistoryNameFontSize;

        theme.focusBalloonAlpha = 1.0f;
        theme.focusTextAlpha = 1.0f;
        theme.focusTextColor = "000000";
        theme.focusNameColor = "000000";
        theme.focusNameUsesDynamicColor = true;
        theme.focusTextFontName = theme.mDefaultFocusTextFontName;
        theme.focusTextFontSize = theme.mDefaultFocusTextFontSize;
        theme.focusNameFontName = theme.mDefaultFocusNameFontName;
        theme.focusNameFontSize = theme.mDefaultFocusNameFontSize;

        theme.narratorTextColor = "666666";
        theme.narratorNameColor = "666666";

        theme.balloonHasOutline = false;
        theme.balloonHasAlternateImage = false;
        theme.balloonHasDoubleBackground = false;
        theme.balloonHasShadowImage = false;

        theme.avatarBubbleType = AvatarBubbleType.ROUNDED;

        theme.storyBackgroundOverlayAlpha = 0;
        theme.storyBackgroundOverlayColor = "000000";

        theme.hasBalloon = true;
        theme.avatarPosition = AvatarPosition.TOP; // can specify top or bottom
        theme.bubbleTextureUrl = "";
        theme.bubbleBorderColor = "000000";
        theme.messageBackgroundColor = "000000";
        theme.messageBackgroundOpacity = 0;

        theme.svgBaseUrl = "";
        theme.svgMidUrl = "";
        theme.svgLargeUrl = "";
        theme.svgNarratorBaseUrl = "";
        theme.svgNarratorMidUrl = "";
        theme.svgNarratorLargeUrl = "";

        theme.svgBaseTabletUrl = "";
        theme.svgMidTabletUrl = "";
        theme.svgLargeTabletUrl = "";
        theme.svgNarratorBaseTabletUrl = "";
        theme.svgNarratorMidTabletUrl = "";
        theme.svgNarratorLargeTabletUrl = "";

        theme.useMultipleSvgResolution = false;

        theme.additionalContentPaddingTop = 0;
        theme.additionalContentPaddingBottom = 0;
        theme.additionalContentPaddingStart = 0;
        theme.additionalContentPaddingEnd = 0;
        theme.additionalNarratorContentPaddingStart = 0;
        theme.additionalNarratorContentPaddingEnd = 0;

        theme.avatarWidth = 100;
        theme.avatarUsesFullHeight = false;

        theme.avatarLeadingPadding = 0;
        theme.bubbleLeadingPadding = 100;

        theme.bubbleTopPadding = 12;
        theme.bubbleBottomPadding = 12;

        theme.bubbleUsesDynamicColor = true;

        theme.backgroundUrl = "";
        theme.centerBackgroundUrl = "";
        theme.fullSizeBackground = false;

        theme.extraBubbleSpacing = 0;

        theme.avatarProgressType = AvatarProgressType.WRAPPED;

        // Adjust default settings
        if (theme == Theme.comicbook) {
            // comicbook shifts the bubble right of a 90-wide avatar: 10 leading avatar padding
            // plus 90 width gives 100, and the bubble starts at 104, leaving a 4 gap.
            theme.avatarWidth = 90;
            theme.avatarLeadingPadding = 10;
            theme.bubbleLeadingPadding = 104;
            theme.extraBubbleSpacing = 10;

            theme.additionalContentPaddingTop = 4;
            theme.additionalContentPaddingStart = 8;
            theme.additionalContentPaddingEnd = 8;

            // Compact layout for narrow screens: avatar 50 plus padding 6 gives 56, and the bubble
            // starts at 60, keeping the same 4 gap with zero extra spacing.
            if (screenWidth < MAX_SMALL_WIDTH) {
                theme.avatarWidth = 50;
                theme.avatarLeadingPadding = 6;
                theme.bubbleLeadingPadding = 60;
                theme.extraBubbleSpacing = 0;

                theme.additionalContentPaddingTop = 0;
                theme.additionalContentPaddingStart = 2;
                theme.additionalContentPaddingEnd = 2;
            }
        } else if (theme == Theme.typewriter) {
            // Same as comicbook except the bubble starts at exactly 100, touching the edge of the
            // 10 plus 90 avatar area.
            theme.avatarWidth = 90;
            theme.avatarLeadingPadding = 10;
            theme.bubbleLeadingPadding = 100;
            theme.extraBubbleSpacing = 10;

            theme.additionalContentPaddingTop = 4;
            theme.additionalContentPaddingStart = 8;
            theme.additionalContentPaddingEnd = 8;

            // In the compact layout, 10 plus 50 gives 60, matching the bubble start of 60 with no
            // gap.
            if (screenWidth < MAX_SMALL_WIDTH) {
                theme.avatarWidth = 50;
                theme.avatarLeadingPadding = 10;
                theme.bubbleLeadingPadding = 60;
                theme.extraBubbleSpacing = 0;

                theme.additionalContentPaddingTop = 2;
                theme.additionalContentPaddingStart = 4;
                theme.additionalContentPaddingEnd = 4;
            }
        } else if (theme == Theme.bubble) {
            theme.hasBalloon = false; // overlays only, no balloon
            // bubble is the only theme that fills every SVG URL, with base, mid and large for
            // phone and for tablet, speaker and narrator, so callers can pick a size tier when
            // useMultipleSvgResolution is true.
            theme.useMultipleSvgResolution = true;

            theme.svgBaseUrl = "https://assets.example/themeImages/1518827772962.svg";
            theme.svgMidUrl = "https://assets.example/themeImages/1519690343160.svg";
            theme.svgLargeUrl = "https://assets.example/themeImages/1518458624780.svg";
            theme.svgNarratorBaseUrl = "https://assets.example/themeImages/1520984679789.svg";
            theme.svgNarratorMidUrl = "https://assets.example/themeImages/1520985355110.svg";
            theme.svgNarratorLargeUrl = "https://assets.example/themeImages/1520984795938.svg";

            theme.svgBaseTabletUrl = "https://assets.example/themeImages/1519759035218.svg";
            theme.svgMidTabletUrl = "https://assets.example/themeImages/1519759273061.svg";
            theme.svgLargeTabletUrl = "https://assets.example/themeImages/1519755690184.svg";
            theme.svgNarratorBaseTabletUrl = "https://assets.example/themeImages/1520984819912.svg";
            theme.svgNarratorMidTabletUrl = "https://assets.example/themeImages/1520984845382.svg";
            theme.svgNarratorLargeTabletUrl = "https://assets.example/themeImages/1520984832642.svg";

            // Speaker content is inset far more on the start side (28) than narrator content (6),
            // to clear the shape of the overlay.
            theme.additionalContentPaddingStart = 28;
            theme.additionalContentPaddingEnd = 6;
            theme.additionalContentPaddingTop = 8;
            theme.additionalContentPaddingBottom = 0;
            theme.additionalNarratorContentPaddingStart = 6;
            theme.additionalNarratorContentPaddingEnd = 4;

            // The avatar sits at the bottom using full height; 10 plus 94 gives 104, matching the
            // bubble start of 104.
            theme.avatarPosition = AvatarPosition.BOTTOM;
            theme.avatarWidth = 94;
            theme.avatarLeadingPadding = 10;
            theme.bubbleLeadingPadding = 104;
            theme.extraBubbleSpacing = 10;
            theme.avatarUsesFullHeight = true;

            // Dynamic name colours are switched off so the fixed grey name colours below take
            // effect.
            theme.focusNameUsesDynamicColor = false;
            theme.historyNameUsesDynamicColor = false;
            theme.focusNameColor = "515151";
            theme.historyNameColor = "515151";
            theme.historyTextColor = "3f3f3f";

            // Compact variant: 8 plus 64 gives 72, again matching the bubble start of 72, with
            // insets roughly halved.
            if (screenWidth < MAX_SMALL_WIDTH) {
                theme.avatarWidth = 64;
                theme.avatarLeadingPadding = 8;
                theme.bubbleLeadingPadding = 72;
                theme.extraBubbleSpacing = 4;

                theme.additionalContentPaddingTop = 6;
                theme.additionalContentPaddingStart = 18;
                theme.additionalContentPaddingEnd = 3;
                theme.additionalNarratorContentPaddingStart = 3;
                theme.additionalNarratorContentPaddingEnd = 2;
            }
        } else if (theme == Theme.paper) {
            theme.hasBalloon = false; // overlays only, no balloon
            // Only the base SVG URLs are filled for paper; the mid and large fields keep the empty
            // values from the reset, in line with single-resolution mode.
            theme.useMultipleSvgResolution = false;

            theme.additionalContentPaddingStart = 80;
            theme.additionalContentPaddingEnd = 11;
            theme.additionalContentPaddingTop = 12;
            theme.additionalContentPaddingBottom = 2;
            theme.additionalNarratorContentPaddingStart = 50;
            theme.additionalNarratorContentPaddingEnd = 50;

            theme.avatarPosition = AvatarPosition.BOTTOM;
            theme.avatarUsesFullHeight = true;
            theme.avatarWidth = 100;
            theme.bubbleTextureUrl = "https://assets.example/themeImages/1519339621997.jpg";
            theme.svgBaseUrl = "https://assets.example/themeImages/1520369597737.svg";
            theme.svgNarratorBaseUrl = "https://assets.example/themeImages/1520369573890.svg";
            theme.svgBaseTabletUrl = "https://assets.example/themeImages/1520369806923.svg";
            theme.svgNarratorBaseTabletUrl = "https://assets.example/themeImages/1520369791819.svg";
            theme.extraBubbleSpacing = 35;
            // The bubble starts at 0 even though the avatar is 100 wide; paper leaves the space
            // for it through the 80 start content padding.
            theme.bubbleLeadingPadding = 0;
            theme.bubbleTopPadding = 7;
            theme.bubbleBottomPadding = 7;
            theme.bubbleUsesDynamicColor = true;
            // Opacity 1 makes the solid c8c8c8 message background fully visible, whereas every
            // other theme resets it to 0.
            theme.messageBackgroundOpacity = 1;
            theme.messageBackgroundColor = "c8c8c8";
        }

        // Examine global theme properties via reflection
        List<String> themeFields = Theme.getAllFieldNames();
        List<String> customizationFields = AMZNStoryDetailResponse.ThemeCustomization.getAllFieldNames();

        // Each matching name gets one lookup and one reflective write; a field that appears in
        // both lists but holds no value is skipped inside setFieldWithName, so its reset or
        // theme-specific value stays.
        for (String f : themeFields) {
            if (!customizationFields.contains(f)) {
                continue;
            }

            String value = AMZNStoryDetailResponse.ThemeCustomization.getValueForField(customizations, f);
            setFieldWithName(theme, f, value, fontSizeAdjust);
        }

        return theme;
    }

    /**
     * Parses the string value according to the target field's type and writes it by reflection.
     * Any parse or reflection failure is logged at info level and leaves that field as it was, so
     * one bad value never aborts the rest of the loop in applyCustomizations.
     */
    private static void setFieldWithName(Theme theme, String fieldName, String fieldValue, float fontSizeAdjust) {
        try {
            // Null or empty means "not customized", and keeps the value set by the reset and
            // per-theme stages.
            if (fieldValue == null || fieldValue.isEmpty()) {
                return;
            }

            String storedValue;
            switch (fieldName) {
                case "historyTextFontName":
                case "historyNameFontName":
                case "focusTextFontName":
                case "focusNameFontName":
                    // The four font fields always end up holding file names: a known name maps to
                    // its file, and anything else maps to FALLBACK_FONT's file,
                    // "AvenirNextLTPro-Bold.ttf", rather than being left unchanged.
                    if (FONT_NAME_LOOKUP.containsKey(fieldValue)) {
                        storedValue = FONT_NAME_LOOKUP.get(fieldValue);
                    } else {
                        storedValue = FONT_NAME_LOOKUP.get(FALLBACK_FONT);
                    }

                    theme.getClass().getDeclaredField(fieldName).set(theme, storedValue);
                    break;
                case "historyTextFontSize":
                case "historyNameFontSize":
                case "focusTextFontSize":
                case "focusNameFontSize":
                    // Example: "12" on a tablet stores 22.0f; "abc" makes parseFloat throw
                    // NumberFormatException, which is an IllegalArgumentException, so it is caught
                    // and the size is left alone.
                    theme.getClass().getDeclaredField(fieldName).set(theme, Float.parseFloat(fieldValue) + fontSizeAdjust);
                    break;
                case "storyBackgroundOverlayAlpha":
                case "historyBalloonAlpha":
                case "historyTextAlpha":
                case "focusBalloonAlpha":
                case "focusTextAlpha":
                case "messageBackgroundOpacity":
                case "additionalContentPaddingTop":
                case "additionalContentPaddingBottom":
                case "additionalContentPaddingStart":
                case "additionalContentPaddingEnd":
                case "additionalNarratorContentPaddingStart":
                case "additionalNarratorContentPaddingEnd":
                case "avatarWidth":
                case "avatarLeadingPadding":
                case "bubbleLeadingPadding":
                case "bubbleTopPadding":
                case "bubbleBottomPadding":
                case "extraBubbleSpacing":
                    // Stored as parsed, with no tablet adjustment and no range check, so an alpha
                    // of "2" is kept as 2.0f.
                    theme.getClass().getDeclaredField(fieldName).set(theme, Float.parseFloat(fieldValue));
                    break;
                case "balloonHasOutline":
                case "balloonHasAlternateImage":
                case "balloonHasDoubleBackground":
                case "balloonHasShadowImage":
                case "hasBalloon":
                case "useMultipleSvgResolution":
                case "avatarUsesFullHeight":
                case "bubbleUsesDynamicColor":
                case "fullSizeBackground":
                case "historyNameUsesDynamicColor":
                case "focusNameUsesDynamicColor":
                    // parseBoolean is true only for "true" in any letter case; "yes", "1" or any
                    // other text becomes false rather than keeping the old value.
                    theme.getClass().getDeclaredField(fieldName).set(theme, Boolean.parseBoolean(fieldValue));
                    break;
                case "avatarPosition":
                    // Only the exact string "T" gives TOP; "t", "TOP" or anything else gives
                    // BOTTOM.
                    theme.getClass().getDeclaredField(fieldName).set(theme, fieldValue.equals("T") ? AvatarPosition.TOP : AvatarPosition.BOTTOM);
                    break;
                case "avatarBubbleType":
                    // Upper-casing lets "circle" match CIRCLE; an unknown name throws
                    // IllegalArgumentException, which is caught, leaving ROUNDED from the reset.
                    theme.getClass().getDeclaredField(fieldName).set(theme, AvatarBubbleType.valueOf(fieldValue.toUpperCase()));
                    break;
                default:
                    // Colours, URLs and avatarProgressType are stored as the raw string. A name
                    // routed here whose field is not a String makes set throw
                    // IllegalArgumentException, which the catch below logs.
                    theme.getClass().getDeclaredField(fieldName).set(theme, fieldValue);
                    break;
            }
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
            // Only the field name is logged, not the value or the cause.
            Log.i(TAG, "Error setting field " + fieldName);
        }
    }

    /**
     * Lists every field declared directly on Theme, static and instance alike, in the order
     * reflection reports them, which the language does not fix; the caller only tests membership,
     * so order does not matter.
     */
    private static List<String> getAllFieldNames() {
        List<String> fieldNames = new ArrayList<>();
        for (Field f : Theme.class.getDeclaredFields()) {
            fieldNames.add(f.getName());
        }
        return fieldNames;
    }

    /**
     * Unlike setFieldWithName, an unknown name here yields null rather than the fallback font's
     * file, so callers must handle null.
     */
    public static String fontNameToFileName(String name) {
        if(FONT_NAME_LOOKUP.containsKey(name)) {
            return FONT_NAME_LOOKUP.get(name);
        }

        return null;
    }

    /**
     * Keys are the font names a customization may send, and values are the asset files they map
     * to. Keys must be unique, since a repeated put would silently replace the earlier file.
     */
    private static final Map<String, String> generateFontNameLookup() {
        Map<String, String> lookup = new HashMap<>();

        lookup.put("BlueCentury-Regular", "BLUECENTURY.otf");

        lookup.put("CCCheeseAndCrackers", "CCCheeseAndCrackersRegular.otf");
        lookup.put("CCCheeseAndCrackers-Italic", "CCCheeseAndCrackersItalic.otf");
        lookup.put("CCCheeseAndCrackers-BoldItalic", "CCCheeseAndCrackersBoldItal.otf");

        lookup.put("CCHeroSandwichMeat", "CCHeroSandwichMeat.otf");

        lookup.put("Oculus-CGauge", "OCULUSCgauge.otf");

        lookup.put("CCUrbanBarbarianDwarf", "CCUrbanBarbarianDwarf.otf");

        // This entry must stay, because FALLBACK_FONT resolves through it; removing it would make
        // every unknown customized font store null.
        lookup.put("AvenirNextBold", "AvenirNextLTPro-Bold.ttf");

        lookup.put("CCDaveGibbonsLower", "CCDaveGibbonsLowerRegular.otf");
        lookup.put("CCDaveGibbonsLower-Italic", "CCDaveGibbonsLowerItalic.otf");
        lookup.put("CCDaveGibbonsLower-BoldItalic", "CCDaveGibbonsLowerBoldIta.otf");

        lookup.put("VAGRundschriftD", "VAGRUNDSCHRIFTRegular.otf");
        lookup.put("VAGRundschriftD-Lig", "VAGRUNDSCHRIFTLight.otf");

        lookup.put("ConcertOne-Regular", "ConcertOne-Regular.ttf");
        lookup.put("Fresca-Regular", "Fresca-Regular.ttf");
        lookup.put("Viga-Regular", "Viga-Regular.ttf");
        lookup.put("Quicksand-Regular", "Quicksand-Regular.ttf");
        lookup.put("BubblegumSans-Regular", "BubblegumSans-Regular.ttf");

        lookup.put("OpenDyslexic-Bold", "OpenDyslexic-Bold.otf");
        lookup.put("OpenDyslexic-BoldItalic", "OpenDyslexic-BoldItalic.otf");
        lookup.put("OpenDyslexic-Italic", "OpenDyslexic-Italic.otf");
        lookup.put("OpenDyslexic-Regular", "OpenDyslexic-Regular.otf");

        return lookup;
    }
}
