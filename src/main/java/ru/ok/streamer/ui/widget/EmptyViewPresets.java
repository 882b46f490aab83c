/*
 * Holds shared ViewType presets for SmartEmptyViewAnimated, one per empty or not-found screen,
 * each giving an icon, a title and an optional button label. In
 * SmartEmptyViewAnimated.updateViews, a zero icon leaves the image view without a drawable, and a
 * zero title or button label hides that text. The fields are public, static and not final. Screens
 * pass them to setType, which compares types by reference, so each preset must be used as the same
 * object.
 */
package ru.ok.streamer.ui.widget;

import ru.ok.live.R;

public class EmptyViewPresets {

    /**
     * feedbacksNotFound and topEmpty are the only presets with a button label, so they are the
     * only ones whose button becomes visible once loaded.
     */
    public static SmartEmptyViewAnimated.ViewType searchEmpty = new SmartEmptyViewAnimated.ViewType(R.drawable.il_empty_search, R.string.empty_view_title_search, 0);
    /**
     * With a zero icon, updateViews clears the drawable, but the image view itself is still set
     * visible.
     */
    public static SmartEmptyViewAnimated.ViewType discussionNotFound = new SmartEmptyViewAnimated.ViewType(0, R.string.empty_view_discussion_not_found, 0);

    public static SmartEmptyViewAnimated.ViewType subscriptionsEmpty = new SmartEmptyViewAnimated.ViewType(0, R.string.empty_view_title_subscriptions, 0);
    public static SmartEmptyViewAnimated.ViewType subscriptionUsersEmpty = new SmartEmptyViewAnimated.ViewType(0, R.string.empty_view_title_subscriptions_users, 0);
    public static SmartEmptyViewAnimated.ViewType likesUsersEmpty = new SmartEmptyViewAnimated.ViewType(0, R.string.empty_view_title_likes_users, 0);
    public static SmartEmptyViewAnimated.ViewType subscribersEmpty = new SmartEmptyViewAnimated.ViewType(R.drawable.il_no_subs, R.string.empty_view_title_subscribers, 0);

    public static SmartEmptyViewAnimated.ViewType friendsEmpty = new SmartEmptyViewAnimated.ViewType(R.drawable.il_empty_feed, R.string.empty_view_friends, 0);
    public static SmartEmptyViewAnimated.ViewType hintSearch = new SmartEmptyViewAnimated.ViewType(0, R.string.hint_search2, 0);
    public static SmartEmptyViewAnimated.ViewType usersNotFound = new SmartEmptyViewAnimated.ViewType(0, R.string.empty_view_users_not_found, 0);
    public static SmartEmptyViewAnimated.ViewType feedbacksNotFound = new SmartEmptyViewAnimated.ViewType(R.drawable.il_alert, R.string.empty_view_feedbacks_not_found, R.string.create_first_stream);
    public static SmartEmptyViewAnimated.ViewType feedNotFound = new SmartEmptyViewAnimated.ViewType(R.drawable.il_empty_feed, R.string.empty_view_feed_not_found, 0);

    public static SmartEmptyViewAnimated.ViewType topEmpty = new SmartEmptyViewAnimated.ViewType(R.drawable.il_anonymous, R.string.empty_view_title_top, R.string.refresh);

    public static SmartEmptyViewAnimated.ViewType blackListEmpty = new SmartEmptyViewAnimated.ViewType(R.drawable.black_list, R.string.empty_view_title_black_list, 0);
    public static SmartEmptyViewAnimated.ViewType languagesEmpty = new SmartEmptyViewAnimated.ViewType(R.drawable.black_list, R.string.empty_view_title_languages, 0);

    public static SmartEmptyViewAnimated.ViewType commentsEmpty = new SmartEmptyViewAnimated.ViewType(0, R.string.empty_comments, 0);

    public static SmartEmptyViewAnimated.ViewType streamsUserEmpty = new SmartEmptyViewAnimated.ViewType(0, R.string.streams_empty_text_user, 0);
    public static SmartEmptyViewAnimated.ViewType streamsEmpty = new SmartEmptyViewAnimated.ViewType(0, R.string.streams_empty_text, 0);
    public static SmartEmptyViewAnimated.ViewType streamsGroupEmpty = new SmartEmptyViewAnimated.ViewType(0, R.string.streams_empty_text_group, 0);

    public static SmartEmptyViewAnimated.ViewType videosUserEmpty = new SmartEmptyViewAnimated.ViewType(0, R.string.videos_empty_text_user, 0);
    public static SmartEmptyViewAnimated.ViewType videosEmpty = new SmartEmptyViewAnimated.ViewType(0, R.string.videos_empty_text, 0);
    public static SmartEmptyViewAnimated.ViewType videosGroupEmpty = new SmartEmptyViewAnimated.ViewType(0, R.string.videos_empty_text_group, 0);

    public static SmartEmptyViewAnimated.ViewType friendPrivacyRestricted = new SmartEmptyViewAnimated.ViewType(0, R.string.empty_view_title_friend_privacy_restriction, 0);

    static {
        // The static block runs only when this class is first initialised, so defaultType gets
        // clickToButton only after some preset here has been touched. From then on, tapping the
        // image of a view showing defaultType calls the button listener whenever one is set.
        SmartEmptyViewAnimated.defaultType.clickToButton = true;
    }
}
