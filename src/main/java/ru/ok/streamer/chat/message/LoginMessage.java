/*
 * Parses the server's "LOGIN" reply into a snapshot of the session: the user's flags, the online
 * count, recent chat history, orientation changes, the current song, granted permissions and
 * donation history. fromJson reads the scalar flags with false or 0 defaults, then hands each list
 * to its own helper, and each helper tolerates a missing array. What absence yields differs per
 * list: history is null, permissions is an empty unmodifiable list, and orientations and donates
 * are empty mutable lists.
 */
package ru.ok.streamer.chat.message;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.streamer.chat.ChatClient;
import ru.ok.streamer.chat.donate.Donate;

public final class LoginMessage extends SystemMessage {
    public final String userId;
    public final boolean anonymous;
    public final boolean owner;
    public final boolean messagesBlocked;
    public final boolean userBlocked;

    public final int onlines;
    /**
     * Null when the reply had no "history" array, as distinct from an empty list for an empty
     * array; non-object entries are skipped.
     */
    public final List<TextMessage> history;
    public final List<OrientationMessage> orientations;
    /**
     * Null when the reply had no "songInfo" object, because SongInfo.fromJson returns null for
     * null input.
     */
    public final SongInfo songInfo;
    public final List<Permission> permissions;
    public final List<Donate> donates;
    public final boolean acceptStreamCall;

    /**
     * Private, so instances come only from fromJson.
     */
    private LoginMessage(int seq, String userId, boolean anonymous, boolean owner,
                         boolean messagesBlocked, boolean userBlocked,
                         int onlines, List<TextMessage> history, List<OrientationMessage> orientations,
                         List<Permission> permissions,
                         SongInfo songInfo, List<Donate> donates, boolean acceptStreamCall) {
        super("LOGIN", seq);
        this.userId = userId;
        this.anonymous = anonymous;
        this.owner = owner;
        this.messagesBlocked = messagesBlocked;
        this.userBlocked = userBlocked;
        this.onlines = onlines;
        this.history = history;
        this.orientations = orientations;
        this.permissions = permissions;
        this.songInfo = songInfo;
        this.donates = donates;
        this.acceptStreamCall = acceptStreamCall;
    }

    public static LoginMessage fromJson(JSONObject json) {
        int seq = json.optInt("seq");
        String userId = json.optString("userId");
        boolean anonymous = json.optBoolean("anonymous", false);
        boolean owner = json.optBoolean("owner", false);
        boolean messagesBlocked = json.optBoolean("messagesBlocked", false);
        boolean userBlocked = json.optBoolean("userBlocked", false);
        boolean acceptStreamCall = json.optBoolean("acceptStreamCall", false);
        int onlines = json.optInt("onlines", 0);

        List<TextMessage> history = null;
        JSONArray jaHistory = json.optJSONArray("history");
        if (jaHistory != null) {
            history = new ArrayList<>();
            for (int i = 0; i < jaHistory.length(); i++) {
                JSONObject jo = jaHistory.optJSONObject(i);
                // optJSONObject gives null for a non-object element, so such entries are dropped
                // instead of failing the whole login parse.
                if (jo != null) {
                    history.add(TextMessage.parse(jo));
                }
            }
        }

        List<OrientationMessage> orientations = parseOrientations(json);
        SongInfo songInfo = SongInfo.fromJson(json.optJSONObject("songInfo"));

        List<Permission> permissions = parsePermissions(json);
        List<Donate> donates = parseDonates(json);

        return new LoginMessage(seq, userId, anonymous, owner, messagesBlocked, userBlocked,
                onlines, history, orientations, permissions, songInfo, donates, acceptStreamCall);
    }

    /**
     * Names are mapped to Permission constants with valueOf, which is exact and case sensitive. An
     * unknown or empty name throws IllegalArgumentException, which is caught and skipped (logged
     * only when ChatClient.debug is set), so only known permissions are kept. Example:
     * ["BLOCK_CHAT","FOO"] yields [BLOCK_CHAT].
     */
    private static List<Permission> parsePermissions(JSONObject json) {
        List<Permission> permissions;
        JSONArray ja = json.optJSONArray("permissions");
        if (ja != null) {
            List<Permission> list = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++) {
                String v = ja.optString(i);
                Permission p = null;
                try {
                    p = Permission.valueOf(v);
                } catch (IllegalArgumentException e) {
                    if (ChatClient.debug)
                    Log.e("streamer-chat", "unknown permission", e);
                }
                if (p != null) list.add(p);
            }
            permissions = Collections.unmodifiableList(list);
        } else {
            permissions = Collections.emptyList();
        }
        return permissions;
    }

    /**
     * Each entry is built with enabled set to true. getJSONObject throws on a non-object element,
     * and that exception leaves the loop. Entries parsed before it are kept, the rest are dropped,
     * and the error is logged only in debug mode.
     */
    private static List<OrientationMessage> parseOrientations(JSONObject json) {
        List<OrientationMessage> orientations = new ArrayList<>();
        try {
            JSONArray ja = json.optJSONArray("orientations");
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    orientations.add(OrientationMessage.fromJson(ja.getJSONObject(i), true));
                }
            }
        } catch (JSONException e) {
            if (ChatClient.debug) Log.e("streamer-chat", "err", e);
        }
        return orientations;
    }

    /**
     * Follows the same partial-result pattern as parseOrientations. A JSONException, for example
     * from a non-object element in "donatesHistory", stops the loop, and the donates read so far
     * are returned.
     */
    private static List<Donate> parseDonates(JSONObject json) {
        List<Donate> donates = new ArrayList<>();
        try {
            JSONArray ja = json.optJSONArray("donatesHistory");
            if (ja != null) {
                for (int i = 0; i < ja.length(); i++) {
                    donates.add(Donate.fromJson(ja.getJSONObject(i)));
                }
            }
        } catch (JSONException e) {
            if (ChatClient.debug) Log.e("streamer-chat", "err", e);
        }
        return donates;
    }

    /**
     * Constant names must equal the server's strings exactly, because parsePermissions looks them
     * up with valueOf; a renamed constant would make that permission silently dropped.
     */
    public enum Permission {
        DELETE_MESSAGES, BLOCK_CHAT, TEXT_BLOCKED_CHAT, BLOCK_USERS, SET_SLOW_MODE, WRITE_GROUP_MESSAGE
    }
}
