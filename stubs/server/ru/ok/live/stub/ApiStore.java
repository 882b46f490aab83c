// Stand-in for the app's API server (see ApiStub): its data store and method table. State lives in memory,
// loaded from the seed file; writes change it, so a later read shows them.
package ru.ok.live.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Entities are kept as JSON objects with the field names the app's parsers read; fields starting with "_"
 * are the store's own (password, members, subscribers...) and never leave it. Methods are registered in
 * {@link #methods} as: scope (session or application) and a handler over the store.
 */
final class ApiStore {

    static final class ApiError extends RuntimeException {
        final int code;
        /** error_field and error_data of the answer (a new social account: registration_token and its token) */
        final String field;
        final String data;

        ApiError(int code, String reason) {
            this(code, reason, null, null);
        }

        ApiError(int code, String reason, String field, String data) {
            super(reason);
            this.code = code;
            this.field = field;
            this.data = data;
        }
    }

    /** One call: its parameters and the signed-in user ("" for an anonymous session, null for none). */
    final class Call {
        final Map<String, String> p;
        String uid;

        Call(Map<String, String> p) {
            this.p = p;
        }

        String req(String name) {
            String v = p.get(name);
            if (v == null || v.isEmpty()) throw new ApiError(100, "PARAM : Missing required parameter " + name);
            return v;
        }

        String opt(String name, String def) {
            String v = p.get(name);
            return v == null || v.isEmpty() ? def : v;
        }

        int count() {
            return Integer.parseInt(opt("count", "20"));
        }

        /** The signed-in user; an anonymous session may read but not act as a user. */
        String me() {
            if (uid == null) throw new ApiError(103, "PARAM_SESSION_KEY : No session key");
            if (uid.isEmpty()) throw new ApiError(10, "PERMISSION_DENIED : Anonymous session");
            return uid;
        }
    }

    interface Handler {
        JsonElement handle(Call c);
    }

    private static final class Method {
        final boolean session;
        final Handler h;

        Method(boolean session, Handler h) {
            this.session = session;
            this.h = h;
        }
    }

    private final String base;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Method> methods = new HashMap<>();
    private final Map<String, Map<String, JsonObject>> tables = new LinkedHashMap<>();
    private final JsonObject settings;
    private final JsonArray donateItems;
    private final JsonObject translations;
    private final JsonArray languages;
    private final JsonObject masks;
    private final JsonArray videoSettings;
    private final long policyVersion = 1;
    private int nextId = 90000;
    /** session key -> uid ("" for anonymous sessions) */
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** auth token (login with gen_token, registration, restore) -> uid */
    final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** the app's log uploads (log.externalLog): {collector, application, platform, items}; readable at /stub/logs */
    final JsonArray logs = new JsonArray();
    /** phone -> last SMS code made for it; readable by the run through ApiStub.smsCode or /stub/sms */
    final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** host:port of the live chat (ChatStub), named in each live video's live_stream; null without one */
    String chatServer;
    /** the live chat, told of paid donations and goals */
    ChatStub chat;
    /** chat login string (a live video's login_string) -> {video id, uid ("" for anonymous)} */
    final Map<String, String[]> chatLogins = new ConcurrentHashMap<>();
    /** photo id -> the uploaded image, served at /img/p{id}.png */
    final Map<String, byte[]> photoData = new ConcurrentHashMap<>();

    ApiStore(File seed, String base) throws IOException {
        this.base = base;
        JsonObject s = JsonParser.parseString(new String(Files.readAllBytes(seed.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        for (String t : new String[]{"users", "groups", "channels", "videos", "comments", "places", "cities", "events", "targets", "donations", "photos", "karaoke", "questions"}) {
            Map<String, JsonObject> m = new LinkedHashMap<>();
            if (s.has(t)) for (JsonElement e : s.getAsJsonArray(t)) {
                JsonObject o = e.getAsJsonObject();
                m.put(str(o, o.has("uid") ? "uid" : "id"), o);
            }
            tables.put(t, m);
        }
        settings = s.getAsJsonObject("settings");
        donateItems = s.getAsJsonArray("donate_items");
        translations = s.getAsJsonObject("translations");
        languages = s.getAsJsonArray("languages");
        masks = s.getAsJsonObject("masks");
        videoSettings = s.getAsJsonArray("video_settings");
        for (String k : new String[]{"masks", "filters"}) for (JsonElement e : masks.getAsJsonArray(k))
            e.getAsJsonObject().addProperty("preview_url", img(k + str(e.getAsJsonObject(), "id")));
        // a mask's scene file (ApiStub /masks/{id}); filters name the app's own scenes
        for (JsonElement e : masks.getAsJsonArray("masks")) e.getAsJsonObject().addProperty("cfg_url", base + "masks/" + str(e.getAsJsonObject(), "id"));
        register();
    }

    /** A run's own settings (e.g. the UDP transport's udp.config): an empty value removes one; the marker moves on. */
    synchronized void setSettings(Map<String, String> values) {
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (e.getValue().isEmpty()) settings.remove(e.getKey());
            else settings.addProperty(e.getKey(), e.getValue());
        }
        settings.addProperty("settings.get.marker", String.valueOf(Long.parseLong(str(settings, "settings.get.marker")) + 1));
    }

    // ---- dispatch ------------------------------------------------------------------------------------

    synchronized JsonElement call(String name, Map<String, String> params) {
        Method m = methods.get(name);
        if (m == null) throw new ApiError(3, "METHOD : Method " + name + " does not exist");
        // This stub checks only that application_key is present and accepts any value for it. The
        // OK REST API also requires a request signature (sig), computed from the call's parameters
        // and a secret, and rejects a call whose signature does not match. This stub neither asks
        // for nor checks one.
        if (!params.containsKey("application_key")) throw new ApiError(101, "PARAM_API_KEY : Application key missing");
        Call c = new Call(params);
        String key = params.get("session_key");
        if (key != null) {
            c.uid = sessions.get(key);
            if (c.uid == null) throw new ApiError(102, "PARAM_SESSION_EXPIRED : Session expired");
        } else if (m.session) {
            throw new ApiError(103, "PARAM_SESSION_KEY : No session key");
        }
        return m.h.handle(c);
    }

    private void on(String name, boolean session, Handler h) {
        methods.put(name, new Method(session, h));
    }

    /**
     * methods = a JSON array of {"name": {"params": {...}, "supplyParams": {"param": "method.key"}, "onError": "SKIP"}}
     * (ru.ok.api.request.params.batch.BatchSerializer). A supplied param takes the comma-joined "key" array of
     * that earlier result (of every earlier call of that method). Results come back as
     * {"name_with_underscores_response": result}, an array of results for a method called more than once; a failing call
     * fails the batch unless it says onError SKIP, then its result is left out. A session made by a login
     * inside the batch is used by the calls after it.
     */
    private JsonElement batch(Call c) {
        JsonArray list = JsonParser.parseString(c.req("methods")).getAsJsonArray();
        JsonObject out = new JsonObject();
        Map<String, List<JsonElement>> results = new HashMap<>();
        String session = c.p.get("session_key");
        for (JsonElement e : list) {
            String name = e.getAsJsonObject().keySet().iterator().next();
            JsonObject def = e.getAsJsonObject().getAsJsonObject(name);
            Map<String, String> p = new LinkedHashMap<>();
            p.put("application_key", c.p.get("application_key"));
            if (session != null) p.put("session_key", session);
            if (def.has("params")) for (Map.Entry<String, JsonElement> pe : def.getAsJsonObject("params").entrySet())
                p.put(pe.getKey(), pe.getValue().isJsonPrimitive() ? pe.getValue().getAsString() : pe.getValue().toString());
            if (def.has("supplyParams")) for (Map.Entry<String, JsonElement> pe : def.getAsJsonObject("supplyParams").entrySet()) {
                String sup = pe.getValue().getAsString();
                int dot = sup.lastIndexOf('.');
                List<String> s = new ArrayList<>();
                for (JsonElement r : results.getOrDefault(sup.substring(0, dot), List.of())) {
                    JsonElement ids = r.isJsonObject() ? r.getAsJsonObject().get(sup.substring(dot + 1)) : null;
                    if (ids != null && ids.isJsonArray()) for (JsonElement id : ids.getAsJsonArray()) if (!s.contains(id.getAsString())) s.add(id.getAsString());
                }
                p.put(pe.getKey(), String.join(",", s));
            }
            JsonElement r;
            try {
                r = call(name, p);
            } catch (ApiError err) {
                if (def.has("onError") && "SKIP".equals(def.get("onError").getAsString())) continue;
                throw err;
            }
            results.computeIfAbsent(name, k -> new ArrayList<>()).add(r);
            if (r.isJsonObject() && r.getAsJsonObject().has("session_key")) session = str(r.getAsJsonObject(), "session_key");
            // the app's readers take video.getChannelsByOwner's answer from under video_getChannel_response
            String key = (name.equals("video.getChannelsByOwner") ? "video.getChannel" : name).replace('.', '_') + "_response";
            if (results.get(name).size() == 1) {
                out.add(key, r);
            } else { // a method called more than once answers with an array of its results, in order
                JsonArray all = new JsonArray();
                results.get(name).forEach(all::add);
                out.add(key, all);
            }
        }
        return out;
    }

    // ---- helpers -------------------------------------------------------------------------------------

    private static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private Map<String, JsonObject> t(String table) {
        return tables.get(table);
    }

    /** An entity of a table by id, or null (for ChatStub). */
    JsonObject row(String table, String id) {
        return id == null ? null : t(table).get(id);
    }

    private JsonObject find(String table, String id) {
        JsonObject o = id == null ? null : t(table).get(id);
        if (o == null) throw new ApiError(300, "NOT_FOUND : " + table + " " + id);
        return o;
    }

    private static JsonArray arr(JsonObject o, String k) {
        if (!o.has(k)) o.add(k, new JsonArray());
        return o.getAsJsonArray(k);
    }

    private static boolean has(JsonArray a, String v) {
        return a.contains(new JsonPrimitive(v));
    }

    private static List<String> ids(String csv) {
        List<String> l = new ArrayList<>();
        if (csv != null) for (String s : csv.split(",")) if (!s.trim().isEmpty()) l.add(s.trim());
        return l;
    }

    private String newId() {
        return String.valueOf(++nextId);
    }

    private String secret() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    private static JsonObject success(boolean ok) {
        JsonObject o = new JsonObject();
        o.addProperty("success", ok);
        return o;
    }

    /** Copy without the store's own "_" fields. */
    private static JsonObject pub(JsonObject o) {
        JsonObject r = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) if (!e.getKey().startsWith("_")) r.add(e.getKey(), e.getValue().deepCopy());
        return r;
    }

    private String img(String key) {
        return base + "img/" + key + ".png";
    }

    /** A page of items from an anchor that is the offset as text, as {key: [...], anchor, has_more}. */
    private <T> JsonObject page(Call c, String key, List<T> all, java.util.function.Function<T, JsonElement> view) {
        int from = Integer.parseInt(c.opt("anchor", "0").replaceAll("\\D", "").isEmpty() ? "0" : c.opt("anchor", "0").replaceAll("\\D", ""));
        int to = Math.min(all.size(), from + c.count());
        JsonArray a = new JsonArray();
        for (T x : all.subList(Math.min(from, to), to)) a.add(view.apply(x));
        JsonObject o = new JsonObject();
        o.add(key, a);
        o.addProperty("anchor", to < all.size() ? String.valueOf(to) : ""); // the app reads an empty anchor as the last page
        o.addProperty("has_more", to < all.size());
        o.addProperty("hasMore", to < all.size());
        o.addProperty("totalCount", all.size());
        o.addProperty("total_count", all.size());
        return o;
    }

    // ---- views ---------------------------------------------------------------------------------------

    JsonObject user(JsonObject u) {
        JsonObject o = pub(u);
        String id = str(u, "uid");
        o.addProperty("name", str(u, "first_name") + " " + str(u, "last_name"));
        String pic = u.has("_photo") ? "p" + str(u, "_photo") : "u" + id;
        for (String k : new String[]{"pic50x50", "pic128x128", "pic190x190", "pic640x480", "pic_full", "pic_3"}) o.addProperty(k, img(pic));
        o.addProperty("url_profile", base + "profile/" + id);
        o.addProperty("ref", "user:" + id);
        return o;
    }

    JsonObject group(JsonObject g) {
        JsonObject o = pub(g);
        String id = str(g, "uid");
        String pic = g.has("_photo") ? "p" + str(g, "_photo") : "g" + id;
        o.addProperty("picAvatar", img(pic));
        o.addProperty("members_count", arr(g, "_members").size());
        JsonObject photo = new JsonObject();
        photo.addProperty("pic190x190", img(pic));
        o.add("main_photo", photo);
        o.addProperty("ref", "group:" + id);
        return o;
    }

    private JsonObject likes(String likeId, JsonArray who, String me) {
        JsonObject l = new JsonObject();
        l.addProperty("like_id", likeId);
        l.addProperty("count", who.size());
        l.addProperty("self", me != null && has(who, me));
        l.addProperty("like_possible", me != null && !me.isEmpty());
        return l;
    }

    private List<JsonObject> commentsOf(String discussion) {
        return t("comments").values().stream().filter(x -> discussion.equals(str(x, "discussion_id"))).collect(Collectors.toList());
    }

    JsonObject video(JsonObject v, String me) {
        JsonObject o = pub(v);
        String id = str(v, "id");
        boolean live = "ONLINE".equals(str(v, "status"));
        for (String k : new String[]{"thumbnail_url", "small_thumbnail_url", "big_thumbnail_url", "high_thumbnail_url", "hd_thumbnail_url", "base_thumbnail_url"})
            o.addProperty(k, img("v" + id));
        String media = base + "media/" + id + ".m3u8";
        o.addProperty(live ? "url_live_hls" : "url_hls", media);
        if (live) o.addProperty("content_type", "live_hls"); // on air: a live stream; a recording keeps its type
        o.addProperty("permalink", base + "video/" + id);
        JsonArray likes = arr(v, "_likes");
        o.add("like_summary", likes("movie:" + id, likes, me));
        o.addProperty("likes_count", likes.size());
        int comments = commentsOf(id).size();
        o.addProperty("comments_count", comments);
        JsonObject d = new JsonObject();
        d.addProperty("discussion_id", id);
        d.addProperty("discussion_type", "MOVIE");
        d.addProperty("comments_count", comments);
        o.add("discussion_summary", d);
        if (v.has("_place")) o.addProperty("place_ref", "place:" + str(v, "_place"));
        if (live) {
            JsonObject s = new JsonObject();
            s.addProperty("url_hls", media);
            s.addProperty("online_viewers", v.has("_viewers") ? v.get("_viewers").getAsInt() : 0);
            s.addProperty("ok_donates_support", !v.has("_donates_disabled"));
            if (chatServer != null) {
                s.addProperty("chat_server", chatServer);
                String login = secret();
                chatLogins.put(login, new String[]{id, me == null ? "" : me});
                s.addProperty("login_string", login);
            }
            o.add("live_stream", s);
            JsonObject stats = new JsonObject(); // the card's viewer count
            stats.add("viewers_peak", s.get("online_viewers"));
            stats.addProperty("total_likes", likes.size());
            stats.addProperty("total_comments", comments);
            o.add("live_movie_stats", stats);
        } else {
            o.addProperty("url_chat_archive", base + "chat/" + id);
        }
        if (v.has("_stats")) o.add("live_movie_stats", v.get("_stats").deepCopy());
        o.addProperty("ref", "video:" + id);
        return o;
    }

    /** A karaoke song's row (its lyrics and duration), or null. */
    synchronized JsonObject song(String id) {
        return t("karaoke").get(id);
    }

    /** A mask's scene (the shader text a mask download holds), or null. */
    synchronized String maskScene(String id) {
        for (JsonElement e : masks.getAsJsonArray("masks"))
            if (id.equals(str(e.getAsJsonObject(), "id"))) return str(e.getAsJsonObject(), "_scene");
        return null;
    }

    // ---- publishing (PublishReceiver) ----------------------------------------------------------------

    /** The id of the live video whose stream key this is, now on air; null when there is none. */
    synchronized String onAir(String key) {
        for (JsonObject v : t("videos").values()) {
            if (key.equals(str(v, "_stream_key")) && "ONLINE".equals(str(v, "status"))) {
                if (!v.has("_on_air_ms")) v.addProperty("_on_air_ms", System.currentTimeMillis());
                return str(v, "id");
            }
        }
        return null;
    }

    synchronized boolean isLive(String id) {
        JsonObject v = t("videos").get(id);
        return v != null && "ONLINE".equals(str(v, "status"));
    }

    /**
     * The publisher ended the stream: the video is a recording of the time on air, with its live statistics
     * (likes, the chat's comments, view time as the sum of each viewer's time in the chat while on air, the chat's
     * viewers' peak, the comments per minute).
     */
    synchronized void ended(String id) {
        JsonObject v = t("videos").get(id);
        if (v == null || !"ONLINE".equals(str(v, "status"))) return;
        long start = v.has("_on_air_ms") ? v.get("_on_air_ms").getAsLong() : System.currentTimeMillis(), end = System.currentTimeMillis();
        v.addProperty("status", "OK");
        v.addProperty("duration", end - start);
        v.addProperty("_viewers", 0);
        int peak = v.has("_viewers_peak") ? v.get("_viewers_peak").getAsInt() : 0;
        JsonArray comments = arr(v, "_chat_texts_ms");
        JsonObject st = new JsonObject();
        st.addProperty("total_likes", arr(v, "_likes").size());
        st.addProperty("total_comments", comments.size());
        long viewTime = 0;
        for (JsonElement e : arr(v, "_visits_ms")) { // [join, leave]; one still in counts up to the end
            JsonArray visit = e.getAsJsonArray();
            viewTime += Math.max(0, (visit.size() > 1 ? Math.min(end, visit.get(1).getAsLong()) : end) - Math.max(start, visit.get(0).getAsLong()));
        }
        st.addProperty("total_view_time", viewTime);
        st.addProperty("viewers_peak", peak);
        st.addProperty("song_count", v.has("_songs") ? v.get("_songs").getAsInt() : 0);
        JsonObject h = new JsonObject();
        h.addProperty("start", start);
        h.addProperty("step", 60);
        JsonArray perMinute = new JsonArray(), viewers = new JsonArray();
        for (long m = start; m <= end; m += 60000) {
            long from = m;
            int n = 0;
            for (JsonElement ms : comments) if (ms.getAsLong() >= from && ms.getAsLong() < from + 60000) n++;
            perMinute.add(n);
            viewers.add(peak);
        }
        h.add("comments", perMinute);
        h.add("viewers_peak", viewers);
        st.add("history", h);
        v.add("_stats", st);
    }

    JsonObject comment(JsonObject cm, String me) {
        JsonObject o = pub(cm);
        o.addProperty("author_type", "USER");
        o.addProperty("author_ref", "user:" + str(cm, "author_id"));
        o.add("like_summary", likes("comment:" + str(cm, "id"), arr(cm, "_likes"), me));
        JsonObject attrs = new JsonObject();
        // l: may be liked, d: may be deleted (by its author and the video's owner), s: may be marked as spam
        String flags = me != null && !me.isEmpty() ? "l" : "";
        if (!flags.isEmpty() && (me.equals(str(cm, "author_id")) || me.equals(str(t("videos").get(str(cm, "discussion_id")), "owner_id")))) flags += ",d";
        if (!flags.isEmpty() && !me.equals(str(cm, "author_id"))) flags += ",s";
        attrs.addProperty("flags", flags);
        o.add("attrs", attrs);
        o.add("attachments", arr(cm, "_attachments").deepCopy()); // its photos: id, type, photo_id
        o.addProperty("ref", "comment:" + str(cm, "id"));
        return o;
    }

    JsonObject channel(JsonObject ch, String me) {
        JsonObject o = pub(ch);
        String id = str(ch, "id");
        o.addProperty("icon_url", img("c" + id));
        o.addProperty("image_url", img("c" + id));
        o.addProperty("image_base_url", img("c" + id));
        JsonArray subs = arr(ch, "_subscribers");
        o.addProperty("subscriber_count", subs.size());
        o.addProperty("subscribed", me != null && has(subs, me));
        List<JsonObject> movies = videosOf(ch);
        o.addProperty("total_movies", movies.size());
        o.addProperty("total_views", movies.stream().mapToInt(v -> v.has("total_views") ? v.get("total_views").getAsInt() : 0).sum());
        movies.stream().filter(v -> "ONLINE".equals(str(v, "status"))).findFirst().ifPresent(v -> {
            o.addProperty("channel_online", true);
            o.addProperty("live_movie_id", str(v, "id"));
        });
        o.addProperty("ref", "channel:" + id);
        return o;
    }

    JsonObject place(JsonObject p) {
        JsonObject o = pub(p);
        o.addProperty("ref", "place:" + str(p, "id"));
        return o;
    }

    private List<JsonObject> videosOf(JsonObject ch) {
        String id = str(ch, "id");
        return t("videos").values().stream().filter(v -> id.equals(str(v, "_channel"))).collect(Collectors.toList());
    }

    /** Users, groups and places that a list of videos names, as the "entities" block and batch results read. */
    private JsonObject entities(Collection<JsonObject> videos) {
        JsonObject e = new JsonObject();
        JsonArray users = new JsonArray(), groups = new JsonArray(), places = new JsonArray(), vids = new JsonArray();
        Set<String> seen = new java.util.HashSet<>();
        for (JsonObject v : videos) {
            String o = str(v, "owner_id"), g = str(v, "group_id"), pl = str(v, "_place");
            if (o != null && seen.add("u" + o) && t("users").containsKey(o)) users.add(user(t("users").get(o)));
            if (g != null && seen.add("g" + g) && t("groups").containsKey(g)) groups.add(group(t("groups").get(g)));
            if (pl != null && seen.add("p" + pl) && t("places").containsKey(pl)) places.add(place(t("places").get(pl)));
        }
        e.add("users", users);
        e.add("groups", groups);
        e.add("places", places);
        return e;
    }

    private JsonObject videoPage(Call c, List<JsonObject> all) {
        JsonObject o = page(c, "videos", all, v -> video(v, c.uid));
        List<JsonObject> shown = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("videos")) shown.add(t("videos").get(str(e.getAsJsonObject(), "id")));
        o.add("entities", entities(shown));
        return ownerIds(o, "", shown);
    }

    /** The owner user and group ids of videos or channels, as the keys later batch calls take their ids from. */
    private static JsonObject ownerIds(JsonObject o, String prefix, Collection<JsonObject> items) {
        JsonArray owners = new JsonArray(), groups = new JsonArray();
        for (JsonObject v : items) {
            String g = str(v, "group_id"), u = str(v, "owner_id");
            if (g != null && !has(groups, g)) groups.add(g);
            if (g == null && u != null && !has(owners, u)) owners.add(u);
        }
        o.add(prefix + "owner_ids", owners);
        o.add(prefix + (prefix.isEmpty() ? "group_ids" : "owner_group_ids"), groups);
        if (!prefix.isEmpty()) o.add(prefix + "owner_user_ids", owners);
        return o;
    }

    private JsonObject channels(Call c, List<JsonObject> all) {
        JsonObject o = page(c, "channels", all, ch -> channel(ch, c.uid));
        JsonArray ids = new JsonArray();
        List<JsonObject> shown = new ArrayList<>();
        for (JsonElement e : o.getAsJsonArray("channels")) {
            ids.add(str(e.getAsJsonObject(), "id"));
            shown.add(t("channels").get(str(e.getAsJsonObject(), "id")));
        }
        o.add("channel_ids", ids);
        return ownerIds(o, "channel_", shown);
    }

    /** May the signed-in user see this video (private owners show theirs to subscribers and themselves). */
    private boolean visible(JsonObject v, String me) {
        if (!"RESTRICTED".equals(str(v, "privacy"))) return true;
        // for friends: the owner's friends, or a group's members
        boolean friend = v.has("_friends_only") && me != null && (str(v, "group_id") != null
                ? has(arr(find("groups", str(v, "group_id")), "_members"), me) : has(arr(find("users", str(v, "owner_id")), "_friends"), me));
        return me != null && (me.equals(str(v, "owner_id")) || has(arr(v, "_restricted_to"), me) || friend);
    }

    private List<JsonObject> videos(String me, Predicate<JsonObject> f) {
        // a link-only video is opened by its link (video.get), listed to its owner only
        List<JsonObject> l = t("videos").values().stream().filter(v -> visible(v, me) && (!"LINK".equals(str(v, "privacy")) || str(v, "owner_id").equals(me))
                && f.test(v)).collect(Collectors.toList());
        l.sort((a, b) -> Long.compare(b.get("created_ms").getAsLong(), a.get("created_ms").getAsLong()));
        return l;
    }

    private void event(String owner, String type, String actor, String subjectType, String subjectId, String actionRef) {
        if (owner == null || owner.equals(actor)) return;
        JsonObject e = new JsonObject();
        String id = newId();
        e.addProperty("id", id);
        e.addProperty("_owner", owner);
        e.addProperty("type", type);
        e.addProperty("actor_ref", "user:" + actor);
        e.addProperty("subject_type", subjectType);
        e.addProperty("subject_id", subjectId);
        if (actionRef != null) e.addProperty("action_ref", actionRef);
        e.addProperty("timestamp", System.currentTimeMillis());
        e.addProperty("_unread", true);
        t("events").put(id, e);
    }

    /** A new session for a user ("" for anonymous), in the form SessionParser reads. */
    private JsonObject session(String uid, boolean withToken) {
        String key = secret();
        sessions.put(key, uid);
        JsonObject o = new JsonObject();
        o.addProperty("session_key", key);
        o.addProperty("session_secret_key", secret());
        o.addProperty("api_server", base);
        if (!uid.isEmpty()) {
            o.addProperty("uid", uid);
            o.addProperty("auth_hash", secret());
            if (withToken) {
                String token = secret();
                tokens.put(token, uid);
                o.addProperty("auth_token", token);
            }
        }
        return o;
    }

    private JsonObject loginAs(JsonObject u, boolean withToken) {
        if (u.has("_blocked") && u.get("_blocked").getAsBoolean()) throw new ApiError(401, "AUTH_LOGIN : BLOCKED");
        return session(str(u, "uid"), withToken);
    }

    private JsonObject userByLogin(String login) {
        for (JsonObject u : t("users").values())
            if (login.equalsIgnoreCase(str(u, "_login")) || login.equals(str(u, "_phone")) || login.equals(str(u, "uid"))) return u;
        return null;
    }

    private JsonObject userByToken(String token) {
        String uid = tokens.get(token);
        if (uid == null) throw new ApiError(401, "AUTH_LOGIN : INVALID_CREDENTIALS");
        return find("users", uid);
    }

    /** The account a Google ID token names: its claims (sub, email, given_name, family_name). */
    private static JsonObject googleAccount(String idToken) {
        // A Google ID token is a signed JWT: three base64url parts joined by dots. This stub
        // decodes the whole token as a single base64url JSON object of claims, so a real
        // three-part token fails to decode because of its dots. It also checks no signature,
        // issuer, audience or expiry, which Google's token verification does.
        return JsonParser.parseString(new String(Base64.getUrlDecoder().decode(idToken), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static List<String> passwordErrors(String pw) {
        List<String> l = new ArrayList<>();
        if (pw.length() < 6) l.add("validate.min_length");
        if (!pw.matches(".*\\d.*")) l.add("validate.no_digits");
        return l;
    }

    // ---- method table --------------------------------------------------------------------------------

    private void register() {
        on("batch.execute", false, this::batch);

        // auth
        on("auth.login", false, c -> {
            JsonObject u = userByLogin(c.req("user_name"));
            if (u == null || !c.req("password").equals(str(u, "_password"))) throw new ApiError(401, "AUTH_LOGIN : INVALID_CREDENTIALS");
            return loginAs(u, "true".equals(c.opt("gen_token", "false")));
        });
        on("auth.loginByToken", false, c -> loginAs(userByToken(c.req("token")), false));
        on("auth.loginFromApp", false, c -> {
            String appSession = c.opt("app_session_key", null);
            if (appSession != null) return loginAs(find("users", sessions.get(appSession)), true);
            return loginAs(userByToken(c.req("token")), true);
        });
        on("auth.anonymLogin", false, c -> {
            c.req("session_data");
            return session("", false);
        });
        // Google: the ID token's account (its e-mail) signs in the user linked to it; one linked to nobody is a new social
        // account, answered with a registration token (error field registration_token) that finishRegistration takes.
        // Facebook/VK: any non-empty token signs in the seed user named for that provider.
        on("auth.loginBySocialConnection", false, c -> {
            String provider = c.req("social_provider").toLowerCase(Locale.ROOT);
            String token = c.opt("social_access_token", c.opt("code", null));
            if (token == null) throw new ApiError(100, "PARAM : Missing required parameter social_access_token");
            if (provider.equals("google_plus")) {
                String email = str(googleAccount(token), "email");
                for (JsonObject u : t("users").values()) if (email.equalsIgnoreCase(str(u, "_google"))) return loginAs(u, true);
                String regToken = secret();
                tokens.put("google:" + regToken, token);
                throw new ApiError(401, "AUTH_LOGIN : INVALID_CREDENTIALS", "registration_token", regToken);
            }
            for (JsonObject u : t("users").values()) if (has(arr(u, "_social"), provider)) return loginAs(u, true);
            throw new ApiError(401, "AUTH_LOGIN : INVALID_CREDENTIALS");
        });
        on("auth.loginByRegistration", false, c -> {
            JsonObject u = userByToken(c.req("registration_token"));
            if (!str(u, "uid").equals(c.req("uid"))) throw new ApiError(401, "AUTH_LOGIN : INVALID_CREDENTIALS");
            return loginAs(u, true);
        });
        on("auth.expireSession", true, c -> {
            sessions.remove(c.p.get("session_key"));
            return success(true);
        });
        on("users.changePassword", true, c -> {
            JsonObject u = find("users", c.me());
            // a wrong old password: the app's error parser knows this answer (ErrorUtils, WRONG_PASSWORD); the session stays
            if (!c.req("old_password").equals(str(u, "_password"))) throw new ApiError(401, "AUTH_LOGIN : errors.user.password.wrong");
            List<String> errs = passwordErrors(c.req("password"));
            if (!errs.isEmpty()) throw new ApiError(4, String.join(",", errs));
            u.addProperty("_password", c.req("password"));
            // the app keeps the auth token the answer carries (ChangePasswordTask)
            JsonObject o = success(true);
            String token = secret();
            tokens.put(token, str(u, "uid"));
            o.addProperty("auth_token", token);
            return o;
        });

        // registration and restore by phone: the store makes the SMS code
        on("registerV2.verifyPhone", false, c -> {
            String phone = c.req("phone");
            String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
            smsCodes.put(phone, code);
            JsonObject o = new JsonObject();
            String sid = secret();
            tokens.put("phone:" + sid, phone);
            o.addProperty("session_id", sid);
            o.addProperty("phone", phone);
            o.addProperty("used_call_ui", false);
            return o;
        });
        // the phone verification service (VerificationController): checks the code it sent for a verification session
        on("verification.checkCode", false, c -> {
            String phone = tokens.get("phone:" + c.req("session_id"));
            if (phone == null || !c.req("code").equals(smsCodes.get(phone))) throw new ApiError(4, "PARAM : errors.code.wrong");
            return success(true);
        });
        on("registerV2.startWithLibverify", false, c -> {
            String phone = tokens.get("phone:" + c.req("session_id"));
            if (phone == null || !c.req("token").equals(smsCodes.get(phone))) throw new ApiError(4, "PARAM : errors.code.wrong");
            JsonObject o = new JsonObject();
            JsonObject u = userByLogin(phone);
            String regToken = secret();
            if (u == null) {
                u = new JsonObject();
                String id = newId();
                u.addProperty("uid", id);
                u.addProperty("_phone", phone);
                u.addProperty("_login", phone);
                u.addProperty("first_name", "");
                u.addProperty("last_name", "");
                t("users").put(id, u);
                o.addProperty("account_recovery", false);
            } else {
                o.addProperty("account_recovery", true);
                JsonObject other = user(u);
                other.addProperty("login", str(u, "_login"));
                o.add("other_user", other);
            }
            tokens.put(regToken, str(u, "uid"));
            o.addProperty("token", regToken);
            o.addProperty("uid", str(u, "uid"));
            o.addProperty("login", str(u, "_login"));
            o.addProperty("login_taken", o.get("account_recovery").getAsBoolean());
            o.addProperty("password_present", u.has("_password"));
            o.addProperty("phone", phone);
            JsonObject r = new JsonObject();
            r.add("registration", o);
            return r;
        });
        on("registerV2.updateCredentials", false, c -> {
            JsonObject u = userByToken(c.req("registration_token"));
            String login = c.req("login");
            JsonObject other = userByLogin(login);
            List<String> pwErr = passwordErrors(c.req("password"));
            JsonObject o = new JsonObject();
            boolean loginOk = other == null || other == u;
            o.addProperty("login_ok", loginOk);
            JsonArray le = new JsonArray();
            if (!loginOk) le.add("errors.user-uniquename.yet-exists");
            o.add("login_error_codes", le);
            o.addProperty("password_ok", pwErr.isEmpty());
            JsonArray pe = new JsonArray();
            pwErr.forEach(pe::add);
            o.add("password_error_codes", pe);
            o.addProperty("success", loginOk && pwErr.isEmpty());
            if (loginOk && pwErr.isEmpty()) {
                u.addProperty("_login", login);
                u.addProperty("_password", c.req("password"));
                o.addProperty("token", c.req("registration_token"));
            }
            return o;
        });
        on("registerV2.finishRegistration", false, c -> {
            // a new Google account's registration makes its user, named from the account
            String idToken = tokens.remove("google:" + c.req("registration_token"));
            JsonObject u = idToken == null ? userByToken(c.req("registration_token")) : new JsonObject();
            if (idToken != null) {
                JsonObject account = googleAccount(idToken);
                String id = newId();
                u.addProperty("uid", id);
                u.addProperty("_google", str(account, "email"));
                u.addProperty("first_name", str(account, "given_name"));
                u.addProperty("last_name", str(account, "family_name"));
                t("users").put(id, u);
            }
            JsonObject o = loginAs(u, true);
            o.addProperty("token", o.get("auth_token").getAsString());
            return o;
        });
        on("restore.startWithRegistration", false, c -> {
            JsonObject u = userByToken(c.req("registration_token"));
            String token = secret();
            tokens.put(token, str(u, "uid"));
            JsonObject o = new JsonObject();
            o.addProperty("token", token);
            o.addProperty("login", str(u, "_login"));
            o.addProperty("user_restore_token", token);
            return o;
        });
        on("restore.updatePassword", false, c -> {
            JsonObject u = userByToken(c.req("token"));
            List<String> errs = passwordErrors(c.req("password"));
            JsonObject o = new JsonObject();
            o.addProperty("password_ok", errs.isEmpty());
            JsonArray pe = new JsonArray();
            errs.forEach(pe::add);
            o.add("password_error_codes", pe);
            o.addProperty("success", errs.isEmpty());
            if (errs.isEmpty()) u.addProperty("_password", c.req("password"));
            o.addProperty("token", c.req("token"));
            return o;
        });
        on("restore.finishRestore", false, c -> {
            JsonObject o = loginAs(userByToken(c.req("token")), true);
            o.addProperty("token", o.get("auth_token").getAsString());
            return o;
        });

        // users
        on("users.getCurrentUser", true, c -> user(find("users", c.me())));
        on("users.getInfo", false, c -> {
            JsonArray a = new JsonArray();
            // uids may come empty from a batch supplier that found nobody
            for (String id : ids(c.opt("uids", ""))) if (t("users").containsKey(id)) a.add(user(t("users").get(id)));
            return a;
        });
        on("odkl_user.getInfo", false, c -> { // with odkl_mobile, the signed-in user's own phone as "mobile"
            JsonArray a = methods.get("users.getInfo").h.handle(c).getAsJsonArray();
            for (JsonElement e : a) if (str(e.getAsJsonObject(), "uid").equals(c.uid) && c.opt("fields", "").contains("odkl_mobile"))
                e.getAsJsonObject().addProperty("mobile", str(find("users", c.uid), "_phone"));
            return a;
        });
        on("users.setProfileData", true, c -> {
            JsonObject u = find("users", c.me());
            for (String k : new String[]{"first_name", "last_name"}) if (c.p.containsKey(k)) u.addProperty(k, c.p.get(k).trim());
            if (c.p.containsKey("gender")) u.addProperty("gender", "1".equals(c.p.get("gender")) ? "male" : "female");
            return success(true);
        });
        on("users.getLanguagesSpoken", true, c -> {
            JsonArray mine = arr(find("users", c.me()), "_languages"), a = new JsonArray();
            for (JsonElement e : languages) {
                JsonObject l = e.getAsJsonObject().deepCopy();
                l.addProperty("spoken", has(mine, str(l, "code")));
                a.add(l);
            }
            JsonObject o = new JsonObject();
            o.add("languagesSpoken", a);
            return o;
        });
        on("users.setLanguagesSpoken", true, c -> {
            JsonArray a = new JsonArray();
            ids(c.opt("languages_spoken", "")).forEach(a::add);
            find("users", c.me()).add("_languages", a);
            return success(true);
        });
        on("friends.get", true, c -> arr(find("users", c.me()), "_friends").deepCopy());
        on("group.join", true, c -> {
            JsonArray m = arr(find("groups", c.req("group_id")), "_members");
            if (!has(m, c.me())) m.add(c.me());
            return success(true);
        });

        // videos and streams
        on("video.get", false, c -> {
            JsonArray a = new JsonArray();
            for (String id : ids(c.req("vids"))) {
                JsonObject v = t("videos").get(id);
                if (v != null && visible(v, c.uid)) a.add(video(v, c.uid));
            }
            JsonObject o = new JsonObject();
            o.add("videos", a);
            List<JsonObject> shown = new ArrayList<>();
            for (JsonElement e : a) shown.add(t("videos").get(str(e.getAsJsonObject(), "id")));
            return ownerIds(o, "", shown);
        });
        // by ids, or a feed (vt) of a user (uid), a group (gid) or the signed-in user
        on("video.getVideos", false, c -> {
            if (c.p.containsKey("vids")) return methods.get("video.get").h.handle(c);
            String vt = c.opt("vt", "UPLOADED"), gid = c.opt("gid", null), uid = c.opt("uid", gid == null ? c.uid : null);
            return videoPage(c, videos(c.uid, v -> {
                boolean mine = gid != null ? gid.equals(str(v, "group_id")) : uid != null && uid.equals(str(v, "owner_id")) && str(v, "group_id") == null;
                switch (vt) {
                    case "UPLOADED": return mine && v.has("_uploaded"); // uploaded files, no broadcasts
                    case "LIVE_APP": case "LIVE_TV_APP": return mine && !v.has("_uploaded"); // broadcasts, on air or recorded
                    case "LIKED": return uid != null && has(arr(v, "_likes"), uid);
                    case "LIVE_SUB": return "ONLINE".equals(str(v, "status")) && v.has("_channel")
                            && has(arr(t("channels").get(str(v, "_channel")), "_subscribers"), c.me());
                    default: return false; // history, watch later, purchases, pins: the store keeps none
                }
            }));
        });
        on("group.getUserGroupsInfo", true, c -> {
            String who = c.opt("uid", c.me());
            JsonArray a = new JsonArray();
            for (JsonObject g : t("groups").values()) if (has(arr(g, "_admins"), who)) { // the groups one can stream as
                JsonObject x = group(g);
                x.addProperty("groupId", str(g, "uid"));
                a.add(x);
            }
            JsonObject o = new JsonObject();
            o.add("userGroups", a);
            JsonArray gids = new JsonArray();
            for (JsonElement g : a) gids.add(str(g.getAsJsonObject(), "uid"));
            o.add("group_ids", gids);
            return o;
        });
        on("translations.getByMarker", false, c -> {
            JsonObject all = translations.has(c.opt("locale", "en")) ? translations.getAsJsonObject(c.opt("locale", "en")) : translations.getAsJsonObject("en");
            JsonObject tr = new JsonObject();
            for (String k : ids(c.opt("keys", ""))) if (all.has(k)) tr.add(k, all.get(k));
            JsonObject o = new JsonObject();
            o.add("translations", tr);
            o.addProperty("invariant", false);
            o.addProperty("modified", "1");
            return o;
        });
        on("messagesV2.getAttachedResources", false, c -> {
            // the comments' photo attachments that attach_ids names, with the asked photo sizes ("attachment_photo.<size>")
            JsonArray found = new JsonArray();
            for (String id : ids(c.opt("attach_ids", ""))) for (JsonObject cm : t("comments").values()) for (JsonElement e : arr(cm, "_attachments")) {
                if (!id.equals(str(e.getAsJsonObject(), "id"))) continue;
                JsonObject a = e.getAsJsonObject().deepCopy();
                for (String f : ids(c.opt("fields", ""))) if (f.startsWith("attachment_photo.")) a.addProperty(f.substring(17), img("p" + str(a, "photo_id")));
                found.add(a);
            }
            JsonObject o = new JsonObject();
            o.add("attachments", found);
            return o;
        });
        on("registerV2.getPrivacyPolicy", false, c -> {
            JsonObject o = success(true), p = new JsonObject();
            p.addProperty("link", base + "privacy");
            p.addProperty("version", policyVersion);
            o.add("policy", p);
            return o;
        });
        on("users.acceptPrivacyPolicy", true, c -> {
            if (Long.parseLong(c.req("version")) != policyVersion) throw new ApiError(100, "PARAM : version is not the current policy");
            find("users", c.me()).addProperty("_policy", policyVersion);
            return success(true);
        });
        on("group.getInfo", false, c -> {
            JsonArray a = new JsonArray();
            for (String id : ids(c.opt("uids", ""))) if (t("groups").containsKey(id)) a.add(group(t("groups").get(id)));
            return a;
        });
        // avatars: upload slots, the upload itself (ApiStub /upload/), commit, then set as main photo
        on("photosV2.getUploadUrl", true, c -> {
            JsonObject o = new JsonObject();
            JsonArray ids = new JsonArray();
            for (int i = Integer.parseInt(c.opt("count", "1")); i > 0; i--) {
                String id = newId();
                ids.add(id);
                JsonObject ph = new JsonObject();
                ph.addProperty("id", id);
                ph.addProperty("_owner", c.opt("gid", c.me()));
                t("photos").put(id, ph);
            }
            o.add("photo_ids", ids);
            List<String> l = new ArrayList<>();
            ids.forEach(e -> l.add(e.getAsString()));
            o.addProperty("upload_url", base + "upload/" + String.join(",", l));
            return o;
        });
        on("photosV2.commit", true, c -> {
            JsonObject ph = find("photos", c.req("photo_id"));
            JsonObject r = new JsonObject();
            r.addProperty("photo_id", str(ph, "id"));
            r.addProperty("status", c.req("token").equals(str(ph, "_token")) ? "SUCCESS" : "FAILURE");
            r.addProperty("assigned_photo_id", str(ph, "id"));
            JsonArray a = new JsonArray();
            a.add(r);
            JsonObject o = new JsonObject();
            o.add("photos", a);
            return o;
        });
        on("photos.setUserMainPhoto", true, c -> {
            JsonObject ph = find("photos", c.req("photo_id"));
            if (!ph.has("_token")) throw new ApiError(300, "NOT_FOUND : photo not uploaded");
            find("users", c.me()).addProperty("_photo", str(ph, "id"));
            return success(true);
        });
        on("group.setMainPhoto", true, c -> {
            JsonObject g = find("groups", c.req("gid"));
            if (!has(arr(g, "_admins"), c.me())) throw new ApiError(10, "PERMISSION_DENIED : not an admin");
            for (JsonObject ph : t("photos").values()) if (c.req("token").equals(str(ph, "_token"))) g.addProperty("_photo", str(ph, "id"));
            return success(true);
        });
        on("video.update", true, c -> {
            JsonObject v = find("videos", c.req("vid"));
            if (!c.me().equals(str(v, "owner_id"))) throw new ApiError(10, "PERMISSION_DENIED : not the owner");
            for (String k : new String[]{"title", "description", "privacy"}) if (c.p.containsKey(k)) v.addProperty(k, c.p.get(k));
            if (c.p.containsKey("tags")) v.add("tags", JsonParser.parseString(new JsonPrimitive(c.p.get("tags")).toString()));
            // an empty answer: the app's readers (UploadVideoService, VideoUpdateProcessor) take only that as done
            return JsonNull.INSTANCE;
        });
        on("video.delete", true, c -> {
            JsonObject v = find("videos", c.req("vid"));
            if (!c.me().equals(str(v, "owner_id"))) throw new ApiError(10, "PERMISSION_DENIED : not the owner");
            t("videos").remove(c.req("vid"));
            // an empty answer: the app's reader (VideoDeleteProcessor) takes only that as done
            return JsonNull.INSTANCE;
        });
        // the feed: a MOVIE_UPLOADED item per video of the channels the user follows, newest first; stream.delete hides one
        on("stream.get", true, c -> {
            JsonArray hidden = arr(find("users", c.me()), "_hidden_feeds");
            List<JsonObject> l = videos(c.uid, v -> v.has("_channel") && has(arr(t("channels").get(str(v, "_channel")), "_subscribers"), c.me())
                    && !has(hidden, "feed:" + str(v, "id")));
            // the anchor is the date of the previous page's last item: the next page follows it, whatever was hidden since
            List<JsonObject> all = new ArrayList<>(l);
            String after = c.p.remove("anchor");
            if (after != null && !after.isEmpty()) l.removeIf(v -> v.get("created_ms").getAsLong() >= Long.parseLong(after));
            JsonObject o = page(c, "feeds", l, v -> {
                JsonObject f = new JsonObject();
                f.addProperty("type", 471);
                f.add("date_ms", v.get("created_ms"));
                f.addProperty("delete_id", "feed:" + str(v, "id"));
                JsonArray owner = new JsonArray(), target = new JsonArray();
                owner.add(str(v, "group_id") != null ? "group:" + str(v, "group_id") : "user:" + str(v, "owner_id"));
                target.add("video:" + str(v, "id"));
                f.add("owner_refs", owner);
                f.add("author_refs", owner);
                f.add("actor_refs", owner);
                f.add("target_refs", target);
                f.add("discussion_summary", video(v, c.uid).get("discussion_summary"));
                return f;
            });
            List<JsonObject> shown = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("feeds")) shown.add(t("videos").get(str(e.getAsJsonObject(), "delete_id").substring(5)));
            if (!o.get("anchor").getAsString().isEmpty()) o.addProperty("anchor", shown.isEmpty() ? "" : shown.get(shown.size() - 1).get("created_ms").getAsString());
            JsonObject ent = entities(shown);
            JsonArray vs = new JsonArray();
            shown.forEach(v -> vs.add(video(v, c.uid)));
            ent.add("videos", vs);
            o.add("entities", ent);
            JsonObject me = find("users", c.me());
            long read = me.has("_feed_read_ms") ? me.get("_feed_read_ms").getAsLong() : 0;
            o.addProperty("unread_count", all.stream().filter(v -> v.get("created_ms").getAsLong() > read).count());
            if ("true".equals(c.opt("mark_as_read", "false"))) me.addProperty("_feed_read_ms", System.currentTimeMillis());
            return o;
        });
        on("stream.delete", true, c -> {
            JsonArray hidden = arr(find("users", c.me()), "_hidden_feeds");
            if (!has(hidden, c.req("delete_id"))) hidden.add(c.req("delete_id"));
            return success(true);
        });
        on("video.createLiveVideo", true, c -> {
            String gid = c.opt("gid", null);
            if (gid != null && !has(arr(find("groups", gid), "_admins"), c.me()))
                throw new ApiError(456, "GROUP_RESTRICTION : errors.group.cannot_create_video");
            JsonObject v = new JsonObject();
            String id = newId();
            v.addProperty("id", id);
            v.addProperty("title", c.opt("title", ""));
            v.addProperty("owner_id", c.me());
            if (gid != null) v.addProperty("group_id", gid);
            v.addProperty("status", "ONLINE");
            v.addProperty("created_ms", System.currentTimeMillis());
            v.addProperty("total_views", 0);
            v.addProperty("_viewers", 0);
            v.addProperty("_stream_key", secret());
            boolean friends = "true".equals(c.opt("restricted", "false"));
            JsonArray to = new JsonArray();
            ids(c.opt("restricted_to", "")).forEach(to::add);
            v.add("_restricted_to", to);
            v.addProperty("privacy", friends || to.size() > 0 ? "RESTRICTED" : "true".equals(c.opt("direct_link_access", "false")) ? "LINK" : "PUBLIC");
            if (friends) v.addProperty("_friends_only", true);
            if ("true".equals(c.opt("block_comments", "false"))) v.addProperty("_block_comments", true);
            if ("true".equals(c.opt("donates_disabled", "false"))) v.addProperty("_donates_disabled", true);
            if (c.p.containsKey("lat")) { // the stream's place: the nearest known place within a kilometre
                double lat = Double.parseDouble(c.req("lat")), lng = Double.parseDouble(c.req("lng"));
                java.util.function.ToDoubleFunction<JsonObject> away = p -> distance(lat, lng, p.get("lat").getAsDouble(), p.get("lng").getAsDouble());
                t("places").values().stream().min(java.util.Comparator.comparingDouble(away)).filter(p -> away.applyAsDouble(p) < 1000)
                        .ifPresent(p -> v.addProperty("_place", str(p, "id")));
            }
            for (JsonObject ch : t("channels").values())
                if (c.me().equals(str(ch, "owner_id")) && gid == null || gid != null && gid.equals(str(ch, "group_id"))) v.addProperty("_channel", str(ch, "id"));
            t("videos").put(id, v);
            JsonObject o = new JsonObject();
            o.addProperty("id", id);
            o.addProperty("streamKey", str(v, "_stream_key"));
            o.addProperty("streamServer", "rtmp://" + java.net.URI.create(base).getHost() + "/live");
            o.add("altStreamServers", new JsonArray());
            o.addProperty("ok_donates_support", !v.has("_donates_disabled"));
            if (chatServer != null) { // the streamer's own chat login
                o.addProperty("chat_server", chatServer);
                String login = secret();
                chatLogins.put(login, new String[]{id, c.me()});
                o.addProperty("login_string", login);
            }
            return o;
        });
        on("video.getLivePublishServers", true, c -> {
            JsonObject o = new JsonObject(), s = new JsonObject();
            s.addProperty("url", "rtmp://" + java.net.URI.create(base).getHost() + "/live");
            JsonArray a = new JsonArray();
            a.add(s);
            o.add("servers", a);
            return o;
        });
        // catalogs: top (by views), new, total, live_tv_app (streams on air by viewers), live_tv_app_next (other streams)
        on("video.getCatalog", false, c -> {
            String cat = c.opt("catalog", "new");
            if (cat.equals("KARAOKE_TOP")) { // the karaoke songs (of a genre): lyrics and backing track at /karaoke/
                List<JsonObject> songs = new ArrayList<>();
                for (JsonObject k : t("karaoke").values()) if (!c.p.containsKey("karaoke_genre") || c.p.get("karaoke_genre").equals(str(k, "genre"))) songs.add(k);
                return page(c, "videos", songs, k -> {
                    JsonObject o = pub(k), info = new JsonObject();
                    for (String t : new String[]{"small_thumbnail_url", "big_thumbnail_url"}) o.addProperty(t, img("k" + str(k, "id")));
                    info.addProperty("url_lyrics", base + "karaoke/" + str(k, "id") + ".json");
                    info.addProperty("url_minus", base + "karaoke/" + str(k, "id") + ".mp3");
                    o.add("karaoke_info", info);
                    return o;
                });
            }
            boolean live = cat.startsWith("live_tv_app");
            List<JsonObject> l = videos(c.uid, v -> !live || "ONLINE".equals(str(v, "status")));
            if (cat.equals("top")) l.sort((a, b) -> Integer.compare(b.get("total_views").getAsInt(), a.get("total_views").getAsInt()));
            if (cat.equals("live_tv_app")) l.sort((a, b) -> Integer.compare(b.get("_viewers").getAsInt(), a.get("_viewers").getAsInt()));
            if (cat.equals("live_tv_app_next")) Collections.reverse(l);
            return videoPage(c, l);
        });
        on("video.getVideosByGeo", false, c -> {
            double n = Double.parseDouble(c.req("north_east_latitude")), e = Double.parseDouble(c.req("north_east_longitude"));
            double s = Double.parseDouble(c.req("south_west_latitude")), w = Double.parseDouble(c.req("south_west_longitude"));
            return videoPage(c, videos(c.uid, v -> {
                JsonObject p = v.has("_place") ? t("places").get(str(v, "_place")) : null;
                if (p == null) return false;
                double lat = p.get("lat").getAsDouble(), lng = p.get("lng").getAsDouble();
                return lat <= n && lat >= s && lng <= e && lng >= w;
            }));
        });
        // one node per place in the rectangle, split into places with streams on air and places with recordings
        on("video.getClustersByGeo", false, c -> {
            JsonObject page = methods.get("video.getVideosByGeo").h.handle(c).getAsJsonObject();
            Map<String, JsonObject> online = new LinkedHashMap<>(), offline = new LinkedHashMap<>();
            for (JsonElement e : page.getAsJsonArray("videos")) {
                JsonObject v = e.getAsJsonObject();
                String placeId = str(t("videos").get(str(v, "id")), "_place");
                JsonObject p = t("places").get(placeId);
                JsonObject node = ("ONLINE".equals(str(v, "status")) ? online : offline).computeIfAbsent(placeId, k -> {
                    JsonObject n = new JsonObject(), rect = new JsonObject();
                    n.add("latitude", p.get("lat"));
                    n.add("longitude", p.get("lng"));
                    for (String corner : new String[]{"south_west", "north_east"}) {
                        rect.add(corner + "_latitude", p.get("lat"));
                        rect.add(corner + "_longitude", p.get("lng"));
                    }
                    n.add("geo_rectangle", rect);
                    n.addProperty("count", 0);
                    n.add("top_videos", new JsonArray());
                    return n;
                });
                node.addProperty("count", node.get("count").getAsInt() + 1);
                node.getAsJsonArray("top_videos").add(v);
            }
            JsonObject o = new JsonObject();
            JsonArray on = new JsonArray(), off = new JsonArray();
            online.values().forEach(on::add);
            offline.values().forEach(off::add);
            o.add("online_nodes", on);
            o.add("offline_nodes", off);
            o.add("top_videos", page.get("videos"));
            o.add("entities", page.get("entities"));
            o.add("owner_ids", page.get("owner_ids"));
            o.add("group_ids", page.get("group_ids"));
            return o;
        });
        // all channels, or those of a category (filter_tags, one of a channel's tags)
        on("video.getChannels", false, c -> channels(c, t("channels").values().stream()
                .filter(ch -> !c.p.containsKey("filter_tags") || ids(str(ch, "tags")).contains(c.p.get("filter_tags"))).collect(Collectors.toList())));
        // streamers' channels: LIVE_RECOM those on air, LIVE_OWNERS the others
        on("video.getChannelsCatalog", false, c -> channels(c, t("channels").values().stream().filter(ch -> "LIVE_RECOM".equals(c.req("catalog"))
                == videosOf(ch).stream().anyMatch(v -> "ONLINE".equals(str(v, "status")))).collect(Collectors.toList())));
        on("video.getChannelsByOwner", false, c -> {
            List<String> owners = ids(c.opt("uids", "") + "," + c.opt("gids", ""));
            return channels(c, t("channels").values().stream().filter(ch -> owners.contains(str(ch, "group_id"))
                    || str(ch, "group_id") == null && owners.contains(str(ch, "owner_id"))).collect(Collectors.toList()));
        });
        on("video.getChannelMovies", false, c -> {
            List<String> cids = ids(c.req("cids"));
            for (String id : cids) find("channels", id);
            JsonObject o = videoPage(c, videos(c.uid, v -> cids.contains(str(v, "_channel"))));
            JsonArray movies = new JsonArray();
            for (String id : cids) {
                JsonObject m = new JsonObject();
                m.addProperty("channel_id", id);
                JsonArray vs = new JsonArray();
                for (JsonElement v : o.getAsJsonArray("videos")) if (id.equals(str(t("videos").get(str(v.getAsJsonObject(), "id")), "_channel"))) vs.add(v);
                m.add("videos", vs);
                movies.add(m);
            }
            o.add("channel_movies", movies);
            return o;
        });
        on("video.subscribe", true, c -> {
            JsonObject ch = find("channels", c.req("cid"));
            JsonArray subs = arr(ch, "_subscribers");
            if (!has(subs, c.me())) {
                subs.add(c.me());
                event(str(ch, "owner_id"), "SUBSCRIPTION", c.me(), "CHANNEL", str(ch, "id"), null);
            }
            return success(true);
        });
        on("video.unsubscribe", true, c -> {
            for (String id : ids(c.req("cids"))) arr(find("channels", id), "_subscribers").remove(new JsonPrimitive(c.me()));
            return success(true);
        });
        Handler byOwner = c -> {
            String owner = c.opt("gid", c.opt("uid", null));
            if (owner == null) throw new ApiError(100, "PARAM : Missing required parameter uid");
            boolean subscribe = !c.p.containsKey("_unsubscribe");
            for (JsonObject ch : t("channels").values()) {
                if (!owner.equals(str(ch, "owner_id")) && !owner.equals(str(ch, "group_id"))) continue;
                JsonArray subs = arr(ch, "_subscribers");
                subs.remove(new JsonPrimitive(c.me()));
                if (subscribe) {
                    subs.add(c.me());
                    event(str(ch, "owner_id"), "SUBSCRIPTION", c.me(), "CHANNEL", str(ch, "id"), null);
                }
            }
            return success(true);
        };
        on("video.subscribeByAlbumOwner", true, byOwner);
        on("video.unsubscribeByAlbumOwner", true, c -> {
            c.p.put("_unsubscribe", "1");
            return byOwner.handle(c);
        });
        on("video.getUserSubscriptions", true, c -> {
            String who = c.opt("uid", c.me());
            List<JsonObject> l = t("channels").values().stream().filter(ch -> has(arr(ch, "_subscribers"), who)).collect(Collectors.toList());
            return channels(c, l);
        });
        on("video.getChannelSubscribers", false, c -> {
            String owner = c.opt("gid", c.opt("uid", null));
            List<String> subs = new ArrayList<>();
            for (JsonObject ch : t("channels").values())
                if (owner != null && (owner.equals(str(ch, "owner_id")) || owner.equals(str(ch, "group_id"))))
                    for (JsonElement s : arr(ch, "_subscribers")) subs.add(s.getAsString());
            JsonObject o = page(c, "channel_subscriber_ids", subs, JsonPrimitive::new);
            if (!o.get("has_more").getAsBoolean()) o.addProperty("anchor", ""); // no anchor: the last page
            return o;
        });
        on("video.getNewSubscriptionsCount", true, c -> {
            JsonObject o = new JsonObject();
            long since = find("users", c.me()).has("_seen_ms") ? find("users", c.me()).get("_seen_ms").getAsLong() : 0;
            o.addProperty("count", videos(c.uid, v -> v.get("created_ms").getAsLong() > since
                    && t("channels").containsKey(String.valueOf(str(v, "_channel")))
                    && has(arr(t("channels").get(str(v, "_channel")), "_subscribers"), c.uid)).size());
            o.addProperty("onlineCount", videos(c.uid, v -> "ONLINE".equals(str(v, "status"))).size());
            return o;
        });
        on("video.getUploadUrl", true, c -> {
            JsonObject v = new JsonObject();
            String id = newId();
            v.addProperty("id", id);
            v.addProperty("title", c.req("file_name"));
            v.addProperty("owner_id", c.me());
            v.addProperty("status", "UPLOADING");
            v.addProperty("_uploaded", true);
            v.addProperty("created_ms", System.currentTimeMillis());
            if (c.p.containsKey("gid")) v.addProperty("group_id", c.p.get("gid"));
            for (JsonObject ch : t("channels").values())
                if (c.p.containsKey("gid") ? c.p.get("gid").equals(str(ch, "group_id")) : c.me().equals(str(ch, "owner_id")) && str(ch, "group_id") == null)
                    v.addProperty("_channel", str(ch, "id"));
            t("videos").put(id, v);
            JsonObject o = new JsonObject();
            o.addProperty("video_id", id);
            o.addProperty("upload_url", base + "upload/video/" + id);
            return o;
        });
        on("video.getMasksList", false, c -> {
            JsonObject o = new JsonObject();
            for (String k : new String[]{"masks", "filters"}) {
                JsonArray a = new JsonArray();
                for (JsonElement e : masks.getAsJsonArray(k)) a.add(pub(e.getAsJsonObject()));
                o.add(k, a);
            }
            return o;
        });
        // the seed's video_settings [{code, name, val}] with each user's own values (settings_on/settings_off: codes)
        on("video.getVideoSettings", true, c -> {
            JsonObject mine = find("users", c.me()).has("_video_settings") ? find("users", c.me()).getAsJsonObject("_video_settings") : new JsonObject();
            JsonArray list = videoSettings.deepCopy();
            for (JsonElement e : list)
                if (mine.has(str(e.getAsJsonObject(), "code"))) e.getAsJsonObject().add("val", mine.get(str(e.getAsJsonObject(), "code")));
            JsonObject o = new JsonObject();
            o.add("settings", list);
            return o;
        });
        on("video.saveVideoSettings", true, c -> {
            JsonObject u = find("users", c.me());
            if (!u.has("_video_settings")) u.add("_video_settings", new JsonObject());
            for (String code : ids(c.opt("settings_on", null))) u.getAsJsonObject("_video_settings").addProperty(code, true);
            for (String code : ids(c.opt("settings_off", null))) u.getAsJsonObject("_video_settings").addProperty(code, false);
            return success(true);
        });

        // live chat moderation
        on("video.blockLiveChatUser", true, c -> {
            JsonArray b = arr(find("users", c.me()), "_chat_blocked");
            String who = c.req("buid");
            b.remove(new JsonPrimitive(who));
            if (!"false".equals(c.opt("block", "true"))) b.add(who);
            return success(true);
        });
        on("video.checkLiveChatBlock", true, c -> {
            JsonObject o = new JsonObject();
            o.addProperty("block", has(arr(find("users", c.me()), "_chat_blocked"), c.req("buid")));
            return o;
        });
        on("video.getLiveChatBlockList", true, c -> {
            List<String> l = new ArrayList<>();
            for (JsonElement e : arr(find("users", c.me()), "_chat_blocked")) l.add(e.getAsString());
            JsonObject o = page(c, "uids", l, JsonPrimitive::new);
            JsonArray users = new JsonArray();
            for (String id : l) if (t("users").containsKey(id)) users.add(user(t("users").get(id)));
            o.add("users", users);
            return o;
        });

        // comments
        on("discussions.get", false, c -> {
            JsonObject v = find("videos", c.req("discussionId"));
            JsonObject d = new JsonObject();
            d.addProperty("id", str(v, "id"));
            d.addProperty("object_type", c.opt("discussionType", "MOVIE"));
            d.addProperty("title", str(v, "title"));
            d.addProperty("owner_uid", str(v, "owner_id"));
            d.addProperty("comments_count", commentsOf(str(v, "id")).size());
            JsonObject attrs = new JsonObject();
            boolean may;
            try {
                may = c.uid != null && mayComment(v, c.uid);
            } catch (ApiError e) {
                may = false;
            }
            attrs.addProperty("flags", may ? "c" : ""); // c: may comment
            d.add("attrs", attrs);
            JsonObject o = new JsonObject();
            o.add("discussion", d);
            o.add("entities", entities(List.of(v)));
            return o;
        });
        on("discussions.getComments", false, c -> {
            String id = c.req("discussionId");
            find("videos", id);
            List<JsonObject> l = commentsOf(id);
            l.removeIf(x -> c.uid != null && has(arr(x, "_spam"), c.uid)); // what the user marked as spam is gone for them
            l.sort((a, b) -> Long.compare(a.get("date_ms").getAsLong(), b.get("date_ms").getAsLong()));
            // anchors are "id:<comment id>": by default (BACKWARD) the comments before it (all, without one), newest
            // first; FORWARD the ones after it, oldest first; AROUND the ones about it, oldest first
            String dir = c.opt("direction", "BACKWARD"), anchor = c.opt("anchor", null);
            int at = l.size(), n = c.count(), from, to;
            if (anchor != null) {
                at = l.indexOf(find("comments", anchor.substring(anchor.indexOf(':') + 1)));
                if (at < 0) throw new ApiError(300, "NOT_FOUND : comment " + anchor);
            }
            if (dir.equals("FORWARD")) from = anchor == null ? 0 : at + 1;
            else from = Math.max(0, dir.equals("AROUND") ? at - n / 2 : at - n);
            to = Math.min(l.size(), dir.equals("BACKWARD") ? Math.max(from, at) : from + n);
            List<JsonObject> shown = new ArrayList<>(l.subList(from, to));
            if (dir.equals("BACKWARD")) Collections.reverse(shown);
            JsonObject o = new JsonObject();
            JsonArray a = new JsonArray();
            shown.forEach(x -> a.add(comment(x, c.uid)));
            o.add("comments", a);
            if (!shown.isEmpty()) o.addProperty("anchor", "id:" + str(shown.get(shown.size() - 1), "id"));
            o.addProperty("has_more", dir.equals("BACKWARD") ? from > 0 : to < l.size());
            JsonArray users = new JsonArray();
            l.stream().map(x -> str(x, "author_id")).distinct().forEach(users::add);
            o.add("user_ids", users);
            JsonArray attachments = new JsonArray();
            for (JsonObject sc : shown) for (JsonElement att : arr(sc, "_attachments")) attachments.add(att.getAsJsonObject().get("id"));
            o.add("attachment_ids", attachments);
            return o;
        });
        on("discussions.addDiscussionComment", true, c -> {
            JsonObject v = find("videos", c.req("entityId"));
            mayComment(v, c.me());
            JsonObject cm = new JsonObject();
            String id = newId();
            cm.addProperty("id", id);
            cm.addProperty("discussion_id", str(v, "id"));
            cm.addProperty("author_id", c.me());
            if (c.req("comment").trim().isEmpty()) throw new ApiError(100, "PARAM : comment is blank");
            cm.addProperty("text", c.req("comment"));
            cm.addProperty("date_ms", System.currentTimeMillis());
            if (c.p.containsKey("reply_to_comment_id")) {
                JsonObject to = find("comments", c.p.get("reply_to_comment_id"));
                cm.addProperty("reply_to_comment_id", str(to, "id"));
                cm.addProperty("reply_to_id", str(to, "author_id"));
                cm.addProperty("reply_to_type", "USER");
            }
            t("comments").put(id, cm);
            event(str(v, "owner_id"), "COMMENT", c.me(), "MOVIE", str(v, "id"), "comment:" + id);
            JsonObject o = new JsonObject();
            o.add("comment", comment(cm, c.me()));
            return o;
        });
        on("discussions.deleteDiscussionComment", true, c -> {
            JsonObject cm = find("comments", c.req("comment_id"));
            JsonObject v = find("videos", str(cm, "discussion_id"));
            if (!c.me().equals(str(cm, "author_id")) && !c.me().equals(str(v, "owner_id")))
                throw new ApiError(10, "PERMISSION_DENIED : not the author");
            t("comments").remove(str(cm, "id"));
            return success(true);
        });
        on("discussions.markCommentAsSpam", true, c -> {
            JsonObject cm = find("comments", c.req("comment_id"));
            JsonArray spam = arr(cm, "_spam");
            if (!has(spam, c.me())) spam.add(c.me());
            return success(true);
        });

        // likes: like_id is "movie:<vid>" or "comment:<id>"
        on("like.like", true, c -> like(c, true));
        on("like.unlike", true, c -> like(c, false));
        on("like.getInfo", false, c -> {
            JsonObject target = likeTarget(c.req("like_id"));
            List<String> who = new ArrayList<>();
            for (JsonElement e : arr(target, "_likes")) who.add(e.getAsString());
            JsonObject o = likes(c.req("like_id"), arr(target, "_likes"), c.uid);
            JsonObject users = page(c, "users", who, id -> user(find("users", id)));
            JsonArray ids = new JsonArray();
            for (JsonElement u : users.getAsJsonArray("users")) ids.add(str(u.getAsJsonObject(), "uid"));
            users.add("user_ids", ids);
            for (Map.Entry<String, JsonElement> e : users.entrySet()) o.add(e.getKey(), e.getValue());
            return o;
        });

        // search and places
        on("search.quick", false, c -> {
            String q = c.req("query").toLowerCase(Locale.ROOT);
            String types = c.opt("types", "USER,GROUP,VIDEO").toUpperCase(Locale.ROOT);
            JsonArray found = new JsonArray(), userIds = new JsonArray(), groupIds = new JsonArray(), ownerUsers = new JsonArray(), ownerGroups = new JsonArray();
            if (types.contains("USER")) for (JsonObject u : t("users").values())
                if ((str(u, "first_name") + " " + str(u, "last_name")).toLowerCase(Locale.ROOT).contains(q)) userIds.add(str(u, "uid"));
            if (types.contains("GROUP")) for (JsonObject g : t("groups").values())
                if (str(g, "name").toLowerCase(Locale.ROOT).contains(q)) groupIds.add(str(g, "uid"));
            boolean liveOnly = types.contains("VIDEO_LIVE") || c.opt("filters", "").contains("LIVE_APP");
            List<JsonObject> vids = types.contains("VIDEO") ? videos(c.uid, v -> str(v, "title").toLowerCase(Locale.ROOT).contains(q)
                    && (!liveOnly || "ONLINE".equals(str(v, "status")))) : List.of();
            for (JsonObject v : vids) {
                if (str(v, "owner_id") != null && !has(ownerUsers, str(v, "owner_id"))) ownerUsers.add(str(v, "owner_id"));
                if (str(v, "group_id") != null && !has(ownerGroups, str(v, "group_id"))) ownerGroups.add(str(v, "group_id"));
            }
            for (JsonElement e : userIds) found.add(ref("USER", e.getAsString()));
            for (JsonElement e : groupIds) found.add(ref("GROUP", e.getAsString()));
            for (JsonObject v : vids) found.add(ref("VIDEO", str(v, "id")));
            List<JsonElement> all = new ArrayList<>();
            found.forEach(all::add);
            JsonObject o = page(c, "found", all, e -> e);
            o.add("user_ids", userIds);
            o.add("group_ids", groupIds);
            o.add("video_owner_user_ids", ownerUsers);
            o.add("video_owner_group_ids", ownerGroups);
            JsonArray vidIds = new JsonArray();
            vids.forEach(v -> vidIds.add(str(v, "id")));
            o.add("video_ids", vidIds);
            JsonObject ent = entities(vids);
            JsonArray vs = new JsonArray();
            vids.forEach(v -> vs.add(video(v, c.uid)));
            ent.add("videos", vs);
            for (JsonElement e : userIds) if (!ent.getAsJsonArray("users").toString().contains("\"user:" + e.getAsString() + "\"")) ent.getAsJsonArray("users").add(user(t("users").get(e.getAsString())));
            for (JsonElement e : groupIds) if (!ent.getAsJsonArray("groups").toString().contains("\"group:" + e.getAsString() + "\"")) ent.getAsJsonArray("groups").add(group(t("groups").get(e.getAsString())));
            o.add("entities", ent);
            return o;
        });
        on("search.cities", false, c -> {
            String q = c.opt("query", "").toLowerCase(Locale.ROOT);
            JsonArray a = new JsonArray();
            // by its name or by "country, name" (its first parent), as the app writes a city
            for (JsonObject city : t("cities").values())
                if ((arr(city, "parents").get(0).getAsString() + ", " + str(city, "name")).toLowerCase(Locale.ROOT).contains(q)) a.add(pub(city));
            JsonObject o = new JsonObject();
            o.add("cities", a);
            return o;
        });
        on("places.search", false, c -> {
            double lat = Double.parseDouble(c.req("lat")), lng = Double.parseDouble(c.req("lng"));
            List<JsonObject> l = new ArrayList<>();
            for (JsonObject p : t("places").values()) {
                JsonObject o = place(p);
                o.addProperty("distance", (int) distance(lat, lng, p.get("lat").getAsDouble(), p.get("lng").getAsDouble()));
                l.add(o);
            }
            l.sort((a, b) -> Integer.compare(a.get("distance").getAsInt(), b.get("distance").getAsInt()));
            JsonArray a = new JsonArray();
            l.stream().limit(c.count()).forEach(a::add);
            JsonObject o = new JsonObject();
            o.add("places", a);
            return o;
        });

        // feedback: events made by likes, comments and subscriptions on the user's content
        on("feedback.get", true, c -> {
            String me = c.me();
            List<JsonObject> l = t("events").values().stream().filter(e -> me.equals(str(e, "_owner"))).collect(Collectors.toList());
            l.sort((a, b) -> Long.compare(b.get("timestamp").getAsLong(), a.get("timestamp").getAsLong()));
            JsonObject o = page(c, "events", l, ApiStore::pub);
            List<JsonObject> vids = new ArrayList<>();
            JsonArray users = new JsonArray(), comments = new JsonArray();
            Set<String> seen = new java.util.HashSet<>();
            for (JsonElement e : o.getAsJsonArray("events")) {
                JsonObject ev = e.getAsJsonObject();
                t("events").get(str(ev, "id")).addProperty("_unread", false);
                String actor = str(ev, "actor_ref").substring(5);
                if (seen.add(actor) && t("users").containsKey(actor)) users.add(user(t("users").get(actor)));
                if ("MOVIE".equals(str(ev, "subject_type")) && t("videos").containsKey(str(ev, "subject_id"))) vids.add(t("videos").get(str(ev, "subject_id")));
                String ar = str(ev, "action_ref");
                if (ar != null && t("comments").containsKey(ar.substring(8))) comments.add(comment(t("comments").get(ar.substring(8)), me));
            }
            JsonObject ent = entities(vids);
            JsonArray actors = new JsonArray();
            for (JsonElement u : users) actors.add(str(u.getAsJsonObject(), "uid"));
            o.add("video_actor_user_ids", actors);
            for (JsonElement u : users) if (!ent.getAsJsonArray("users").contains(u)) ent.getAsJsonArray("users").add(u);
            JsonArray vs = new JsonArray();
            vids.stream().distinct().forEach(v -> vs.add(video(v, me)));
            ent.add("videos", vs);
            ent.add("comments", comments);
            o.add("entities", ent);
            return o;
        });
        on("feedback.getUnreadEventsCount", true, c -> {
            String me = c.me();
            JsonObject o = new JsonObject();
            o.addProperty("count", t("events").values().stream().filter(e -> me.equals(str(e, "_owner")) && e.get("_unread").getAsBoolean()).count());
            return o;
        });

        // settings (PMS): flat key/value, plus the marker for the next diff
        on("settings.get", false, c -> {
            JsonObject o = new JsonObject();
            String version = str(settings, "settings.get.marker");
            if (!version.equals(c.opt("marker", "0"))) for (Map.Entry<String, JsonElement> e : settings.entrySet()) o.add(e.getKey(), e.getValue());
            o.addProperty("settings.get.marker", version);
            return o;
        });
        on("push.subscribe", true, c -> {
            find("users", c.me()).addProperty("_push_device", c.req("device_id"));
            return success(true);
        });
        on("push.unsubscribe", true, c -> {
            find("users", c.me()).remove("_push_device");
            return success(true);
        });
        on("log.externalLog", false, c -> {
            JsonObject log = JsonParser.parseString(c.req("data")).getAsJsonObject();
            log.addProperty("collector", c.req("collector"));
            synchronized (logs) {
                logs.add(log);
            }
            return success(true);
        });

        // donations and payments: a donation is recorded as a draft; the payment stand-in never pays
        on("video.getAvailableDonates", true, c -> {
            JsonObject o = new JsonObject();
            o.add("donate_items", donateItems.deepCopy());
            for (JsonElement e : o.getAsJsonArray("donate_items")) e.getAsJsonObject().addProperty("imageUrl", img("gift" + str(e.getAsJsonObject(), "id")));
            return o;
        });
        on("video.createDonate", true, c -> {
            JsonObject v = find("videos", c.req("vid"));
            int amount = Integer.parseInt(c.req("amount"));
            String giftId = c.req("giftid");
            boolean known = false;
            for (JsonElement e : donateItems) known |= e.getAsJsonObject().get("id").getAsString().equals(giftId);
            if (!known) throw new ApiError(300, "NOT_FOUND : donate " + giftId);
            JsonObject d = new JsonObject();
            String id = newId();
            d.addProperty("id", id);
            d.addProperty("vid", str(v, "id"));
            d.addProperty("userId", c.me());
            d.addProperty("amount", amount);
            d.addProperty("message", c.opt("message", ""));
            d.addProperty("giftid", giftId);
            d.addProperty("anonym", "true".equals(c.opt("anonym", "false")));
            d.addProperty("paid", false);
            t("donations").put(id, d);
            JsonObject o = new JsonObject();
            o.addProperty("donate_id", Long.parseLong(id));
            o.addProperty("service_data", "donate:" + id);
            return o;
        });
        on("video.getDonatesTop", false, c -> {
            String vid = c.req("vid");
            Map<String, Long> sums = new LinkedHashMap<>();
            // the period's paid donations; anonymous ones stay out of the top
            long since = System.currentTimeMillis() - Map.of("DAY", 86400000L, "MONTH", 30 * 86400000L).getOrDefault(c.opt("donate_top_type", "ALL_TIME"), Long.MAX_VALUE / 2);
            for (JsonObject d : t("donations").values())
                if (vid.equals(str(d, "vid")) && d.get("paid").getAsBoolean() && !(d.has("anonym") && d.get("anonym").getAsBoolean())
                        && (!d.has("ts") || d.get("ts").getAsLong() >= since)) sums.merge(str(d, "userId"), d.get("amount").getAsLong(), Long::sum);
            List<Map.Entry<String, Long>> l = new ArrayList<>(sums.entrySet());
            l.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
            JsonObject o = page(c, "items", l, e -> {
                JsonObject x = new JsonObject();
                x.addProperty("userId", e.getKey());
                x.addProperty("amount", e.getValue());
                return x;
            });
            JsonObject top = new JsonObject();
            top.addProperty("type", c.opt("donate_top_type", "ALL_TIME"));
            top.add("items", o.remove("items"));
            if (c.uid != null && sums.containsKey(c.uid)) {
                JsonObject my = new JsonObject();
                my.addProperty("userId", c.uid);
                my.addProperty("amount", sums.get(c.uid));
                top.add("myScore", my);
            }
            o.add("donates_top", top);
            JsonArray uids = new JsonArray();
            l.forEach(e -> uids.add(e.getKey()));
            o.add("user_ids", uids);
            return o;
        });
        Handler target = c -> {
            String id = c.opt("donation_target_id", null);
            JsonObject tg = id == null ? new JsonObject() : find("targets", id);
            if (id == null) {
                id = newId();
                tg.addProperty("target_id", Long.parseLong(id));
                tg.addProperty("_owner", c.me());
                tg.addProperty("creation_timestamp", System.currentTimeMillis());
                t("targets").put(id, tg);
            } else if (!c.me().equals(str(tg, "_owner"))) throw new ApiError(10, "PERMISSION_DENIED : not the owner");
            tg.addProperty("final_value", Long.parseLong(c.req("fin_val")));
            tg.addProperty("current_value", Long.parseLong(c.opt("cur_val", "0")));
            tg.addProperty("description", c.opt("description", ""));
            JsonObject o = new JsonObject();
            o.add("donation_target", pub(tg));
            return o;
        };
        on("video.createDonationTarget", true, target);
        on("video.updateDonationTarget", true, target);
        on("video.assignDonationTarget", true, c -> {
            JsonObject v = find("videos", c.req("vid"));
            JsonObject tg = find("targets", c.req("donation_target_id"));
            if (!c.me().equals(str(v, "owner_id")) || !c.me().equals(str(tg, "_owner"))) throw new ApiError(10, "PERMISSION_DENIED : not the owner");
            v.addProperty("_target", c.req("donation_target_id"));
            if (chat != null) chat.donated(str(v, "id"), null, donateStatus(str(v, "id")));
            return success(true);
        });
        on("payment.reservePaymentToken", true, c -> {
            c.req("code");
            String token = secret();
            tokens.put("payment:" + token, c.me());
            return new JsonPrimitive(token);
        });
        // a donation's transaction id is its service data; "0" once paid (ApiStub.pay, a test's own call)
        on("payment.confirmPaymentToken", true, c -> {
            String tid = c.req("transaction_id");
            JsonObject d = tid.startsWith("donate:") ? t("donations").get(tid.substring(7)) : null;
            return new JsonPrimitive(d != null && d.get("paid").getAsBoolean() ? "0" : "unpaid");
        });
        // a question to the promo event: the sender's names and phone, and a text or an uploaded video
        on("promo.submitPresidentQuestion", true, c -> {
            JsonObject q = new JsonObject();
            for (String k : new String[]{"first_name", "last_name", "phone"}) q.addProperty(k, c.req(k));
            for (String k : new String[]{"middle_name", "location_id", "text", "vid"}) if (c.p.containsKey(k)) q.addProperty(k, c.p.get(k));
            if (!q.has("text")) find("videos", c.req("vid"));
            q.addProperty("_author", c.me());
            t("questions").put(newId(), q);
            return success(true);
        });
    }

    /**
     * The billing stand-in pays nothing by itself: a test's own call marks a user's last unpaid donation to a video
     * paid (and adds it to the video's goal); the video's chat hears of it (DONATE, DONATE_STATUS).
     */
    synchronized void pay(String vid, String uid) {
        JsonObject d = null;
        for (JsonObject x : t("donations").values()) if (vid.equals(str(x, "vid")) && uid.equals(str(x, "userId")) && !x.get("paid").getAsBoolean()) d = x;
        if (d == null) throw new ApiError(300, "NOT_FOUND : no unpaid donation");
        d.addProperty("paid", true);
        d.addProperty("ts", System.currentTimeMillis());
        JsonObject v = find("videos", vid);
        if (v.has("_target")) {
            JsonObject tg = find("targets", str(v, "_target"));
            tg.addProperty("current_value", tg.get("current_value").getAsLong() + d.get("amount").getAsLong());
        }
        JsonObject donate = new JsonObject();
        donate.add("ts", d.get("ts"));
        donate.add("amount", d.get("amount"));
        donate.addProperty("donateText", str(d, "message"));
        for (JsonElement e : donateItems) if (str(e.getAsJsonObject(), "id").equals(str(d, "giftid"))) {
            donate.add("textColor", e.getAsJsonObject().get("textColor"));
            donate.add("backgroundColor", e.getAsJsonObject().get("backgroundColor"));
        }
        donate.addProperty("imageUrl", img("gift" + str(d, "giftid")));
        if (!d.get("anonym").getAsBoolean()) donate.add("userData", donor(uid));
        chat.donated(vid, donate, donateStatus(vid));
    }

    /** A donor as the chat's DonateUser reads it (its id is the last part of profileUrl). */
    private JsonObject donor(String uid) {
        JsonObject u = user(find("users", uid)), o = new JsonObject();
        for (String[] k : new String[][]{{"profileUrl", "url_profile"}, {"avatarUrl", "pic128x128"}, {"firstName", "first_name"}, {"lastName", "last_name"}})
            o.addProperty(k[0], str(u, k[1]));
        o.addProperty("gender", "female".equals(str(u, "gender")) ? 2 : 1);
        return o;
    }

    /** A video's donation goal and its all-time top donors, as the chat's DONATE_STATUS. */
    JsonObject donateStatus(String vid) {
        JsonObject o = new JsonObject(), top = new JsonObject();
        JsonObject v = find("videos", vid);
        if (v.has("_target")) {
            JsonObject tg = find("targets", str(v, "_target")), g = new JsonObject();
            g.add("goalValue", tg.get("final_value"));
            g.add("currValue", tg.get("current_value"));
            g.add("description", tg.get("description"));
            g.addProperty("consistent", true);
            o.add("donationTarget", g);
        }
        Map<String, Long> sums = new LinkedHashMap<>();
        for (JsonObject d : t("donations").values())
            if (vid.equals(str(d, "vid")) && d.get("paid").getAsBoolean() && !d.get("anonym").getAsBoolean()) sums.merge(str(d, "userId"), d.get("amount").getAsLong(), Long::sum);
        JsonArray items = new JsonArray();
        for (Map.Entry<String, Long> e : sums.entrySet()) {
            JsonObject i = new JsonObject();
            i.addProperty("amount", e.getValue());
            i.add("userData", donor(e.getKey()));
            items.add(i);
        }
        top.addProperty("type", "ALL_TIME");
        top.add("items", items);
        JsonArray tops = new JsonArray();
        tops.add(top);
        o.add("tops", tops);
        return o;
    }

    /** The upload of a photo slot's bytes: returns the token the commit checks. */
    synchronized JsonObject upload(String photoIds, byte[] data) {
        if (photoIds.startsWith("video/")) { // a video file (video.getUploadUrl): the video is then processed
            find("videos", photoIds.substring(6)).addProperty("status", "OK");
            return success(true);
        }
        JsonObject photos = new JsonObject(), o = new JsonObject();
        for (String id : ids(photoIds)) {
            JsonObject ph = find("photos", id), one = new JsonObject();
            ph.addProperty("_token", secret());
            photoData.put(id, data);
            one.addProperty("token", str(ph, "_token"));
            photos.add(id, one);
        }
        o.add("photos", photos);
        return o;
    }

    /** The questions sent to promo events (promo.submitPresidentQuestion), as a run reads them. */
    synchronized JsonArray questions() {
        JsonArray a = new JsonArray();
        t("questions").values().forEach(q -> a.add(pub(q)));
        return a;
    }

    /** Throws the error the app shows when the user may not comment on a video. */
    private boolean mayComment(JsonObject v, String me) {
        if (me.isEmpty()) throw new ApiError(10, "PERMISSION_DENIED : Anonymous session");
        String gid = str(v, "group_id");
        if (gid != null && !has(arr(find("groups", gid), "_members"), me))
            throw new ApiError(400, "REQUEST : Invalid request : error.groups.common.notmember");
        JsonObject owner = t("users").get(str(v, "owner_id"));
        if (owner != null && has(arr(owner, "_chat_blocked"), me)) throw new ApiError(455, "FRIEND_RESTRICTION : errors.privacy");
        return true;
    }

    private JsonObject ref(String type, String id) {
        JsonObject o = new JsonObject();
        o.addProperty("entity_type", type);
        o.addProperty("entity_id", id);
        o.addProperty("entity_ref", (type.equals("VIDEO") ? "movie" : type.toLowerCase(Locale.ROOT)) + ":" + id);
        return o;
    }

    private JsonObject likeTarget(String likeId) {
        int colon = likeId.indexOf(':');
        String kind = colon < 0 ? "" : likeId.substring(0, colon);
        String id = likeId.substring(colon + 1);
        if (kind.equals("movie")) return find("videos", id);
        if (kind.equals("comment")) return find("comments", id);
        throw new ApiError(300, "NOT_FOUND : like_id " + likeId);
    }

    private JsonElement like(Call c, boolean like) {
        String likeId = c.req("like_id");
        JsonObject target = likeTarget(likeId);
        JsonArray who = arr(target, "_likes");
        boolean had = has(who, c.me());
        who.remove(new JsonPrimitive(c.me()));
        if (like) {
            who.add(c.me());
            if (!had) {
                boolean movie = likeId.startsWith("movie:");
                event(str(target, movie ? "owner_id" : "author_id"), movie ? "LIKE" : "COMMENT_LIKE", c.me(),
                        "MOVIE", movie ? str(target, "id") : str(target, "discussion_id"), movie ? null : "comment:" + str(target, "id"));
            }
        }
        return likes(likeId, who, c.me());
    }

    private static double distance(double lat1, double lng1, double lat2, double lng2) {
        double r = Math.toRadians(lat2 - lat1) / 2, s = Math.toRadians(lng2 - lng1) / 2;
        double a = Math.sin(r) * Math.sin(r) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(s) * Math.sin(s);
        return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
