/*
 * Predicts, before rendering, the pixel height a story message bubble will take. Each public
 * estimate finds the speaker's alignment from the current story's characters. It then measures the
 * message text with StaticLayout at the width the bubble will have, and the speaker name too
 * unless the message is centered. Fixed paddings and margins from resources and the current Theme
 * are added last. Font size and typeface depend on whether the message is already read, and the
 * profile's font override can replace any typeface.
 */
package com.amazon.edu.dialog.story;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import com.amazon.edu.dialog.R;
import com.amazon.edu.dialog.application.DialogApplication;
import com.amazon.edu.dialog.databases.managers.CurrentStoryManager;
import com.amazon.edu.dialog.databases.persistent.PersistentProfileSettingsModel;
import com.amazon.edu.dialog.network.v2.story.AMZNStoryDetailResponse;
import com.amazon.edu.dialog.story.views.MessageView;
import com.amazon.edu.dialog.utils.Theme;
import com.amazon.edu.dialog.utils.UiUtils;

public class MessageSizingHelper {
    public static final int IOS_SPACING_MATCH_MULTIPLIER = 4;

    /**
     * Sums the measured text and name heights, bubble padding on both sides (2 ×
     * padding_text_message_bubble), theme top and bottom padding and, for non-centered messages,
     * the name margin. Example: text 120 px, name 40, the constant 22.125, padding 2 × 16 = 32,
     * margin 8 and theme padding 10 give 232.125 px. A centered message drops the name and the
     * margin, giving 184.125.
     */
    public static float getExpectedMessageHeight(Context context,
                                                 CurrentStoryManager currentStoryManager,
                                                 AMZNStoryDetailResponse.Message message,
                                                 MessageView.ReadStatus readStatus) {

        Theme.Align align = getMessageAlign(currentStoryManager, message);
        Theme theme = currentStoryManager.getCurrentTheme();
        float contentHeight = getTextHeight(context, message.text, getTextSize(context, theme, readStatus), theme,
                                            align, getTextTypeface(context, theme, readStatus));
        float nameHeight;
        // Centered messages show no speaker name, so no name height is measured.
        if (align == Theme.Align.C) {
            nameHeight = 0;
        } else {
            nameHeight = getTextHeight(context, message.name, getNameSize(context, theme, readStatus), theme,
                                                align, getNameTypeface(context, theme, readStatus));
        }
        // constant extra height for margins / paddings not measured below
        float patchedCalculation = 22.125F;

        // these values below correspond exactly to values defined when the layout is rendered
        // any additional padding in layouts affecting the story message items must be added here!
        float txtMsgPadding = context.getResources().getDimension(R.dimen.padding_text_message_bubble);
        float holderPadding = 2 * txtMsgPadding;
        float additionalVerticalPadding = UiUtils.dipToPx(context.getResources(), theme.getAdditionalContentPaddingTop())
                                        + UiUtils.dipToPx(context.getResources(), theme.getAdditionalContentPaddingBottom());
        float holderMarginBottom = (align == Theme.Align.C ? 0 :
                                            context.getResources().getDimension(R.dimen.character_name_margin_bottom));

        return contentHeight + nameHeight + patchedCalculation + holderPadding + holderMarginBottom
                + additionalVerticalPadding;
    }

    // TODO:: consolidate with getExpectedMessageHeight
    // this method does almost the same but takes the text font size (in sp) as a parameter

    public static float getExpectedMessageHeight(Context context,
                                                 CurrentStoryManager currentStoryManager,
                                                 AMZNStoryDetailResponse.Message message,
                                                 MessageView.ReadStatus readStatus,
                                                 final int iosTextSizeDefault) {

        // Unlike the overload above, the text is measured at the caller's size in sp rather than
        // the theme's read/unread size. The bubble padding counts once, plus a separate top
        // padding dimension, and the name size still comes from the theme.
        Theme.Align align = getMessageAlign(currentStoryManager, message);
        Theme theme = currentStoryManager.getCurrentTheme();
        float contentHeight = getTextHeight(context, message.text, UiUtils.spToPx(context.getResources(), iosTextSizeDefault), theme,
                                            align, getTextTypeface(context, theme, readStatus));
        float nameHeight;
        if (align == Theme.Align.C) {
            nameHeight = 0;
        } else {
            nameHeight = getTextHeight(context, message.name, getNameSize(context, theme, readStatus), theme,
                                                align, getNameTypeface(context, theme, readStatus));
        }
        // constant extra height for margins / paddings not measured below
        float patchedCalculation = 22.125F;

        // these values below correspond exactly to values defined when the layout is rendered
        // any additional padding in layouts affecting the story message items must be added here!
        float txtMsgPadding = context.getResources().getDimension(R.dimen.padding_text_message_bubble);
        float holderPadding = txtMsgPadding;
        float additionalVerticalPadding = UiUtils.dipToPx(context.getResources(), theme.getAdditionalContentPaddingTop())
                                        + UiUtils.dipToPx(context.getResources(), theme.getAdditionalContentPaddingBottom());
        float holderPaddingTop = context.getResources().getDimension(R.dimen.padding_text_message_bubble_top);
        float holderMarginBottom = (align == Theme.Align.C ? 0 :
                                            context.getResources().getDimension(R.dimen.character_name_margin_bottom));

        return contentHeight + nameHeight + patchedCalculation + holderPaddingTop + holderPadding + holderMarginBottom
                + additionalVerticalPadding;
    }

    /**
     * Read messages use the theme's history sizes, and any other status, including null, falls
     * through to the focus sizes. Values are in sp and are turned into pixels with UiUtils.spToPx.
     */
    private static float getTextSize(Context context, Theme theme, MessageView.ReadStatus readStatus) {
        if (readStatus == MessageView.ReadStatus.read) {
            return UiUtils.spToPx(context.getResources(), theme.getHistoryTextFontSize());
        } else {
            return UiUtils.spToPx(context.getResources(), theme.getFocusTextFontSize());
        }
    }

    private static float getNameSize(Context context, Theme theme, MessageView.ReadStatus readStatus) {
        if (readStatus == MessageView.ReadStatus.read) {
            return UiUtils.spToPx(context.getResources(), theme.getHistoryNameFontSize());
        } else {
            return UiUtils.spToPx(context.getResources(), theme.getFocusNameFontSize());
        }
    }

    /**
     * Same read/unread split as the size methods, but resolved to a Typeface through getTypeface,
     * so the profile font override applies here.
     */
    private static Typeface getTextTypeface(Context context, Theme theme, MessageView.ReadStatus readStatus) {
        if (readStatus == MessageView.ReadStatus.read) {
            return getTypeface(context, theme.getHistoryTextFontName());
        } else {
            return getTypeface(context, theme.getFocusTextFontName());
        }
    }

    private static Typeface getNameTypeface(Context context, Theme theme, MessageView.ReadStatus readStatus) {
        if (readStatus == MessageView.ReadStatus.read) {
            return getTypeface(context, theme.getHistoryNameFontName());
        } else {
            return getTypeface(context, theme.getFocusNameFontName());
        }
    }

    /**
     * The first character whose name equals the message's speaker wins. Its align string must
     * exactly match a Theme.Align constant name, or valueOf throws IllegalArgumentException. A
     * speaker matching no character, including a null name, is treated as centered (C).
     */
    private static Theme.Align getMessageAlign(CurrentStoryManager currentStoryManager,
                                                AMZNStoryDetailResponse.Message currentMessage) {
        for (AMZNStoryDetailResponse.AMZNCharacter character :
                currentStoryManager.getCurrentStoryDetails().characters) {
            if (character.name.equals(currentMessage.name)) {
                return Theme.Align.valueOf(character.align);
            }
        }
        return Theme.Align.C;
    }

	/**
	 * Uses the shorter screen side so the estimate is the same in portrait and landscape; for
	 * example, 1080 × 1920 gives 1080.
	 */
	private static int getDeviceSmallestBound(Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return Math.min(width, height);
    }

    /**
     * Width the text wraps at: the shortest screen side minus the leading margin, the theme
     * start/end padding (narrator values for centered messages) and the bubble padding on both
     * sides. Example: 1080 − (40 + 20 + 2 × 16) = 988 px. A centered message then subtracts the
     * margin again and adds the avatar leading padding, giving 988 − 40 + 24 = 972.
     */
    private static float getTextAreaWidth(Context context, Theme theme,
                                            Theme.Align align) {
        // these values must match up exactly with values defined when the layout is rendered
        // any additional padding in layouts affecting the story message items must be added here!
        float horizontalMargin = UiUtils.dipToPx(context.getResources(), theme.getBubbleLeadingPadding());
        float txtMsgPadding = context.getResources().getDimension(R.dimen.padding_text_message_bubble);
        int additionalHorizontalPadding = UiUtils.dipToPx(context.getResources(),
                align == Theme.Align.C ? theme.getAdditionalNarratorContentPaddingStart() :
                                                    theme.getAdditionalContentPaddingStart())
                + UiUtils.dipToPx(context.getResources(),
                    align == Theme.Align.C ? theme.getAdditionalNarratorContentPaddingEnd() :
                                                    theme.getAdditionalContentPaddingEnd());
        float availTxtViewSpace = getDeviceSmallestBound(context) - (horizontalMargin + additionalHorizontalPadding + 2 * txtMsgPadding);

        if (align == Theme.Align.C) {
            //
            // do not subtract out the avatar space for hero/heroine/npc messages (right/left align)
            //
            availTxtViewSpace -= horizontalMargin;
            availTxtViewSpace += UiUtils.dipToPx(context.getResources(), theme.getAvatarLeadingPadding());
        }
        return availTxtViewSpace;
    }

    /**
     * Builds an anti-aliased paint at the given size and typeface and wraps the text at
     * getTextAreaWidth, truncated to int. The layout uses no extra line spacing (multiplier 1.0,
     * add 0) and no font padding, and the method returns its total height in pixels. The
     * transparent color has no effect on measurement.
     */
    private static float getTextHeight(Context context, String text, float textSize, Theme theme,
                                       Theme.Align align, Typeface textTypeface) {
        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(textTypeface);
        textPaint.setColor(Color.TRANSPARENT);

        StaticLayout sl = new StaticLayout(text, textPaint, (int)getTextAreaWidth(context, theme, align),
                Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F, false);

        return (float)sl.getHeight();

    }

    /**
     * The application context must be a DialogApplication. When the current profile enables the
     * font override, the requested name is ignored and one fixed font is loaded instead; otherwise
     * the name is looked up under fonts/.
     */
    private static Typeface getTypeface(Context context, String requestedTypefaceName) {
        DialogApplication dlgApp = (DialogApplication) context.getApplicationContext();

        PersistentProfileSettingsModel psm = dlgApp.getUserManager().getCurrentProfileManager().getCurrentProfileSettings();
        if (psm.isFontOverrideEnabled()) {
            return dlgApp.getCustomTypeface("fonts/" + Theme.fontNameToFileName("OpenDyslexic-Regular"));
        } else {
            return dlgApp.getCustomTypeface("fonts/" + requestedTypefaceName);
        }
    }
}
