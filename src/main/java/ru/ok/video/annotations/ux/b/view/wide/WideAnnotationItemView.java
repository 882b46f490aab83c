/*
 * Wide card, 300 dp across, for group link data built on group_item. The constructor looks up the
 * child views, wires the action button, tints any start icon the layout gives the status label and
 * sets up the image renderer. setItem binds the title and image, sets the image's tap handler, and
 * shows either the status label or the action button depending on whether the item is enabled. It
 * then makes the container visible. The button reports onItemClick only for disabled items, and
 * image taps report onInfoClick. Both handlers read listener and item directly, so setListeners
 * and setItem must both have run before the first tap.
 */
package ru.ok.video.annotations.ux.b.view.wide;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import ru.ok.video.annotations.R2;
import ru.ok.video.annotations.item.group.GroupLink;
import ru.ok.video.annotations.item.group.GroupLinkData;
import ru.ok.video.annotations.ux.AnnotationView;
import ru.ok.video.annotations.ux.Factory;
import ru.ok.video.annotations.ux.ImageFrameView;
import ru.ok.video.annotations.ux.b.view.AnnotationItemView;
import ru.ok.video.annotations.ux.util.ViewUtils;

public class WideAnnotationItemView extends AnnotationItemView<GroupLinkData, GroupLink, WideAnnotationItemListener> {

    private static final int COLOR_DARK = Color.parseColor("#333333");

    private final TextView title;
    private final ImageFrameView image;
    private final Button actionButton;
    private final ViewGroup container;
    private final TextView label;

    /**
     * Separate copy of the bound item, because the base class field is private. The tap handlers
     * read this copy.
     */
    private GroupLinkData item;

    public WideAnnotationItemView(Context context, Factory<AnnotationView> rendererFactory) {
        super(context, rendererFactory);

        this.title = findViewById(R2.id.title);
        this.image = findViewById(R2.id.image);
        this.actionButton = findViewById(R2.id.action_button);
        this.container = findViewById(R2.id.container);
        this.label = findViewById(R2.id.group_status);

        actionButton.setOnClickListener(this::onActionClick);


        // Tints whatever start drawable the layout gave the label when it was inflated. setItem
        // replaces that drawable for selected items and tints the new one again.
        Drawable icon = label.getCompoundDrawables()[0];
        if (icon != null) {
            icon.setColorFilter(
                    new PorterDuffColorFilter(
                            getContext().getResources().getColor(R2.color.status_selected),
                            PorterDuff.Mode.SRC_IN
                    )
            );
        }

        // Each card gets its own renderer instance, and its image sits inside a frame 2 units
        // wide.
        image.setRenderer(renderer.create());
        image.setRenderInfo(new AnnotationView.RenderInfo(
                true,
                2,
                getResources().getColor(R2.color.image_frame),
                0));
        image.setPlaceholder(R2.drawable.image_placeholder);
    }

    /**
     * Acts only for disabled items, which are the items that show the button. Enabled items
     * produce no callback.
     */
    private void onActionClick(View view) {
        if (!item.getEnabled()) {
            listener.onItemClick(callback, style, item);
        }
    }

    @Override
    protected int getLayoutId() {
        return R2.layout.group_item;
    }

    @Override
    public int getStartWidth() {
        // For example, 300 dp at a density of 2.0 gives 600 px.
        return ViewUtils.dpToPx(getContext(), 300);
    }

    @Override
    public void setItem(GroupLinkData item) {
        super.setItem(item);

        this.item = item;

        title.setText(item.getSubtitle());

        // This replaces the image's listener on every bind. Because the image takes the tap, image
        // taps do not reach the base card's notifyClick.
        image.setOnClickListener(this::onViewClick);

        if (this.item.getUrl() != null) {
            // Passes the URL string directly, where the compact card parses it into a Uri first.
            image.setImage(item.getUrl());
            image.load();
        }

        // Enabled items show a status label: the default text with no icon, or the selected text
        // with a tinted icon. Disabled items show the action button with the group_action text
        // instead.
        if (this.item.getEnabled()) {
            if (!this.item.getSelected()) {
                label.setTextColor(getResources().getColor(R2.color.status_default));
                label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                label.setText(R2.string.group_status_default);
            } else {
                label.setTextColor(getResources().getColor(R2.color.status_selected));
                label.setText(R2.string.group_status_selected);
                label.setCompoundDrawablesWithIntrinsicBounds(R2.drawable.ic_selected, 0, 0, 0);

                // The icon is fetched after it has been installed so the tint applies to the
                // drawable the label actually draws.
                Drawable icon = label.getCompoundDrawables()[0];
                if (icon != null) {
                    icon.setColorFilter(
                            new PorterDuffColorFilter(
                                    getContext().getResources().getColor(R2.color.status_selected),
                                    PorterDuff.Mode.SRC_IN
                            )
                    );
                }
            }

            actionButton.setVisibility(View.GONE);
            label.setVisibility(View.VISIBLE);
        } else {
            actionButton.setVisibility(View.VISIBLE);
            actionButton.setBackgroundResource(R2.drawable.action_button_background);
            actionButton.setText(R2.string.group_action);
            actionButton.setTextColor(Color.WHITE);
            label.setVisibility(View.GONE);
        }
        // Set on every bind, so the container is visible whichever branch ran above.
        container.setVisibility(View.VISIBLE);
    }

    private void onViewClick(View view) {
        // The listener receives the bound item and the style passed through setListeners.
        listener.onInfoClick(callback, style, item);
    }
}
