/*
 * Marker interface that adds no members to Player. BaseVideoPlayer implements it.
 */
package ru.ok.android.video.player;

public interface ExtendedPlayer extends Player {
}
