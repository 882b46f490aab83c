/*
 * Shows a product item as a row with a title, an image frame and an action button labelled with
 * the price in whole units. Clicks arrive two ways: the action button calls onViewClick, and the
 * base class's click path calls notifyClick; both hand the bound product, with the inherited
 * callback and style, to the ButtonAnnotationListener. setItem must run before either path does
 * anything, since both skip the call while no product is bound.
 */
package ru.ok.video.annotations.ux.lists.view.button;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import ru.ok.video.annotations.R;
import ru.ok.video.annotations.model.item.product.ProductData;
import ru.ok.video.annotations.model.product.ProductLinkAnnotation;
import ru.ok.video.annotations.ux.AnnotationView;
import ru.ok.video.annotations.ux.Factory;
import ru.ok.video.annotations.ux.ImageFrameView;
import ru.ok.video.annotations.ux.b.view.AnnotationItemView;
import ru.ok.video.annotations.ux.util.ViewUtils;

public class ButtonAnnotationView extends AnnotationItemView<ProductData, ProductLinkAnnotation, ButtonAnnotationListener> {

    private ImageFrameView imageFrame;
    private TextView titleView;
    private Button actionButton;

    private ProductData annotation;

    public ButtonAnnotationView(Context context, Factory<AnnotationView> renderer) {
        super(context, renderer);
        imageFrame = findViewById(R.id.image_frame);
        titleView = findViewById(R.id.text);
        actionButton = findViewById(R.id.action);
        // Button presses go to onViewClick rather than through notifyClick.
        actionButton.setOnClickListener(this::onViewClick);
        imageFrame.setRenderer(renderer.create());
        imageFrame.setRenderInfo(new AnnotationView.RenderInfo(false, 2, getResources().getColor(R.color.text_overlay), (int) dpToPx(8.0F)));

        imageFrame.setPlaceholder(R.drawable.button_items_placeholder);
    }

    /**
     * Unlike notifyClick, this does not call super.notifyClick first.
     */
    private void onViewClick(View v) {
        if (listener != null && annotation != null)
            listener.onImageAnnotationClick(callback, style, annotation);
    }

    @Override
    public final void setItem(ProductData item) {
        super.setItem(item);
        annotation = item;

        titleView.setText(item.getTitle());
        // Price is divided by 100 with integer division, dropping the remainder, e.g. 12999 gives
        // 129 in the button label.
        int p = item.getPrice() / 100;
        actionButton.setText(getContext().getString(R.string.from_price) + " " + p + " " + getContext().getString(R.string.rub));
        // A null URL clears a recycled row's previous image and shows the placeholder again.
        if (item.getUrl() != null) {
            imageFrame.setImage(item.getUrl());
            imageFrame.load();
        } else {
            imageFrame.setImage((Uri) null);
            imageFrame.load();
            imageFrame.setPlaceholder(R.drawable.button_items_placeholder);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.av_button_annotation_view;
    }

    @Override
    public int getStartWidth() {
        return ViewUtils.dpToPx(getContext(), 300.0F);
    }

    @Override
    protected void notifyClick() {
        super.notifyClick();
        if (listener != null && annotation != null)
            listener.onImageAnnotationClick(callback, style, annotation);
    }
}
