/*
 * Builds an outgoing "SYSTEM" message with systemType "KARAOKE_SONG", a fresh seq, a karaoke
 * command, an sts value sent as a string, and an optional songId. The two-argument constructor
 * sets songId to -1, which toJson treats as no song, so it leaves the "songId" key out.
 */
package ru.ok.streamer.chat.message;

import org.json.JSONException;
import org.json.JSONObject;

public final class SystemMessage2 extends Message2 {
    public final String systemType;
    public final String karaokeType;
    public final long sts;
    public final long songId;

    public SystemMessage2(String karaokeType, long songId, long sts) {
        super("SYSTEM", nextSeq());
        this.systemType = "KARAOKE_SONG";
        this.karaokeType = karaokeType;
        this.sts = sts;
        this.songId = songId;
    }

    public SystemMessage2(String karaokeType, long sts) {
        super("SYSTEM", nextSeq());
        this.systemType = "KARAOKE_SONG";
        this.karaokeType = karaokeType;
        this.sts = sts;
        // -1 marks that no song id is sent
        this.songId = -1;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject j = super.toJson();
        j.put("karaokeType", karaokeType);
        // songId goes out as a JSON number, while sts on the next line goes out as a string.
        if (songId != -1) j.put("songId",songId);
        j.put("sts", String.valueOf(sts));
        j.put("systemType", systemType);
        return j;
    }
}
