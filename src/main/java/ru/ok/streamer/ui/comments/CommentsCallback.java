/*
 * Actions the comments UI asks its host to perform; onCallClick defaults to doing nothing.
 */
package ru.ok.streamer.ui.comments;

import android.view.View;

public interface CommentsCallback {

    boolean sendComment(String text);

    boolean subscribe();

    default void onCallClick() {

    }

    void onClickToMore(View v);

    void sendLike(int count);
}
