/*
 * Callback receiving a click on a product annotation row together with the list, annotation and
 * clicked product.
 */
package ru.ok.video.annotations.ux.lists.view.button;

import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.model.item.product.ProductData;
import ru.ok.video.annotations.ux.lists.AnnotationListView;

public interface ButtonAnnotationListener {

    void onImageAnnotationClick(AnnotationListView callback, Annotation style, ProductData product);
}
