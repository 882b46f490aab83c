/*
 * Binds the list view to product link annotations, drawing each product with a button annotation
 * view and taking a ButtonAnnotationListener.
 */
package ru.ok.video.annotations.ux.lists;

import android.content.Context;

import ru.ok.video.annotations.model.product.ProductLinkAnnotation;
import ru.ok.video.annotations.model.item.product.ProductData;
import ru.ok.video.annotations.ux.b.adapter.AnnotationListAdapter;
import ru.ok.video.annotations.ux.b.view.AnnotationItemView;
import ru.ok.video.annotations.ux.lists.view.button.ButtonAnnotationListener;
import ru.ok.video.annotations.ux.lists.view.button.ButtonAnnotationView;

public class TextListView extends AnnotationListView<ProductData, ProductLinkAnnotation, ButtonAnnotationListener> {

    public TextListView(Context context) {
        super(context);
    }

    /**
     * Returns a new view per call, each given the image renderer factory current at that call.
     */
    private AnnotationItemView createRenderer() {
        return new ButtonAnnotationView(getContext(), getImageRendererFactory());
    }

    @Override
    protected AnnotationListAdapter<ProductData, ProductLinkAnnotation, ButtonAnnotationListener> createAdapter(
            ProductLinkAnnotation annotation) {
        // The adapter receives a method reference, so each call produces its own renderer.
        return new AnnotationListAdapter<>(this::createRenderer, annotation);
    }
}
