/*
 * Binds the list view to profile link annotations, drawing each profile item with a subscription
 * view and taking a SubscriptionAnnotationListener.
 */
package ru.ok.video.annotations.ux.lists;

import android.content.Context;

import ru.ok.video.annotations.model.profile.ProfileLinkAnnotation;
import ru.ok.video.annotations.model.profile.ProfileLinkItem;
import ru.ok.video.annotations.ux.b.adapter.AnnotationListAdapter;
import ru.ok.video.annotations.ux.b.view.AnnotationItemView;
import ru.ok.video.annotations.ux.lists.view.subscription.SubscriptionAnnotationListener;
import ru.ok.video.annotations.ux.lists.view.subscription.SubscriptionAnnotationView;

public class ChoiceListView extends AnnotationListView<ProfileLinkItem, ProfileLinkAnnotation, SubscriptionAnnotationListener> {

    public ChoiceListView(Context context) {
        super(context);
    }

    /**
     * Each call creates a separate view and reads the image renderer factory at that moment, not
     * at bind time.
     */
    private AnnotationItemView createRenderer() {
        return new SubscriptionAnnotationView(getContext(), getImageRendererFactory());
    }

    @Override
    protected AnnotationListAdapter<ProfileLinkItem, ProfileLinkAnnotation, SubscriptionAnnotationListener> createAdapter(
            ProfileLinkAnnotation annotation
    ) {
        // A method reference lets the adapter build a new renderer on each call.
        return new AnnotationListAdapter<>(this::createRenderer, annotation);
    }
}
