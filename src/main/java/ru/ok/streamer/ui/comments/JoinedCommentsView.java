/*
 * A CommentsView built with the given maxLength and false as its third argument.
 */
package ru.ok.streamer.ui.comments;

import android.content.Context;

public class JoinedCommentsView extends CommentsView {

    public JoinedCommentsView(Context context, int maxLength) {
        super(context, maxLength, false);
    }
}
