/*
 * Collects ready-made SmartEmptyViewAnimated configurations, one shared instance per empty or
 * error screen. Each pairs an illustration, a message and an optional third string resource. When
 * the class is first loaded, it also switches the default type so that icon clicks go to its
 * button.
 */
package ru.ok.streamer.ui.widget;

import ru.ok.live.R;

public class EmptyViewTypes {
    /**
     * These fields are public, static and not final, so every user shares the same instance and
     * any caller can replace it. An argument of 0 supplies no resource for that slot, since
     * Android never assigns 0 as a resource id.
     */
    public static SmartEmptyViewAnimated.ViewType
            searchEmpty = new SmartEmptyViewAnimated.ViewType(R.drawable.il_empty_search, R.string.empty_view_title_search, 0),
            discussionNotFound = new SmartEmptyViewAnimated.ViewType(0, R.string.empty_view_discussion_not_found, 0),
            subscriptions = new SmartEmptyViewAnimated.ViewType(0, R.string.empty_view_title_subscriptions, 0),
            subscriptionsUsers = new SmartEmptyViewAnimated.ViewType(0, R.string.empty_view_title_subscriptions_users, 0),
            likesUsers = new SmartEmptyViewAnimated.ViewType(0, R.string.empty_view_title_likes_users, 0),
            subscribers = new SmartEmptyViewAnimated.ViewType(R.drawable.il_no_subs, R.string.empty_view_title_subscribers, 0),
            friendsFeed = new SmartEmptyViewAnimated.ViewType(R.drawable.il_empty_feed, R.string.empty_view_friends, 0),
            search = new SmartEmptyViewAnimated.ViewType(0, R.string.hint_search2, 0),
            usersNotFound = new SmartEmptyViewAnimated.ViewType(0, R.string.empty_view_users_not_found, 0),
            feedbacksNotFound = new SmartEmptyViewAnimated.ViewType(R.drawable.il_alert, R.string.empty_view_feedbacks_not_found, R.string.create_first_stream),
            feedNotFound = new SmartEmptyViewAnimated.ViewType(R.drawable.il_empty_feed, R.string.empty_view_feed_not_found, 0),
            topUsers = new SmartEmptyViewAnimated.ViewType(R.drawable.il_anonymous, R.string.empty_view_title_top, R.string.refresh),
            blackList = new SmartEmptyViewAnimated.ViewType(R.drawable.black_list, R.string.empty_view_title_black_list, 0),
            languages = new SmartEmptyViewAnimated.ViewType(R.drawable.black_list, R.string.empty_view_title_languages, 0),
            commentsEmpty = new SmartEmptyViewAnimated.ViewType(0, R.string.empty_comments, 0),
            moviesUser = new SmartEmptyViewAnimated.ViewType(0, R.string.movies_empty_text_user, 0),
            movies = new SmartEmptyViewAnimated.ViewType(0, R.string.movies_empty_text, 0),
            moviesGroup = new SmartEmptyViewAnimated.ViewType(0, R.string.movies_empty_text_group, 0);

    // The connection error view forwards icon clicks to the button listener.
    static {
        // Runs only once, when this class is first initialized, so defaultType keeps its own
        // setting until something touches EmptyViewTypes; after that, the change applies to every
        // view that uses defaultType.
        SmartEmptyViewAnimated.defaultType.clickToButton = true;
    }
}
