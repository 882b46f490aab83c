/*
 * Supplies a bitrate multiplier for a representation's width, height and codecs.
 */
package ru.ok.android.player.scale;

public interface ScaleFactorProvider {
    float getScaleFactor(int width, int height, String codecs);
}
