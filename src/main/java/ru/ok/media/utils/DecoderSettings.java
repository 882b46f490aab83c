/*
 * Holds a public, reassignable static name for decoder settings.
 */
package ru.ok.media.utils;

public class DecoderSettings {

    public static String settingsName = "vdec.settings";
}
