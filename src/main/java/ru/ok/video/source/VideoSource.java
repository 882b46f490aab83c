/*
 * Enumerates video source tags as plain constants with no fields or methods. The names mix camel
 * case and underscores, and name() returns them exactly as declared. Ordinals follow declaration
 * order, so inserting a constant shifts every later ordinal.
 */
package ru.ok.video.source;

public enum VideoSource {
    player,
    blackList,
    comment_attach,
    streaming,
    processStream,
    comments,
    viewers,
    userUploaded,
    groupUploaded,
    subscriptions,
    subscribers,
    top,
    top_movies,
    top_streamers,
    map,
    profile,
    profileQuick,
    usersQuick,
    search,
    handleIntent,
    deepLink,
    feed,
    feed_comment,
    feedback,
    like_users,
    video_question,
    miniPlayer,
    annotations,
    donation_promo_overlay,
    userUploaded_videos,
    channel_videos,
    groupUploaded_videos,
    channels_category,
    president_question,
    ;
}
