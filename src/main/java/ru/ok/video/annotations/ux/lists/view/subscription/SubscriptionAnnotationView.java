/*
 * Shows a profile-link item as a row with a name, an avatar and either a subscribe button or a
 * subscribed status, and hides all of them when the item is disabled. Pressing the button sends
 * onImageAnnotationClick only for an enabled item not yet selected, while a tap on the avatar
 * sends onStatusAnnotation. Both handlers dereference the bound item and the listener, so setItem
 * must have run and a listener must be set before the views can be clicked.
 */
package ru.ok.video.annotations.ux.lists.view.subscription;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.ok.video.annotations.R;
import ru.ok.video.annotations.model.profile.ProfileLinkAnnotation;
import ru.ok.video.annotations.model.profile.ProfileLinkItem;
import ru.ok.video.annotations.ux.AnnotationView;
import ru.ok.video.annotations.ux.Factory;
import ru.ok.video.annotations.ux.ImageFrameView;
import ru.ok.video.annotations.ux.b.view.AnnotationItemView;
import ru.ok.video.annotations.ux.util.ViewUtils;

public class SubscriptionAnnotationView extends AnnotationItemView<ProfileLinkItem, ProfileLinkAnnotation, SubscriptionAnnotationListener> {

    private final TextView titleView;
    private final ImageFrameView imageFrame;
    private final Button actionButton;
    private final TextView statusView;
    private final ViewGroup container;
    private ProfileLinkItem annotation;

    public SubscriptionAnnotationView(Context context, Factory<AnnotationView> renderer) {
        super(context, renderer);
        titleView = findViewById(R.id.text);
        imageFrame = findViewById(R.id.image_frame);
        actionButton = findViewById(R.id.action);
        actionButton.setOnClickListener(this::onSubscribeClick);
        statusView = findViewById(R.id.status);

        // Index 0 of the compound drawables is the left one; it is tinted with the status color
        // when the layout supplies one.
        Drawable checkIcon = statusView.getCompoundDrawables()[0];
        if (checkIcon != null) {
            checkIcon.setColorFilter(new PorterDuffColorFilter(getContext().getResources().getColor(R.color.status_color), PorterDuff.Mode.SRC_IN));
        }

        container = findViewById(R.id.container);
        imageFrame.setRenderer(renderer.create());
        imageFrame.setRenderInfo(new AnnotationView.RenderInfo(true, 2, getResources().getColor(R.color.text_overlay), 0));
        imageFrame.setPlaceholder(R.drawable.button_item_profile_placeholder);
    }

    private void onSubscribeClick(View view) {
        // Already-selected or disabled items ignore the press.
        if (!annotation.isSelected() && annotation.enabled) {
            listener.onImageAnnotationClick(callback, style, annotation);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.av_subscription_annotation_view;
    }

    @Override
    public int getStartWidth() {
        return ViewUtils.dpToPx(getContext(), 300.0F);
    }

    @Override
    public void setItem(ProfileLinkItem item) {
        super.setItem(item);
        annotation = item;

        titleView.setText(item.getName());

        // The avatar click listener is attached on every bind; the avatar is loaded only when a
        // URI is present.
        imageFrame.setOnClickListener(this::onViewClick);
        if (annotation.getAvatarUri() != null) {
            imageFrame.setImage(item.getAvatarUri());
            imageFrame.load();
        }

        // Every branch sets the visibility of both the button and the status view, so rebinding an
        // item in a different state leaves no control from the previous state showing.
        if (annotation.isEnabled()) {
            container.setVisibility(View.VISIBLE);
            if (annotation.isSelected()) {
                // A collapsed row shows the short subscribed text with no icon; an expanded row
                // shows the longer status text in the status color with a check icon on the left,
                // tinted to match.
                if (!annotation.isExpanded()) {
                    statusView.setTextColor(getResources().getColor(R.color.text_color));
                    statusView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    statusView.setText(R.string.subscribed_status);
                } else {
                    statusView.setTextColor(getResources().getColor(R.color.status_color));
                    statusView.setText(R.string.subscribed_statusbox);
                    statusView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_check, 0, 0, 0);
                    Drawable checkIcon = statusView.getCompoundDrawables()[0];
                    if (checkIcon != null) {
                        checkIcon.setColorFilter(new PorterDuffColorFilter(getContext().getResources().getColor(R.color.status_color), PorterDuff.Mode.SRC_IN));
                    }
                }
                actionButton.setVisibility(View.GONE);
                statusView.setVisibility(View.VISIBLE);
            } else {
                // Not yet subscribed: the button is restyled with the default background,
                // subscribe text and white text before it is shown.
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setBackgroundResource(R.drawable.button_default);
                actionButton.setText(R.string.subscribe_to_news);
                actionButton.setTextColor(Color.WHITE);
                statusView.setVisibility(View.GONE);
            }
        } else {
            container.setVisibility(View.GONE);
            actionButton.setVisibility(View.GONE);
            statusView.setVisibility(View.GONE);
        }

    }

    private void onViewClick(View v) {
        listener.onStatusAnnotation(callback, style, annotation);
    }
}
