package ru.ok.streamer.utils.glide;

import ru.ok.android.http.HttpStack;

/**
 * holder of a global {@link HttpStack} instance
 */
public class GlideHolder {

    /**
     * Static and mutable with no initial value, so it stays null until some caller assigns it.
     */
    public static HttpStack transport;
}
