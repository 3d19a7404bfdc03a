/*
 * Holds one intro page's text and avatar layout settings, set through chained with-methods that
 * each assign one field and return the same instance, as in new
 * IntroConfig().withTitle(a).withMessage(b). Text fields start as empty strings, size and offset
 * fields start at zero, and the avatar side starts as LEFT, so any field left unset keeps these
 * defaults.
 */
package com.amazon.edu.dialog.login.model;

/**
 * The intro item model.
 * Contains message text, url for avatar, and title for intro item.
 */
public class IntroConfig {

    private String message = "";
    private String avatarUrl = "";
    private String title = "";
    private AvatarSide avatarSide = AvatarSide.LEFT; // left, right or center
    private int avatarWidth = 0;
    private int avatarHeight = 0;
    private int avatarXOffset = 0;
    private int avatarYOffset = 0;

    /**
     * Each constant carries a lowercase label that toString returns, so LEFT prints as "left".
     */
    public enum AvatarSide {
        LEFT ("left"),
        RIGHT ("right"),
        CENTER ("center");

        private final String name;

        private AvatarSide(String name) {
            this.name = name;
        }

        /**
         * The comparison is exact and case-sensitive: "left" matches LEFT, but "Left" and "LEFT"
         * do not.
         */
        public boolean equalsName(String otherName) {
            return name.equals(otherName);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * No setter checks its argument, so passing null replaces the empty-string default and the
     * getter then returns null.
     */
    public IntroConfig withMessage(String message) {
        this.message = message;
        return this;

    }

    public String getMessage() {
        return message;
    }

    public IntroConfig withAvatarUrl(String url) {
        this.avatarUrl = url;
        return this;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public IntroConfig withTitle(String title) {
        this.title = title;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public IntroConfig withAvatarSide(AvatarSide avatarSide) {
        this.avatarSide = avatarSide;
        return this;
    }

    public AvatarSide getAvatarSide() {
        return avatarSide;
    }

    public IntroConfig withAvatarWidth(int width) {
        this.avatarWidth = width;
        return this;
    }

    public int getAvatarWidth() {
        return avatarWidth;
    }

    public IntroConfig withAvatarHeight(int height) {
        this.avatarHeight = height;
        return this;
    }

    public int getAvatarHeight() {
        return avatarHeight;
    }

    public IntroConfig withAvatarXOffset(int xOffset) {
        this.avatarXOffset = xOffset;
        return this;
    }

    public int getAvatarXOffset() {
        return avatarXOffset;
    }

    public IntroConfig withAvatarYOffset(int yOffset) {
        this.avatarYOffset = yOffset;
        return this;
    }

    public int getAvatarYOffset() {
        return avatarYOffset;
    }

}
