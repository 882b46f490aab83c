package ru.ok.streamer.utils.glide;

import android.content.Context;

public class MyAppGlideModule extends com.bumptech.glide.d.a_2 {

    @Override
    public void a(Context context, com.bumptech.glide.d_2 builder) {
        // The size argument is 50 * 1024 * 1024 = 52,428,800 bytes.
        builder.a(new com.bumptech.glide.load.b.b.f_2(context, 50 * 1024 * 1024));
    }
}
