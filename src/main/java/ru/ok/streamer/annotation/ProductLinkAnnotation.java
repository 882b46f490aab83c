/*
 * Builds a product-link annotation. parse creates it with the shared constructor and adds one
 * Product per object in the mallProductData array, in array order.
 */
package ru.ok.streamer.annotation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ProductLinkAnnotation extends Annotation {


    /**
     * Empty when mallProductData is missing or not an array.
     */
    public final List<Product> products = new ArrayList<>();


    public ProductLinkAnnotation(int seq, int duration, AnnotationViewData viewData) {
        super(seq, AnnotationType.PRODUCT_LINK, duration, viewData);

    }


    public static ProductLinkAnnotation parse(int seq, int duration, AnnotationViewData viewData, JSONObject data) {

        ProductLinkAnnotation annotation = new ProductLinkAnnotation(seq, duration, viewData);

        JSONArray productItems = data.optJSONArray("mallProductData");
        if (productItems != null) {

            for (int i = 0; i < productItems.length(); i++) {
                JSONObject productData = productItems.optJSONObject(i);
                // Non-object entries are skipped; missing keys give empty strings and a price of
                // 0.
                if (productData != null) {
                    String id = productData.optString("id");
                    String section = productData.optString("section");
                    String title = productData.optString("title");
                    String imageUrl = productData.optString("imageUrl");
                    // price is read as an int, so a fractional value is cut to its whole part,
                    // e.g. 19.99 becomes 19, and no unit conversion is made.
                    int price = productData.optInt("price");
                    Product product = new Product(id, section, title, imageUrl, price);
                    annotation.products.add(product);
                }
            }
        }
        return annotation;
    }


    /**
     * Fields are public and not final, so holders can change them after parsing.
     */
    public static class Product {

        public String id;
        public String section;
        public String title;
        public String imageUrl;
        public int price;


        public Product(String id, String section, String title, String imageUrl, int price) {
            this.id = id;
            this.section = section;
            this.title = title;
            this.imageUrl = imageUrl;
            this.price = price;
        }
    }

}
