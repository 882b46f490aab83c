package ru.ok.streamer.ui.comments;

import android.view.View;

public interface CommentsCallback {

    boolean isMuted(String id);

    boolean hasMore();

    /**
     * Optional hook; the default implementation does nothing.
     */
    default void onReset() {

    }

    void onClickToMore(View v);

    void onPageChanged(int count);
}
