/*
 * Video player event kinds. VideoEvents logs each constant's name as the event type, so renaming a
 * constant changes the logged name.
 */
package ru.ok.streamer.videostats;

public enum VideoEventType {
    loaded, inited, play, pause, stop,
    like, unlike, subscribe, unsubscribe, link, embedLink,
    replay, seek, backscreen_shown, play_toggle, reshare, place, entity2, entity1, comment
}
