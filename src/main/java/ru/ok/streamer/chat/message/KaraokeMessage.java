package ru.ok.streamer.chat.message;

import org.json.JSONObject;

/**
 * The type given to super is "KARAOKE_SONG", while the JSON "type" is kept separately in jsonType.
 */
public class KaraokeMessage extends SystemMessage {
    public final String jsonType;
    public final String karaokeType;
    public final SongInfo songInfo;
    public final long sts;

    /**
     * Stop command with no song and sts 0; jsonType is "SYSTEM".
     */
    public static KaraokeMessage createStop() {
        return new KaraokeMessage("SYSTEM", "STOP", null, 0);
    }

    public KaraokeMessage(String jsonType, String karaokeType, SongInfo songInfo, long sts) {
        super("KARAOKE_SONG", nextSeq());
        this.jsonType = jsonType;
        this.karaokeType = karaokeType;
        this.songInfo = songInfo;
        this.sts = sts;
    }

    /**
     * songInfo is null when "songInfo" is absent. Each parsed instance takes a new seq from
     * nextSeq instead of the JSON seq.
     */
    public static KaraokeMessage fromJson(JSONObject json) {
        String type = json.optString("type");
        String karaokeType = json.optString("karaokeType");
        SongInfo songInfo = SongInfo.fromJson(json.optJSONObject("songInfo"));
        long sts = json.optLong("sts");
        return new KaraokeMessage(type, karaokeType, songInfo, sts);
    }
}
