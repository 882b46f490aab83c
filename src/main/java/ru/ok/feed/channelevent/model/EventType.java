package ru.ok.feed.channelevent.model;

/**
 * Describe action that user made on content
 */

public enum EventType {
    /**
     * Constant names must match the feed "type" string exactly, since parsing uses valueOf.
     */
    LIKE, // like content
    COMMENT_LIKE, // like comment
    COMMENT, // comment content
    RESHARE, // share content
    SUBSCRIPTION,
    COMMENT_RESHARE
}
