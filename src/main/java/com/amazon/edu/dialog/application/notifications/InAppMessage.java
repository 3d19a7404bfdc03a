/*
 * Holds a home-screen message's text, image and close-button text or image; the only way to make
 * one is through Builder, and the fields stay public for reading.
 */
package com.amazon.edu.dialog.application.notifications;

import java.io.Serializable;

/**
 * A message from the server shown over the home screen
 */
public class InAppMessage implements Serializable {

    public String content;
    public String image;
    public String closeButtonText;
    public String closeButtonImage;

    private InAppMessage() {
    }

    public static class Builder {

        /**
         * Every build call returns this same instance, so further with calls after build change
         * the message already handed out; use one Builder per message.
         */
        private final InAppMessage mMessage = new InAppMessage();

        public Builder withContent(String content) {
            mMessage.content = content;
            return this;
        }

        public Builder withImage(String image) {
            mMessage.image = image;
            return this;
        }

        public Builder withCloseButtonText(String closeButtonText) {
            mMessage.closeButtonText = closeButtonText;
            return this;
        }

        public Builder withCloseButtonImage(String closeButtonImage) {
            mMessage.closeButtonImage = closeButtonImage;
            return this;
        }

        public InAppMessage build() {
            return mMessage;
        }
    }
}
