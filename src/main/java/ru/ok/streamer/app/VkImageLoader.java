/*
 * Implements the SDK's image-loading interface by passing the URL and target ImageView to the
 * app's ImageLoader, with the application as context.
 */
package ru.ok.streamer.app;

import android.widget.ImageView;

import app.util.image.ImageLoader;

class VkImageLoader implements com.vk.sdk.i_2.a {

    private MainApplication app;

    public VkImageLoader(MainApplication app) {
        this.app = app;
    }

    @Override
    public void a(String url, ImageView view) {
        ImageLoader.with(app)
                .a_5(url)
                .a(view);
    }

}
