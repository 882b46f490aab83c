/*
 * Exposes a single static settings name. It is not final, so any code can reassign it.
 */
package ru.ok.media.utils;

public class SettingsKeys {
    public static String settingsName = "vdec.settings";
}
