/*
 * Holds one orientation value with its sts value; seq is always 0.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONObject;

public class OrientationMessage extends Message2 {

    /**
     * Shared instance with orientation 0, sts 0 and enabled false.
     */
    public static final OrientationMessage EMPTY = new OrientationMessage(0, 0, false);
    public final int orientation;
    public final long sts;
    public final boolean enabled;

    public OrientationMessage(int orientation, long sts, boolean enabled) {
        super("ORIENTATION", 0);
        this.orientation = orientation;
        this.sts = sts;
        this.enabled = enabled;
    }

    /**
     * enabled is not read from the JSON but supplied by the caller; LoginMessage passes true for
     * each orientation it parses.
     */
    public static OrientationMessage fromJson(JSONObject jo, boolean enabled) {
        int orientation = jo.optInt("orientation");
        long sts = jo.optLong("sts");
        return new OrientationMessage(orientation, sts, enabled);
    }
}
