/*
 * Gson model for one event shown in the app, carrying display images and colours, a title, a tag,
 * a collection id, and a raw action string with its parameter. getAction turns that raw string
 * into the EventAction enum, so callers can branch on a fixed set of behaviours instead of
 * comparing text.
 */
package com.amazon.edu.dialog.network.v2.events;

import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;

public class AMZNEvent
{
    /**
     * The action values getAction recognises, matched against these constant names after the raw
     * text is upper-cased.
     */
    public enum EventAction
    {
        STORY,
        COLLECTION,
        GLOSSARY,
        SEARCH
    }

    @SerializedName("eventId")
    public String eventId;

    @SerializedName("backgroundColor")
    public String backgroundColor;

    @SerializedName("backgroundImage")
    public String backgroundImage;

    @SerializedName("backgroundOpacity")
    public String backgroundOpacity;

    @SerializedName("foregroundImage")
    public String foregroundImage;

    @SerializedName("heroImage")
    public String heroImage;

    @SerializedName("icon")
    public String icon;

    /**
     * Raw action text as received, so read it through getAction rather than comparing it directly.
     */
    @SerializedName("action")
    public String action;

    @SerializedName("actionParam")
    public String actionParam;

    @SerializedName("tag")
    public String tag;

    @SerializedName("title")
    public String title;

    @SerializedName("collectionId")
    public String collectionId;

    /**
     * Gets the type of action the app should take in displaying this event
     * @return EventAction  how the app should respond to user clicking on this event
     */
    @Nullable
    public EventAction getAction()
    {
        EventAction result = null;

        // A null or empty action skips the lookup, and the method returns null.
        if (!TextUtils.isEmpty(action))
        {
            try
            {
                // Upper-casing makes the match ignore case, so "story" or "Story" both give STORY.
                // An unknown value such as "video" makes valueOf throw, the empty catch swallows
                // that, and the method returns null.
                result = EventAction.valueOf(action.toUpperCase());
            }
            catch (IllegalArgumentException e)
            {

            }
        }

        return result;
    }
}
