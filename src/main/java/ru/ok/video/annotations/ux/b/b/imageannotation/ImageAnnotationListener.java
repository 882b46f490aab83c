/*
 * Callback receiving a click on a movie-link annotation row together with the list, annotation and
 * clicked item.
 */
package ru.ok.video.annotations.ux.b.b.imageannotation;

import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.item.movie.MovieLinkData;
import ru.ok.video.annotations.ux.lists.AnnotationListView;

public interface ImageAnnotationListener {
    void onImageAnnotationClick(AnnotationListView callback, Annotation style, MovieLinkData movie);
}
