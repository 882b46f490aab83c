package ru.ok.streamer.ui.comments;

/**
 * The comment-input callbacks of the streamer's own screen: the streamer cannot subscribe to or
 * like their own stream, so invites report no subscription and likes are dropped.
 */
public interface CommentsCallbacks extends CommentsCallback {

    /**
     * True when the text was accepted for sending, so the input can be cleared.
     */
    @Override
    boolean sendComment(String text);

    @Override
    default boolean subscribe() {
        return false;
    }

    @Override
    default void sendLike(int count) {
    }

    /**
     * The number of comments shown changed.
     */
    default void onCommentsCountChanged(int count) {
    }
}
