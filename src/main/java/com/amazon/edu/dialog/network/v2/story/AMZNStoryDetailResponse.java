/*
 * Gson model of the story details response: the story's metadata, its list of messages with their
 * speech marks, its characters, and a ThemeCustomization of styling values. Nothing here parses or
 * validates values, so every theme setting, numbers and flags included, arrives as a string.
 * ThemeCustomization also lets a caller walk its settings by name. getAllFieldNames lists the
 * public fields, and getValueForField reads one of them through reflection, so adding a public
 * String field makes it reachable by both without further changes.
 */
package com.amazon.edu.dialog.network.v2.story;

import android.util.Log;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class AMZNStoryDetailResponse{
    /**
     * This single key wraps everything and stays null if the response lacks storyDetails, so
     * callers must check it before going deeper.
     */
    @SerializedName("storyDetails")
    public AMZNStoryDetails storyDetails;

    /**
     * Holds the story-level metadata plus the script; Gson leaves any field null when its key is
     * missing.
     */
    public static class AMZNStoryDetails {
        @SerializedName("storyId")
        public String storyId;

        @SerializedName("themeId")
        public String themeId;

        /**
         * This is separate from ThemeCustomization.avatarBubbleType, and nothing in this class
         * copies or compares the two, so callers decide which one applies.
         */
        @SerializedName("avatarBubbleType")
        public String avatarBubbleType;

        @SerializedName("illustrationBy")
        public String illustrationBy;

        @SerializedName("summary")
        public String summary;

        /**
         * Kept in JSON array order; each Message also carries an order number, and nothing here
         * sorts by it.
         */
        @SerializedName("messages")
        public List<Message> messages;

        @SerializedName("characters")
        public List<AMZNCharacter> characters;

        /**
         * May be null, and getValueForField needs a non-null instance because it calls getClass on
         * it.
         */
        @SerializedName("themeCustomizations")
        public ThemeCustomization themeCustomizations;
    }

    /**
     * One speaking character; color and align stay raw strings and are not parsed into colours or
     * fixed values here.
     */
    public static class AMZNCharacter {
        @SerializedName("id")
        public String id;

        @SerializedName("avatar")
        public String avatar;

        @SerializedName("color")
        public String color;

        @SerializedName("align")
        public String align;

        @SerializedName("name")
        public String name;
    }

    /**
     * One entry of the story script; the text fields are raw JSON strings, while order and
     * speechMarks are typed.
     */
    public static class Message {
        @SerializedName("id")
        public String id;

        @SerializedName("type")
        public String type;

        @SerializedName("name")
        public String name;

        @SerializedName("altText")
        public String altText;

        @SerializedName("text")
        public String text;

        @SerializedName("bgAudio")
        public String bgAudio;

        @SerializedName("bgImageLandscape")
        public String bgImageLandscape;

        @SerializedName("bgImagePortrait")
        public String bgImagePortrait;

        @SerializedName("pollyId")
        public String pollyId;

        /**
         * This is a primitive, so a message whose JSON lacks order gets 0 and can't be told apart
         * from one sent with 0.
         */
        @SerializedName("order")
        public int order;

        /**
         * Null, not empty, when the message has no speechMarks key.
         */
        @SerializedName("speechMarks")
        public List<SpeechMark> speechMarks;

        /**
         * Arrives as text rather than a boolean, so callers compare its string value themselves.
         */
        @SerializedName("duplicateContentFix")
        public String duplicateContentFix;    // Whether the duplicate content fix should be applied
    }

    /**
     * One timed mark within a message; time, start and end are ints that stay 0 when absent, and
     * value holds the raw text.
     */
    public static class SpeechMark {
        @SerializedName("type")
        public String type;

        @SerializedName("time")
        public int time;

        @SerializedName("value")
        public String value;

        @SerializedName("start")
        public int start;

        @SerializedName("end")
        public int end;
    }

    /**
     * Each public field is a String whose Java name equals its SerializedName key, so a name from
     * getAllFieldNames also works as a JSON key.
     */
    public static class ThemeCustomization {
        /**
         * Being private and static, it is left out of getFields and so out of getAllFieldNames.
         */
        private static final String TAG = "ThemeCustomization";

        @SerializedName("storyId")
        public String storyId;
        /**
         * Flags such as this one and the has and uses fields below are strings, and no boolean
         * parsing happens in this class.
         */
        @SerializedName("useMultipleSvgResolution")
        public String useMultipleSvgResolution;
        /**
         * Base, mid and large SVG URLs, each with a Tablet twin below; choosing among them happens
         * outside this class.
         */
        @SerializedName("svgBaseUrl")
        public String svgBaseUrl;
        @SerializedName("svgMidUrl")
        public String svgMidUrl;
        @SerializedName("svgLargeUrl")
        public String svgLargeUrl;
        @SerializedName("svgBaseTabletUrl")
        public String svgBaseTabletUrl;
        @SerializedName("svgMidTabletUrl")
        public String svgMidTabletUrl;
        @SerializedName("svgLargeTabletUrl")
        public String svgLargeTabletUrl;
        /**
         * Paddings, sizes, alphas and font sizes in this class are all strings, and no unit or
         * range is applied to them here.
         */
        @SerializedName("additionalContentPaddingTop")
        public String additionalContentPaddingTop;
        @SerializedName("additionalContentPaddingBottom")
        public String additionalContentPaddingBottom;
        @SerializedName("additionalContentPaddingStart")
        public String additionalContentPaddingStart;
        @SerializedName("additionalContentPaddingEnd")
        public String additionalContentPaddingEnd;
        @SerializedName("backgroundUrl")
        public String backgroundUrl;
        @SerializedName("avatarLeadingPadding")
        public String avatarLeadingPadding;
        @SerializedName("bubbleTopPadding")
        public String bubbleTopPadding;
        @SerializedName("bubbleBottomPadding")
        public String bubbleBottomPadding;
        @SerializedName("bubbleLeadingPadding")
        public String bubbleLeadingPadding;
        @SerializedName("avatarWidth")
        public String avatarWidth;
        @SerializedName("extraBubbleSpacing")
        public String extraBubbleSpacing;
        @SerializedName("bubbleBorderColor")
        public String bubbleBorderColor;
        @SerializedName("hasBalloon")
        public String hasBalloon;
        @SerializedName("balloonTopImageName")
        public String balloonTopImageName;
        @SerializedName("balloonMiddleImageName")
        public String balloonMiddleImageName;
        @SerializedName("balloonBottomImageName")
        public String balloonBottomImageName;
        @SerializedName("balloonCapInsets")
        public String balloonCapInsets;
        @SerializedName("balloonHasAlternateImage")
        public String balloonHasAlternateImage;
        @SerializedName("balloonHasOutline")
        public String balloonHasOutline;
        @SerializedName("balloonHasShadowImage")
        public String balloonHasShadowImage;
        @SerializedName("balloonHasDoubleBackground")
        public String balloonHasDoubleBackground;
        @SerializedName("avatarBubbleType")
        public String avatarBubbleType;
        @SerializedName("avatarShadowColor")
        public String avatarShadowColor;
        @SerializedName("avatarShadowOpacity")
        public String avatarShadowOpacity;
        @SerializedName("avatarShadowOffsetX")
        public String avatarShadowOffsetX;
        @SerializedName("avatarShadowOffsetY")
        public String avatarShadowOffsetY;
        @SerializedName("avatarShadowRadius")
        public String avatarShadowRadius;
        @SerializedName("avatarPosition")
        public String avatarPosition;
        @SerializedName("avatarUsesFullHeight")
        public String avatarUsesFullHeight;
        @SerializedName("fullSizeBackground")
        public String fullSizeBackground;
        @SerializedName("messageBackgroundColor")
        public String messageBackgroundColor;
        @SerializedName("narratorNameColor")
        public String narratorNameColor;
        @SerializedName("narratorTextColor")
        public String narratorTextColor;
        @SerializedName("messageBackgroundOpacity")
        public String messageBackgroundOpacity;
        @SerializedName("bubbleUsesDynamicColor")
        public String bubbleUsesDynamicColor;
        @SerializedName("bubbleTextureUrl")
        public String bubbleTextureUrl;
        @SerializedName("additionalNarratorContentPaddingStart")
        public String additionalNarratorContentPaddingStart;
        @SerializedName("additionalNarratorContentPaddingEnd")
        public String additionalNarratorContentPaddingEnd;

        @SerializedName("storyBackgroundOverlayColor")
        public String storyBackgroundOverlayColor;
        @SerializedName("storyBackgroundOverlayAlpha")
        public String storyBackgroundOverlayAlpha;
        @SerializedName("historyNameColor")
        public String historyNameColor;
        @SerializedName("focusNameColor")
        public String focusNameColor;
        @SerializedName("historyTextColor")
        public String historyTextColor;
        @SerializedName("focusTextColor")
        public String focusTextColor;
        @SerializedName("historyNameUsesDynamicColor")
        public String historyNameUsesDynamicColor;
        @SerializedName("focusNameUsesDynamicColor")
        public String focusNameUsesDynamicColor;
        @SerializedName("focusNameFontSize")
        public String focusNameFontSize;
        @SerializedName("focusTextFontSize")
        public String focusTextFontSize;
        @SerializedName("historyNameFontSize")
        public String historyNameFontSize;
        @SerializedName("historyTextFontSize")
        public String historyTextFontSize;
        @SerializedName("focusTextFontName")
        public String focusTextFontName;
        @SerializedName("focusNameFontName")
        public String focusNameFontName;
        @SerializedName("historyTextFontName")
        public String historyTextFontName;
        @SerializedName("historyNameFontName")
        public String historyNameFontName;
        @SerializedName("historyBalloonAlpha")
        public String historyBalloonAlpha;
        @SerializedName("focusTextAlpha")
        public String focusTextAlpha;
        @SerializedName("focusBalloonAlpha")
        public String focusBalloonAlpha;
        @SerializedName("historyTextAlpha")
        public String historyTextAlpha;
        /**
         * Narrator counterparts of the six SVG URL fields above, listed in a different order;
         * lookup by name does not depend on that order.
         */
        @SerializedName("svgNarratorBaseUrl")
        public String svgNarratorBaseUrl;
        @SerializedName("svgNarratorLargeUrl")
        public String svgNarratorLargeUrl;
        @SerializedName("svgNarratorMidUrl")
        public String svgNarratorMidUrl;
        @SerializedName("svgNarratorBaseTabletUrl")
        public String svgNarratorBaseTabletUrl;
        @SerializedName("svgNarratorLargeTabletUrl")
        public String svgNarratorLargeTabletUrl;
        @SerializedName("svgNarratorMidTabletUrl")
        public String svgNarratorMidTabletUrl;
        @SerializedName("avatarCornerRadius")
        public String avatarCornerRadius;
        @SerializedName("avatarBorderWidth")
        public String avatarBorderWidth;
        @SerializedName("avatarProgressType")
        public String avatarProgressType;
        @SerializedName("centerBackgroundUrl")
        public String centerBackgroundUrl;

        /**
         * Builds a new list on each call from the class's public fields, which for this class are
         * exactly its public String instance fields.
         */
        public static List<String> getAllFieldNames() {
            List<String> fields = new ArrayList<>();
            // getFields returns fields in no guaranteed order, so callers shouldn't rely on a
            // name's position in the list.
            for (Field f : ThemeCustomization.class.getFields()) {
                fields.add(f.getName());
            }

            return fields;
        }

        /**
         * Reads one field by name: an unknown name gives "", and a known field whose JSON key was
         * absent gives null, so callers must handle both.
         */
        public static String getValueForField(ThemeCustomization themeCustomization, String fieldName) {
            String fieldValue = "";
            try {
                // Looks the name up on the instance's runtime class; a null instance throws
                // NullPointerException, which the catch below does not cover.
                Field field = themeCustomization.getClass().getDeclaredField(fieldName);
                // The cast fits every field declared here; a field of another type would throw
                // ClassCastException, which is also not caught.
                fieldValue = (String)field.get(themeCustomization);
            } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
                // Logs at info level and keeps the "" default instead of failing.
                Log.i(TAG, "Error setting field " + fieldName);
            }

            return fieldValue;
        }


    }
}
