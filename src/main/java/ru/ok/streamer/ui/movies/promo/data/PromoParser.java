/*
 * Turns the promo JSON into a PromoResponse. parse walks the "promo" array and passes each object
 * to parsePromo, then collects the "push" array through parsePushes. parsePromo reads the fields
 * that both promo kinds share, branches on "type", and fills a PromoBuilder; only "liveEvent"
 * promos also read the countdown, live-message, logo and redactor fields. Small helpers turn
 * nested objects into LocalizedText, PromoTargeting and Gender values, and they return null when
 * the object is absent. parseRedactors is public so that PromoStorage can read a separately stored
 * redactor list with the same rules.
 */
package ru.ok.streamer.ui.movies.promo.data;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.model.Gender;
import ru.ok.streamer.ui.movies.promo.model.LocalizedText;
import ru.ok.streamer.ui.movies.promo.model.Promo;
import ru.ok.streamer.ui.movies.promo.model.PromoBuilder;
import ru.ok.streamer.ui.movies.promo.model.PromoPush;
import ru.ok.streamer.ui.movies.promo.model.PromoRedactor;
import ru.ok.streamer.ui.movies.promo.model.PromoResponse;
import ru.ok.streamer.ui.movies.promo.model.PromoTargeting;

/**
 * Holds only static methods and no fields, so nothing is shared between calls.
 */
public class PromoParser {

    /**
     * Both lists in the result are non-null and may be empty, because a missing "promo" or "push"
     * key just yields an empty list. getJSONObject throws JSONException if a "promo" element is
     * not an object, and that aborts the whole parse, whereas push entries that are not objects
     * are simply skipped.
     */
    public static PromoResponse parse(JSONObject json) throws JSONException {
        final List<Promo> promos = new ArrayList<>();
        final JSONArray array = json.optJSONArray("promo");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                final Promo promo = parsePromo(array.getJSONObject(i));
                // Unknown or missing types come back as null and are dropped, so the list holds
                // only banner and liveEvent promos.
                if (promo != null) {
                    promos.add(promo);
                }
            }
        }

        final List<PromoPush> pushes = parsePushes(json.optJSONArray("push"));
        return new PromoResponse(promos, pushes);
    }

    /**
     * Returns null unless "type" is exactly "banner" or "liveEvent". Missing numbers default to 0,
     * missing booleans to false, missing string fields become empty rather than null, and missing
     * localized objects become null.
     */
    private static Promo parsePromo(JSONObject jso) {
        Promo promo = null;

        final String type = jso.optString("type");
        final JSONObject filter = jso.optJSONObject("filter");
        final long start = jso.optLong("start");
        final long duration = jso.optLong("duration");
        final LocalizedText img = parseText(jso.optJSONObject("img"));
        final LocalizedText text = parseText(jso.optJSONObject("text"));
        final LocalizedText link = parseText(jso.optJSONObject("link"));
        final LocalizedText linkHeaderText = parseText(jso.optJSONObject("link_header_text"));
        final LocalizedText buttonText = parseText(jso.optJSONObject("button_text"));
        final String tag = jso.optString("tag");
        final String videoEffect = jso.optString("video_effect");
        final String audioEffect = jso.optString("audio_effect");
        final boolean disableVideoFilters = jso.optBoolean("disable_vfilters");
        final boolean disableMasks = jso.optBoolean("disable_masks");
        final boolean disableKaraoke = jso.optBoolean("disable_karaoke");

        // Targeting is parsed before the type check. A promo without a "filter" object gets null
        // targeting, which PromoStorage.matches treats as visible to every user.
        PromoTargeting targeting = parseTargeting(filter);

        // optString never returns null, so a missing "type" key cannot break the switch; it just
        // matches no case and the method returns null.
        switch (type) {
            case "banner":
                // Banners get type 0 and skip the countdown setters, so countdown stays 0 and the
                // countdown texts, logo URL and redactors stay null, because the builder starts
                // from Java default values.
                promo = new PromoBuilder()
                        .setStartTime(start)
                        .setDuration(duration)
                        .setTag(tag)
                        .setVideoEffect(videoEffect)
                        .setAudioEffect(audioEffect)
                        .setType(0)
                        .setImage(img)
                        .setText(text)
                        .setLink(link)
                        .setLinkHeaderText(linkHeaderText)
                        .setButtonText(buttonText)
                        .setTargeting(targeting)
                        .setDisableVideoFilters(disableVideoFilters)
                        .setDisableMasks(disableMasks)
                        .setDisableKaraoke(disableKaraoke)
                        .build();
                break;
            case "liveEvent":
                // Read only for live events; Promo.getCountdownStart subtracts this value from the
                // start time.
                final long countdown = jso.optLong("countdown");
                final LocalizedText countdownText = parseText(jso.optJSONObject("countdown_text"));
                final LocalizedText countdownImg = parseText(jso.optJSONObject("countdown_img"));
                final LocalizedText liveMessageText = parseText(jso.optJSONObject("live_message_text"));
                final LocalizedText liveFinishMessageText = parseText(jso.optJSONObject("live_finish_message_text"));
                final LocalizedText createStreamText = parseText(jso.optJSONObject("create_stream_text"));
                final String logoUrl = jso.optString("logo_url");
                // Always a list here, empty when "redactors" is absent.
                final List<PromoRedactor> redactors = parseRedactors(jso.optJSONArray("redactors"));

                // Live events get type 1 and, in addition to the banner fields, receive the
                // countdown values, the extra texts, the logo URL and the redactors.
                promo = new PromoBuilder()
                        .setStartTime(start)
                        .setDuration(duration)
                        .setCountdown(countdown)
                        .setType(1)
                        .setTag(tag)
                        .setVideoEffect(videoEffect)
                        .setAudioEffect(audioEffect)
                        .setImage(img)
                        .setText(text)
                        .setLink(link)
                        .setLinkHeaderText(linkHeaderText)
                        .setCountdownText(countdownText)
                        .setCountdownImage(countdownImg)
                        .setButtonText(buttonText)
                        .setLiveMessageText(liveMessageText)
                        .setLiveFinishMessageText(liveFinishMessageText)
                        .setCreateStreamText(createStreamText)
                        .setLogoUrl(logoUrl)
                        .setRedactors(redactors)
                        .setTargeting(targeting)
                        .setDisableVideoFilters(disableVideoFilters)
                        .setDisableMasks(disableMasks)
                        .setDisableKaraoke(disableKaraoke)
                        .build();
                break;
        }

        return promo;
    }

    /**
     * Null when the object is absent. If the object exists but lacks a "ru" or "en" key, that
     * language holds an empty string, and localize() returns it as is without falling back to the
     * other language.
     */
    private static LocalizedText parseText(JSONObject json) {
        LocalizedText localizedText = null;

        if (json != null) {
            final String ruMovies = json.optString("ru");
            final String enMovies = json.optString("en");
            localizedText = new LocalizedText(ruMovies, enMovies);
        }

        return localizedText;
    }

    /**
     * Null when there is no filter. Otherwise max_age defaults to 350 and min_age to 0, so with
     * neither set, any positive user age passes the strict range check in PromoStorage.matches.
     */
    private static PromoTargeting parseTargeting(JSONObject json) {
        PromoTargeting targeting = null;
        if (json != null) {
            final int maxAge = json.optInt("max_age", 350);
            final int minAge = json.optInt("min_age");
            final Gender gender = parseGender(json.optString("gender"));

            // Countries are merged: the single "country" value goes first, then each non-empty
            // entry of "countries", and duplicates are kept. Example: "country":"RU" with
            // "countries":["ru","","KZ"] gives [RU, ru, KZ], and matching later ignores case.
            List<String> countries = new ArrayList<>();
            final String country = json.optString("country");
            if (!TextUtils.isEmpty(country)) {
                countries.add(country);
            }
            final JSONArray countriesArr = json.optJSONArray("countries");
            if (countriesArr != null) {
                for (int i = 0; i < countriesArr.length(); i++) {
                    final String c = countriesArr.optString(i);
                    if (!TextUtils.isEmpty(c)) {
                        countries.add(c);
                    }
                }
            }

            targeting = new PromoTargeting(maxAge, minAge, gender, countries);
        }

        return targeting;
    }

    /**
     * Lowercases and trims the value before matching, so " Male " and "M" both become MALE.
     * Anything unrecognised, including an absent value, yields null, which matching treats as no
     * gender restriction.
     */
    private static Gender parseGender(String genderStr) {
        Gender gender = null;
        if (!TextUtils.isEmpty(genderStr)) {
            final String g = genderStr.toLowerCase().trim();
            if (g.equals("male") || g.equals("m") || g.equals("man")) {
                gender = Gender.MALE;
            } else if (g.equals("female") || g.equals("f") || g.equals("woman") || g.equals("girl")) {
                gender = Gender.FEMALE;
            }
        }
        return gender;
    }

    /**
     * Skips entries that are not objects or that lack user_id. Each color string becomes an ARGB
     * int through Color.parseColor, or null when absent. A color string that Color.parseColor
     * cannot read makes it throw IllegalArgumentException; that is not a JSONException, so it
     * propagates to the caller.
     */
    public static List<PromoRedactor> parseRedactors(JSONArray array) {
        final List<PromoRedactor> redactors = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                final JSONObject jsonObject = array.optJSONObject(i);
                if (jsonObject != null) {
                    final String userId = jsonObject.optString("user_id");
                    if (!TextUtils.isEmpty(userId)) {
                        final String bgColor = jsonObject.optString("message_bg_color");
                        final String textColor = jsonObject.optString("message_text_color");
                        final String titleColor = jsonObject.optString("message_title_color");
                        redactors.add(
                                new PromoRedactor(userId,
                                        TextUtils.isEmpty(bgColor) ? null : Color.parseColor(bgColor),
                                        TextUtils.isEmpty(textColor) ? null : Color.parseColor(textColor),
                                        TextUtils.isEmpty(titleColor) ? null : Color.parseColor(titleColor)));
                    }
                }
            }
        }
        return redactors;
    }

    /**
     * Returns null only when the array slot is not an object. start defaults to 0, and text may be
     * null.
     */
    private static PromoPush parsePush(JSONObject json) {
        PromoPush push = null;
        if (json != null) {
            final long start = json.optLong("start");
            final LocalizedText text = parseText(json.optJSONObject("text"));
            push = new PromoPush(start, text);
        }
        return push;
    }

    private static List<PromoPush> parsePushes(JSONArray array) {
        final List<PromoPush> pushes = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                final PromoPush push = parsePush(array.optJSONObject(i));
                if (push != null) {
                    pushes.add(push);
                }
            }
        }
        return pushes;
    }
}
