package ru.ok.streamer.chat;

import ru.ok.live.R;

/**
 * Resources the chat model refers to (hints shown in the comment input for each write state).
 */
public final class ChatResources {

    private ChatResources() {
    }

    public static final class Strings {
        public static final int inputHint = R.string.chat_input_hint;
        public static final int closedHint = R.string.chat_closed_hint;

        private Strings() {
        }
    }
}
