/*
 * Declares the list annotation that carries ProductData entries under the PRODUCT_LINK type and
 * rebuilds itself from a Parcel through CREATOR, whose createFromParcel and newArray hand off to
 * the two named helpers.
 */
package ru.ok.video.annotations.model.product;

import android.os.Parcel;
import android.os.Parcelable;

import ru.ok.video.annotations.model.AnnotationList;
import ru.ok.video.annotations.model.AnnotationType;
import ru.ok.video.annotations.model.item.product.ProductData;

/**
 * A list annotation of ProductData entries, typed PRODUCT_LINK.
 */
public class ProductLinkAnnotation extends AnnotationList<ProductData> {
    public ProductLinkAnnotation() {
        super(AnnotationType.PRODUCT_LINK);
    }

    /**
     * Used by CREATOR.createFromParcel; all reading of the parcel is left to the AnnotationList
     * constructor.
     */
    protected ProductLinkAnnotation(Parcel in) {
        super(in);
    }

    /**
     * Creator for the list's entries. It must produce ProductData so that it matches the
     * generic element type.
     */
    @Override
    protected Parcelable.Creator<ProductData> getCreator() {
        return ProductData.CREATOR;
    }


    /**
     * Android finds this static field by name when unparceling, so it must stay public static
     * final and keep the name CREATOR.
     */
    public static final Parcelable.Creator<ProductLinkAnnotation> CREATOR = new Parcelable.Creator<ProductLinkAnnotation>() {
        public ProductLinkAnnotation readProductLink(final Parcel in) {
            return new ProductLinkAnnotation(in);
        }

        public ProductLinkAnnotation[] createProductLinkArray(final int size) {
            return new ProductLinkAnnotation[size];
        }

        @Override
        public ProductLinkAnnotation createFromParcel(final Parcel source) {
            return readProductLink(source);
        }

        @Override
        public ProductLinkAnnotation[] newArray(final int size) {
            return createProductLinkArray(size);
        }
    };
}
