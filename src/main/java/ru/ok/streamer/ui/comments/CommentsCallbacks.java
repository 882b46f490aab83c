package ru.ok.streamer.ui.comments;

/**
 * The comment-input callbacks of the streamer's own screen, under their plain names. The chat
 * view talks to CommentsCallback: a sent comment goes to sendComment; the streamer cannot
 * subscribe to or like their own stream, so invites report no subscription and likes are dropped.
 */
public interface CommentsCallbacks extends CommentsCallback {

    /**
     * True when the text was accepted for sending, so the input can be cleared.
     */
    boolean sendComment(String text);

    @Override
    default boolean isMuted(String text) {
        return sendComment(text);
    }

    @Override
    default boolean hasMore() {
        return false;
    }

    @Override
    default void onPageChanged(int count) {
    }

    /**
     * The number of comments shown changed.
     */
    default void onCommentsCountChanged(int count) {
    }
}
