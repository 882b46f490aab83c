/*
 * Makes media integer settings read from PMS, passing the caller's default through.
 */
package ru.ok.streamer.app;

import ru.ok.media.MediaSettings;
import ru.ok.streamer.app.pms.PMS;

public class PmsIntSettings extends MediaSettings {
    @Override
    public int getInt(String key, int def) {
        return PMS.getInt(key, def);
    }

}
