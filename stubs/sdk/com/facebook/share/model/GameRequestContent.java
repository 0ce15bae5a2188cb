// Stand-in for the Facebook SDK's GameRequestContent (the SDK is not part of this project).
package com.facebook.share.model;

public final class GameRequestContent {
    private final String title;
    private final String message;
    private final String data;

    private GameRequestContent(String title, String message, String data) {
        this.title = title;
        this.message = message;
        this.data = data;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public static class Builder {
        private String title;
        private String message;
        private String data;

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setData(String data) {
            this.data = data;
            return this;
        }

        public GameRequestContent build() {
            return new GameRequestContent(title, message, data);
        }
    }
}
