/*
 * Repeat policies. ExoVideoPlayer acts only on ALWAYS_SEEK_TO_FIRST, seeking to zero at the end.
 */
package ru.ok.android.video.player;

public enum  RepeatMode {
    OFF, ONCE, ALWAYS, ALWAYS_SEEK_TO_FIRST
}
