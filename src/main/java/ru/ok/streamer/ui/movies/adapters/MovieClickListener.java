/*
 * Callbacks from movie lists: an avatar tap delivers its Video, and a card tap delivers a preview
 * list, covers and a start position.
 */
package ru.ok.streamer.ui.movies.adapters;

import android.view.View;

import java.util.HashMap;
import java.util.List;

import ru.ok.api.video.model.MovieTag;
import ru.ok.api.video.model.Video;

public interface MovieClickListener {
    void onMovieClick(View view, Video video);
    void onMoviePreview(View view, List<String> list_movies, HashMap<String, MovieTag> covers, int position);
}
