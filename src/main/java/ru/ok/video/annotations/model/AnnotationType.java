/*
 * Annotation kinds; ordinals are parceled, so constant order must stay fixed.
 */
package ru.ok.video.annotations.model;

public enum AnnotationType {

    GIFT,

    ALBUM_SUBSCRIPTION,

    MOVIE_LINK,

    PRODUCT_LINK,

    POLL,

    POLL_RESULT,

    POLL_SET_RESULT,

    GROUP_LINK,

    TEXT,

    STOP,

    PROFILE_LINK,

    UNKNOWN
}
