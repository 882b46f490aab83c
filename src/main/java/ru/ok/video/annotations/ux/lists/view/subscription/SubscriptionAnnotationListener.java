/*
 * Callbacks for a profile-link annotation row: onImageAnnotationClick for the subscribe action and
 * onStatusAnnotation for a tap on the avatar, each given the list, annotation and profile item.
 */
package ru.ok.video.annotations.ux.lists.view.subscription;

import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.model.profile.ProfileLinkAnnotation;
import ru.ok.video.annotations.model.profile.ProfileLinkItem;
import ru.ok.video.annotations.ux.lists.AnnotationListView;

public interface SubscriptionAnnotationListener {

    void onImageAnnotationClick(AnnotationListView<ProfileLinkItem, ProfileLinkAnnotation, SubscriptionAnnotationListener> callback, Annotation style, ProfileLinkItem annotation);

    void onStatusAnnotation(AnnotationListView<ProfileLinkItem, ProfileLinkAnnotation, SubscriptionAnnotationListener> callback, Annotation style, ProfileLinkItem annotation);
}
