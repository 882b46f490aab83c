/*
 * Receives item and image taps from a wide group-link card, together with the list callback and
 * style needed to act on them.
 */
package ru.ok.video.annotations.ux.b.view.wide;

import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.item.group.GroupLink;
import ru.ok.video.annotations.item.group.GroupLinkData;
import ru.ok.video.annotations.ux.lists.AnnotationListView;

public interface WideAnnotationItemListener {

    void onItemClick(AnnotationListView<GroupLinkData, GroupLink, WideAnnotationItemListener> callback, Annotation style, GroupLinkData item);

    void onInfoClick(AnnotationListView<GroupLinkData, GroupLink, WideAnnotationItemListener> callback, Annotation style, GroupLinkData item);
}
