/*
 * Compact card, 244 dp wide, for album subscription data. The constructor looks up the child views
 * in album_item, wires taps on the button and on the image, and gives the image frame its own
 * renderer. setItem fills in the title and image, then shows either a status label (enabled items)
 * or an action button (disabled items). Taps on the button and the image become
 * AnnotationItemListener calls. These are ignored until both a listener and an item are present.
 */
package ru.ok.video.annotations.ux.b.view.compact;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.ok.video.annotations.R2;
import ru.ok.video.annotations.item.album.AlbumSubscription;
import ru.ok.video.annotations.item.album.AlbumSubscriptionData;
import ru.ok.video.annotations.ux.AnnotationView;
import ru.ok.video.annotations.ux.Factory;
import ru.ok.video.annotations.ux.ImageFrameView;
import ru.ok.video.annotations.ux.b.view.AnnotationItemView;
import ru.ok.video.annotations.ux.util.ViewUtils;

public class CompactAnnotationItemView extends AnnotationItemView<AlbumSubscriptionData, AlbumSubscription, AnnotationItemListener> {

    private static final int COLOR_DARK = Color.parseColor("#333333");

    private ImageFrameView image;
    private TextView title;
    private Button actionButton;
    private TextView label;

    /**
     * Separate copy of the bound item, because the base class keeps its own field private. It
     * stays null until setItem is called, so taps before binding do nothing.
     */
    private AlbumSubscriptionData item;

    @Override
    protected int getLayoutId() {
        return R2.layout.album_item;
    }

    public CompactAnnotationItemView(Context context, Factory<AnnotationView> rendererFactory) {
        super(context, rendererFactory);

        this.image = findViewById(R2.id.image);
        this.title = findViewById(R2.id.title);
        this.actionButton = findViewById(R2.id.action_button);
        this.label = findViewById(R2.id.album_status);

        actionButton.setOnClickListener(this::onActionClick);
        // Image taps go to this class's own onViewClick, not to the base class's private one, and
        // are consumed there, so they never reach notifyClick.
        image.setOnClickListener(this::onViewClick);

        image.setRenderer(renderer.create());

        // Shows the image inside a frame 2 units wide in the image_frame colour.
        image.setRenderInfo(new AnnotationView.RenderInfo(
                true,
                2,
                getResources().getColor(R2.color.image_frame),
                0));

        image.setPlaceholder(R2.drawable.image_placeholder);


    }

    /**
     * A disabled item reports onItemClick and an enabled one reports onInfoClick. Both the
     * listener and the item must be present.
     */
    private void onActionClick(View view) {
        if (listener != null && item != null) {
            if (!item.getEnabled()) {
                listener.onItemClick(callback, style, item);
            } else {
                listener.onInfoClick(callback, style, item);
            }
        }
    }

    /**
     * Image taps report onActionClick, not the item click.
     */
    private void onViewClick(View view) {
        if (listener != null && item != null) {
            listener.onActionClick(callback, style, item);
        }
    }

    @Override
    public final void setItem(AlbumSubscriptionData item) {
        super.setItem(item);

        this.item = item;

        title.setText(item.getSubtitle());

        // When the URL is null, the image is not set again on this bind.
        if (item.getUrl() != null) {
            image.setImage(Uri.parse(item.getUrl()));
            image.load();
        }

        // Covers three states: enabled and unselected shows the default label with no icon;
        // enabled and selected shows the selected label with a tinted icon; disabled hides the
        // label and shows the action button.
        if (item.getEnabled()) {
            if (!item.getSelected()) {
                label.setTextColor(getResources().getColor(R2.color.status_default));
                label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                label.setText(R2.string.album_status_default);
            } else {
                label.setTextColor(getResources().getColor(R2.color.status_selected));
                label.setText(R2.string.album_status_selected);
                label.setCompoundDrawablesWithIntrinsicBounds(R2.drawable.ic_selected, 0, 0, 0);

                // The icon has to be fetched after setCompoundDrawablesWithIntrinsicBounds has
                // installed it. SRC_IN repaints it in status_selected and keeps its alpha.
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
            actionButton.setText(R2.string.album_action);
            actionButton.setTextColor(Color.WHITE);
            label.setVisibility(View.GONE);
        }
    }

    @Override
    public int getStartWidth() {
        // For example, 244 dp at a density of 3.0 gives about 732 px.
        return ViewUtils.dpToPx(getContext(), 244);
    }
}
