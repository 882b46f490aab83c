/*
 * Holds shared SmartEmptyViewAnimated.ViewType presets, each built from a drawable id, a message
 * string id and a third string id, for the app's list screens to reuse. Several presets pass 0 for
 * the drawable or the third argument. The fields are public, static and not final, so any caller
 * can replace a preset for everyone. Loading the class also changes
 * SmartEmptyViewAnimated.defaultType through the static block.
 */
package ru.ok.streamer.ui.widget;

import ru.ok.live.R;

public class EmptyStates {

    /**
     * Among the earlier presets, only search, subscribers, friends, feedbacksNotFound,
     * feedNotFound and top pass a drawable.
     */
    public static SmartEmptyViewAnimated.ViewType search = new SmartEmptyViewAnimated.ViewType(R.drawable.il_empty_search
            , R.string.empty_view_title_search
            , 0);

    public static SmartEmptyViewAnimated.ViewType discussionNotFound = new SmartEmptyViewAnimated.ViewType(0
            , R.string.empty_view_discussion_not_found
            , 0);

    public static SmartEmptyViewAnimated.ViewType subscriptionsUsers = new SmartEmptyViewAnimated.ViewType(0
            , R.string.empty_view_title_subscriptions_users
            , 0);

    public static SmartEmptyViewAnimated.ViewType likesUsers = new SmartEmptyViewAnimated.ViewType(0
            , R.string.empty_view_title_likes_users
            , 0);

    public static SmartEmptyViewAnimated.ViewType subscribers = new SmartEmptyViewAnimated.ViewType(R.drawable.il_no_subs,
            R.string.empty_view_title_subscribers,
            0);

    public static SmartEmptyViewAnimated.ViewType friends = new SmartEmptyViewAnimated.ViewType(R.drawable.il_empty_feed,
            R.string.empty_view_friends,
            0);

    public static SmartEmptyViewAnimated.ViewType hintSearch = new SmartEmptyViewAnimated.ViewType(0
            , R.string.hint_search2
            , 0);

    /**
     * feedbacksNotFound and top are the only presets with a nonzero third argument,
     * create_first_stream and refresh.
     */
    public static SmartEmptyViewAnimated.ViewType feedbacksNotFound = new SmartEmptyViewAnimated.ViewType(R.drawable.il_alert
            , R.string.empty_view_feedbacks_not_found
            , R.string.create_first_stream);

    public static SmartEmptyViewAnimated.ViewType feedNotFound = new SmartEmptyViewAnimated.ViewType(R.drawable.il_empty_feed
            , R.string.empty_view_feed_not_found
            , 0);

    public static SmartEmptyViewAnimated.ViewType top = new SmartEmptyViewAnimated.ViewType(R.drawable.il_anonymous
            , R.string.empty_view_title_top
            , R.string.refresh);

    public static SmartEmptyViewAnimated.ViewType blackList = new SmartEmptyViewAnimated.ViewType(R.drawable.black_list,
            R.string.empty_view_title_black_list, 0);

    /**
     * languages reuses the black_list drawable, so it shows the same image as blackList.
     */
    public static SmartEmptyViewAnimated.ViewType languages = new SmartEmptyViewAnimated.ViewType(R.drawable.black_list,
            R.string.empty_view_title_languages,
            0);
    public static SmartEmptyViewAnimated.ViewType comments = new SmartEmptyViewAnimated.ViewType(0,
            R.string.empty_comments, 0);

    /**
     * The stream presets come in user, generic and group forms that differ only in their message;
     * the video presets below follow the same pattern.
     */
    public static SmartEmptyViewAnimated.ViewType streamsUser = new SmartEmptyViewAnimated.ViewType(0,
            R.string.streams_empty_text_user, 0);
    public static SmartEmptyViewAnimated.ViewType streams = new SmartEmptyViewAnimated.ViewType(0,
            R.string.streams_empty_text, 0);
    public static SmartEmptyViewAnimated.ViewType streamsGroup = new SmartEmptyViewAnimated.ViewType(0,
            R.string.streams_empty_text_group, 0);


    public static SmartEmptyViewAnimated.ViewType videosUser = new SmartEmptyViewAnimated.ViewType(0,
            R.string.videos_empty_text_user, 0);
    public static SmartEmptyViewAnimated.ViewType videos = new SmartEmptyViewAnimated.ViewType(0,
            R.string.videos_empty_text, 0);
    public static SmartEmptyViewAnimated.ViewType videosGroup = new SmartEmptyViewAnimated.ViewType(0,
            R.string.videos_empty_text_group, 0);

    public static SmartEmptyViewAnimated.ViewType friendPrivacy = new SmartEmptyViewAnimated.ViewType(0,
            R.string.empty_view_title_friend_privacy_restriction, 0);


    static {
        new SmartEmptyViewAnimated.ViewType(0, R.string.empty_view_title_subscriptions, 0);
        new SmartEmptyViewAnimated.ViewType(0, R.string.empty_view_users_not_found, 0);
        // This runs only when EmptyStates is first initialized, so defaultType.clickToButton stays
        // at its earlier value until some code touches this class.
        SmartEmptyViewAnimated.defaultType.clickToButton = true;
    }
}
