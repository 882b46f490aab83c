/*
 * Receives taps from a compact album-subscription card, each with the list callback, the style and
 * the tapped item, so an implementation can act without holding the view.
 */
package ru.ok.video.annotations.ux.b.view.compact;

import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.item.album.AlbumSubscription;
import ru.ok.video.annotations.item.album.AlbumSubscriptionData;
import ru.ok.video.annotations.ux.lists.AnnotationListView;

public interface AnnotationItemListener {

    void onItemClick(AnnotationListView<AlbumSubscriptionData, AlbumSubscription, AnnotationItemListener> callback, Annotation style, AlbumSubscriptionData item);

    void onInfoClick(AnnotationListView<AlbumSubscriptionData, AlbumSubscription, AnnotationItemListener> callback, Annotation style, AlbumSubscriptionData item);

    void onActionClick(AnnotationListView<AlbumSubscriptionData, AlbumSubscription, AnnotationItemListener> callback, Annotation style, AlbumSubscriptionData item);
}
