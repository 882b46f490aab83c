/*
 * Picks the localized feed caption for an event type, choosing a male or female wording from the
 * author's gender where the string has both forms.
 */
package ru.ok.streamer.ui.feeds;

import android.content.Context;

import ru.ok.live.R;
import ru.ok.feed.stream.model.FeedType;
import ru.ok.model.Gender;
import ru.ok.model.Profile;
import ru.ok.model.User;

final class FeedTextFactory {

    public static String getFeedText(Context ctx, FeedType type, boolean meMovieAuthor, Profile author) {
        switch (type) {
            case MOVIE_UPLOADED:
                if (!meMovieAuthor) {
                    // The male string needs a User whose gender is MALE; any other Profile, a null
                    // author or any other gender gets the female form.
                    boolean male = author instanceof User &&
                            ((User) author).gender == Gender.MALE;
                    return male ? ctx.getResources().getString(R.string.feed_user_was_streamed_m) :
                            ctx.getResources().getString(R.string.feed_user_was_streamed_w);
                } else {
                    // When the viewer authored the movie, the author's gender is not consulted.
                    return ctx.getResources().getString(R.string.feed_user_streamed);
                }
            case MOVIE_COMMENTED:
                boolean male = author instanceof User &&
                        ((User) author).gender == Gender.MALE;
                return male ? ctx.getResources().getString(R.string.feed_add_comment_m) :
                        ctx.getResources().getString(R.string.feed_add_comment_w);
            case MOVIE_LIKED:
                return ctx.getResources().getString(R.string.feed_moved_liked);
            // Every other type gets the generic new-event string; a null type throws a
            // NullPointerException from the switch.
            default:
                return ctx.getResources().getString(R.string.feed_new_event);

        }
    }
}
