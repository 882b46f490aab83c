/*
 * Binds the list view to movie links, drawing each entry with an image annotation view and taking
 * an ImageAnnotationListener.
 */
package ru.ok.video.annotations.ux.lists;

import android.content.Context;

import ru.ok.video.annotations.item.movie.MovieLink;
import ru.ok.video.annotations.item.movie.MovieLinkData;
import ru.ok.video.annotations.ux.b.adapter.AnnotationListAdapter;
import ru.ok.video.annotations.ux.b.view.AnnotationItemView;
import ru.ok.video.annotations.ux.b.b.imageannotation.ImageAnnotationListener;
import ru.ok.video.annotations.ux.b.b.imageannotation.ImageAnnotationView;

public class CheckListView extends AnnotationListView<MovieLinkData, MovieLink, ImageAnnotationListener> {

    public CheckListView(Context context) {
        super(context);
    }

    /**
     * Each call yields a new view carrying the factory currently set on this list view.
     */
    private AnnotationItemView createRenderer() {
        return new ImageAnnotationView(getContext(), getImageRendererFactory());
    }

    @Override
    protected AnnotationListAdapter<MovieLinkData, MovieLink, ImageAnnotationListener> createAdapter(
            MovieLink annotation) {
        // The adapter gets a method reference, not a view instance, so it can build one renderer
        // per call.
        return new AnnotationListAdapter<>(this::createRenderer, annotation);
    }
}
