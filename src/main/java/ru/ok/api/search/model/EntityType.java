package ru.ok.api.search.model;

/**
 * Kinds of results search.quick can return; the constant name is the value sent in "types".
 */
public enum EntityType {
    USER,
    GROUP,
    VIDEO,
    VIDEO_LIVE
}
