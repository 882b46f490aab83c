/*
 * Kinds of annotation that Annotation.parseType recognises, with UNKNOWN for anything else.
 */
package ru.ok.streamer.annotation;

public enum  AnnotationType {
    PRODUCT_LINK, ALBUM_SUBSCRIPTION, POLL, POLL_RESULT, POLL_SET_RESULT, MOVIE_LINK, GROUP_LINK, TEXT, STOP, PROFILE_LINK, UNKNOWN
}
