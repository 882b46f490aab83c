/*
 * Binds the list view to album subscriptions, drawing each entry with a compact item view and
 * taking the plain AnnotationItemListener.
 */
package ru.ok.video.annotations.ux.lists;

import android.content.Context;

import ru.ok.video.annotations.item.album.AlbumSubscription;
import ru.ok.video.annotations.item.album.AlbumSubscriptionData;
import ru.ok.video.annotations.ux.b.adapter.AnnotationListAdapter;
import ru.ok.video.annotations.ux.b.view.AnnotationItemView;
import ru.ok.video.annotations.ux.b.view.compact.AnnotationItemListener;
import ru.ok.video.annotations.ux.b.view.compact.CompactAnnotationItemView;

public class ImageListView extends AnnotationListView<AlbumSubscriptionData, AlbumSubscription,
        AnnotationItemListener> {

    public ImageListView(Context context) {
        super(context);
    }

    /**
     * Builds a fresh view on each call, using whatever image renderer factory is set on this view
     * at that moment.
     */
    private AnnotationItemView createRenderer() {
        return new CompactAnnotationItemView(getContext(), getImageRendererFactory());
    }

    @Override
    protected AnnotationListAdapter<AlbumSubscriptionData, AlbumSubscription, AnnotationItemListener> createAdapter(
            AlbumSubscription annotation) {
        // Supplying the method, not a view, gives the adapter a new renderer on each call.
        return new AnnotationListAdapter<>(this::createRenderer, annotation);
    }
}
