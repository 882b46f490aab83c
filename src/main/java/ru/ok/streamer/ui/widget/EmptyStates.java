package ru.ok.streamer.ui.widget;

import ru.ok.live.R;

/**
 * Shared EmptyType presets. Zero resources hide the icon, title or button.
 */
public class EmptyStates {

    public static SmartEmptyViewAnimated.EmptyType search = new SmartEmptyViewAnimated.EmptyType(R.drawable.il_empty_search
            , R.string.empty_view_title_search
            , 0);

    public static SmartEmptyViewAnimated.EmptyType discussionNotFound = new SmartEmptyViewAnimated.EmptyType(0
            , R.string.empty_view_discussion_not_found
            , 0);

    public static SmartEmptyViewAnimated.EmptyType subscriptionsUsers = new SmartEmptyViewAnimated.EmptyType(0
            , R.string.empty_view_title_subscriptions_users
            , 0);

    public static SmartEmptyViewAnimated.EmptyType likesUsers = new SmartEmptyViewAnimated.EmptyType(0
            , R.string.empty_view_title_likes_users
            , 0);

    public static SmartEmptyViewAnimated.EmptyType subscribers = new SmartEmptyViewAnimated.EmptyType(R.drawable.il_no_subs,
            R.string.empty_view_title_subscribers,
            0);

    public static SmartEmptyViewAnimated.EmptyType friends = new SmartEmptyViewAnimated.EmptyType(R.drawable.il_empty_feed,
            R.string.empty_view_friends,
            0);

    public static SmartEmptyViewAnimated.EmptyType hintSearch = new SmartEmptyViewAnimated.EmptyType(0
            , R.string.hint_search2
            , 0);

    public static SmartEmptyViewAnimated.EmptyType feedbacksNotFound = new SmartEmptyViewAnimated.EmptyType(R.drawable.il_alert
            , R.string.empty_view_feedbacks_not_found
            , R.string.create_first_stream);

    public static SmartEmptyViewAnimated.EmptyType feedNotFound = new SmartEmptyViewAnimated.EmptyType(R.drawable.il_empty_feed
            , R.string.empty_view_feed_not_found
            , 0);

    public static SmartEmptyViewAnimated.EmptyType top = new SmartEmptyViewAnimated.EmptyType(R.drawable.il_anonymous
            , R.string.empty_view_title_top
            , R.string.refresh);

    /**
     * The black list and languages presets share the same illustration.
     */
    public static SmartEmptyViewAnimated.EmptyType blackList = new SmartEmptyViewAnimated.EmptyType(R.drawable.black_list,
            R.string.empty_view_title_black_list, 0);

    public static SmartEmptyViewAnimated.EmptyType languages = new SmartEmptyViewAnimated.EmptyType(R.drawable.black_list,
            R.string.empty_view_title_languages,
            0);
    public static SmartEmptyViewAnimated.EmptyType comments = new SmartEmptyViewAnimated.EmptyType(0,
            R.string.empty_comments, 0);

    public static SmartEmptyViewAnimated.EmptyType streamsUser = new SmartEmptyViewAnimated.EmptyType(0,
            R.string.streams_empty_text_user, 0);
    public static SmartEmptyViewAnimated.EmptyType streams = new SmartEmptyViewAnimated.EmptyType(0,
            R.string.streams_empty_text, 0);
    public static SmartEmptyViewAnimated.EmptyType streamsGroup = new SmartEmptyViewAnimated.EmptyType(0,
            R.string.streams_empty_text_group, 0);


    public static SmartEmptyViewAnimated.EmptyType videosUser = new SmartEmptyViewAnimated.EmptyType(0,
            R.string.videos_empty_text_user, 0);
    public static SmartEmptyViewAnimated.EmptyType videos = new SmartEmptyViewAnimated.EmptyType(0,
            R.string.videos_empty_text, 0);
    public static SmartEmptyViewAnimated.EmptyType videosGroup = new SmartEmptyViewAnimated.EmptyType(0,
            R.string.videos_empty_text_group, 0);

    public static SmartEmptyViewAnimated.EmptyType friendPrivacy = new SmartEmptyViewAnimated.EmptyType(0,
            R.string.empty_view_title_friend_privacy_restriction, 0);


    static {
        new SmartEmptyViewAnimated.EmptyType(0, R.string.empty_view_title_subscriptions, 0);
        new SmartEmptyViewAnimated.EmptyType(0, R.string.empty_view_users_not_found, 0);
        // Static state is set when EmptyStates is first initialised. Before that, NO_CONNECTION's
        // icon uses the image listener.
        SmartEmptyViewAnimated.NO_CONNECTION.iconClickableAsButton = true;
    }
}
