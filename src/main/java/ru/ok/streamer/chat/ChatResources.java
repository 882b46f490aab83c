package ru.ok.streamer.chat;

import ru.ok.live.R;

/**
 * Resources the chat model refers to (hints shown in the comment input for each write state).
 */
public final class ChatResources {

    private ChatResources() {
    }

    public static final class Strings {
        public static final int donateError = R.string.donate_error;
        public static final int donateHint = R.string.donate_hint;

        private Strings() {
        }
    }
}
