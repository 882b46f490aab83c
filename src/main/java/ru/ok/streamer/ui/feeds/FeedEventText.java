/*
 * Picks the localized caption for a feed event from its type, whether the author's name is shown,
 * and the author's gender. Gendered strings fall back to the _w form unless the author is a User
 * marked MALE.
 */
package ru.ok.streamer.ui.feeds;

import android.content.Context;

import ru.ok.feed.stream.model.FeedType;
import ru.ok.model.Profile;
import ru.ok.model.Gender;
import ru.ok.model.User;

import ru.ok.live.R;

final class FeedEventText {

    public static String getText(Context context, FeedType type, boolean needToShowName, Profile author) {
        String message;
        // A null type makes this switch throw NullPointerException; any type without its own case
        // gets the generic new-event text.
        switch (type) {
            case MOVIE_LIKED:
                message = context.getResources().getString(R.string.feed_moved_liked);
                break;
            case MOVIE_UPLOADED:
                // When the name is not shown, a gendered string is chosen; a Profile that is not a
                // User, or a null author, gets the _w form.
                if (!needToShowName) {
                    if (author instanceof User && ((User) author).gender == Gender.MALE) {
                        message = context.getResources().getString(R.string.feed_user_was_streamed_m);
                    } else {
                        message = context.getResources().getString(R.string.feed_user_was_streamed_w);
                    }
                } else {
                    message = context.getResources().getString(R.string.feed_user_streamed);
                }
                break;
            case MOVIE_COMMENTED:
                if (author instanceof User && ((User) author).gender == Gender.MALE) {
                    message = context.getResources().getString(R.string.feed_add_comment_m);
                } else {
                    message = context.getResources().getString(R.string.feed_add_comment_w);
                }
                break;
            default:
                message = context.getResources().getString(R.string.feed_new_event);
                break;
        }

        return message;
    }
}
