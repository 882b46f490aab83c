/*
 * Final class with a static applyPlaceholder(ImageRenderer, int) method.
 */
package ru.ok.video.annotations.ux;

public final class RendererHelper {
    public static void applyPlaceholder(ImageRenderer renderer, int placeholder) {
    }
}
