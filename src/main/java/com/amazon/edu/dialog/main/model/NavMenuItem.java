/*
 * Pairs an integer text value with either an integer icon or an image URL; the URL constructor
 * sets icon to -1, and the icon constructor leaves imageUrl null.
 */
package com.amazon.edu.dialog.main.model;

public class NavMenuItem {
    private int icon;
    private int text;
    private String imageUrl;

    public NavMenuItem(int text, int icon) {
        this.text = text;
        this.icon = icon;
        this.imageUrl = null;
    }

    public NavMenuItem(int text, String imageUrl) {
        this.text = text;
        this.icon = -1;
        this.imageUrl = imageUrl;
    }

    public int getIcon() {
        return icon;
    }

    public int getText() {
        return text;
    }

    public String getimageUrl() { return imageUrl; }
}
