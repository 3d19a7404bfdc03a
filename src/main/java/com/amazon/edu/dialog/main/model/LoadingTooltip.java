/*
 * Holds a loading-screen tip made of text, an image name and an integer duration, and builds a
 * fixed list of nine default tips when the class is initialized. The static DEFAULT_TOOLTIPS list
 * is filled once by generateDefaultTips, which zips three parallel arrays into tooltip objects;
 * each of the nine defaults uses duration 2.
 */
package com.amazon.edu.dialog.main.model;

import java.util.ArrayList;

public class LoadingTooltip {
    private String text = "";
    private String image = "";
    private int duration = 0;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public LoadingTooltip(String text, String image, int duration) {
        this.text = text;
        this.image = image;
        this.duration = duration;
    }

    /**
     * Chains through the two-argument constructor to the three-argument one, so the result has
     * empty text and image and duration 0, matching the field initializers.
     */
    public LoadingTooltip() {
        this("", "");
    }

    public LoadingTooltip(String text, String image) {
        this(text, image, 0);
    }

    // Build the fixed list of default tooltips
    public final static ArrayList<LoadingTooltip> DEFAULT_TOOLTIPS = generateDefaultTips();
    private static ArrayList<LoadingTooltip> generateDefaultTips() {
        ArrayList<LoadingTooltip> tips = new ArrayList<>();
        String[] texts = new String[] {
                "Add a story to your Favorites!",
                "Turn on Read Along!",
                "Tap any word to hear it.",
                "Tap and hold to learn a word.",
                "Find more stories.",
                "Cool story on the way!",
                "Magic in every story.",
                "Mooo.",
                "Save us, Super Cat!"
        };
        String[] images = new String[] {
                "loading_tip_01",
                "loading_tip_02",
                "loading_tip_03",
                "loading_tip_04",
                "loading_tip_05",
                "loading_tip_06",
                "loading_tip_07",
                "loading_tip_08",
                "loading_tip_09"
        };
        int[] durations = new int[] {
                2,
                2,
                2,
                2,
                2,
                2,
                2,
                2,
                2
        };
        // The loop length comes from texts, so images and durations must each have at least as
        // many entries or indexing throws; the tip at index i pairs texts[i] with images[i], e.g.
        // index 7 gives "Mooo." with loading_tip_08.
        for (int i=0; i<texts.length; i++) {
            LoadingTooltip tip = new LoadingTooltip(texts[i], images[i], durations[i]);
            tips.add(tip);
        }
        return tips;
    }
}
