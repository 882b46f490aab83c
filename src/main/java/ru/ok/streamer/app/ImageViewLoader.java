/*
 * Implements the image-loading callback by passing each URL to Glide, bound to the application,
 * which loads it into the given ImageView.
 */
package ru.ok.streamer.app;

import android.widget.ImageView;

import ru.ok.streamer.utils.glide.GlideRequests;

class ImageViewLoader implements com.vk.sdk.f_2.a_2 {
    private MainApplication app;

    public ImageViewLoader(MainApplication app) {
        this.app = app;
    }

    @Override
    public void a(String s, ImageView imageView) {
        GlideRequests.with(app).load(s).into(imageView);
    }
}
