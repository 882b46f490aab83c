/*
 * Builds a movie-link annotation. parse creates it with the shared constructor and appends one
 * immutable Movie per object in movieFullData, in array order.
 */
package ru.ok.streamer.annotation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class MovieLinkAnnotation extends Annotation {


    public final List<Movie> movies = new ArrayList<>();


    public MovieLinkAnnotation(int seq, int duration, AnnotationViewData viewData) {
        super(seq, AnnotationType.MOVIE_LINK, duration, viewData);
    }


    public static MovieLinkAnnotation parse(int seq, int duration, AnnotationViewData viewData, JSONObject data) {

        MovieLinkAnnotation movieAnnotation = new MovieLinkAnnotation(seq, duration, viewData);

        // A missing or non-array key leaves movies empty rather than failing.
        JSONArray movieArray = data.optJSONArray("movieFullData");
        if (movieArray != null) {
            for (int i = 0; i < movieArray.length(); i++) {
                JSONObject movieItem = movieArray.optJSONObject(i);
                // Non-object entries are skipped; absent keys give empty strings, live false and
                // duration 0.
                if (movieItem != null) {
                    String id = movieItem.optString("id");
                    String name = movieItem.optString("name");
                    boolean isLive = movieItem.optBoolean("live");
                    String imageUrl = movieItem.optString("imageUrl");
                    // This is each movie's own duration, read as a long, separate from the
                    // annotation's int duration passed to the constructor.
                    long movieDuration = movieItem.optLong("duration");
                    // Argument order is id, name, live, duration, imageUrl.
                    Movie movie = new Movie(id, name, isLive, movieDuration, imageUrl);
                    movieAnnotation.movies.add(movie);
                }
            }
        }
        return movieAnnotation;
    }


    /**
     * All fields are final and set only by the constructor.
     */
    public static class Movie {


        public final String id;
        public final String name;
        public final boolean live;
        public final long duration;
        public final String imageUrl;

        public Movie(String id, String name, boolean live, long duration, String imageUrl) {
            this.id = id;
            this.name = name;
            this.live = live;

            this.duration = duration;
            this.imageUrl = imageUrl;
        }
    }

}
