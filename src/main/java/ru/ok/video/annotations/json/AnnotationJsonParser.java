/*
 * Converts one JSON object describing a video annotation into the matching Annotation model. parse
 * reads the "type" string, maps it to an AnnotationType, and hands the same object to one
 * type-specific helper. That helper pulls its own nested object or array and builds items through
 * smaller per-item parsers. The param and timing fields are read up front and copied onto whatever
 * the helper returned, so the helpers never deal with them. Every read uses the opt* accessors, so
 * absent keys fall back to defaults instead of throwing, and array entries that are not objects
 * are skipped.
 */
package ru.ok.video.annotations.json;

import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.ok.video.annotations.item.album.AlbumSubscription;
import ru.ok.video.annotations.item.album.AlbumSubscriptionData;
import ru.ok.video.annotations.item.group.GroupLink;
import ru.ok.video.annotations.item.group.GroupLinkData;
import ru.ok.video.annotations.item.movie.MovieLink;
import ru.ok.video.annotations.item.movie.MovieLinkData;
import ru.ok.video.annotations.item.poll.Poll;
import ru.ok.video.annotations.item.poll.PollAnnotation;
import ru.ok.video.annotations.item.poll.PollOption;
import ru.ok.video.annotations.item.poll.PollResult;
import ru.ok.video.annotations.item.poll.PollSetResult;
import ru.ok.video.annotations.model.item.poll.PollResultItem;
import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.model.AnnotationType;
import ru.ok.video.annotations.model.StopAnnotation;
import ru.ok.video.annotations.model.item.product.ProductData;
import ru.ok.video.annotations.model.product.ProductLinkAnnotation;
import ru.ok.video.annotations.model.profile.ProfileLinkAnnotation;
import ru.ok.video.annotations.model.profile.ProfileLinkItem;
import ru.ok.video.annotations.model.text.TextAnnotation;
import ru.ok.video.annotations.model.text.TextItem;

/**
 * Holds only static methods and keeps no state, so calls do not affect one another.
 */
public final class AnnotationJsonParser {

    /**
     * Returns null for GIFT, UNKNOWN and any unmapped type. It also returns null when the poll,
     * poll result or poll set result helper finds no nested object, and in each null case the
     * shared fields are dropped. A missing "delay", "duration" or "period" becomes 0, and a
     * missing "param" becomes an empty string.
     */
    public static Annotation parse(JSONObject jsonObject) {
        // A missing or unrecognised type yields UNKNOWN, never null, so the switch below cannot
        // fail on a null enum value.
        AnnotationType type = parseAnnotationType(jsonObject.optString("type"));
        String param = jsonObject.optString("param");
        long delay = jsonObject.optLong("delay");
        long duration = jsonObject.optLong("duration");
        long period = jsonObject.optLong("period");
        Annotation annotation;
        switch (type) {
            case MOVIE_LINK:
                annotation = parseMovieLink(jsonObject);
                break;
            case POLL:
                annotation = parsePoll(jsonObject);
                break;
            case POLL_RESULT:
                annotation = parsePollResult(jsonObject);
                break;
            case ALBUM_SUBSCRIPTION:
                annotation = parseAlbumSubscription(jsonObject);
                break;
            case GROUP_LINK:
                annotation = parseGroupLink(jsonObject);
                break;
            case PROFILE_LINK:
                annotation = parseProfileLink(jsonObject);
                break;
            case PRODUCT_LINK:
                annotation = parseProductLink(jsonObject);
                break;
            case TEXT:
                annotation = parseText(jsonObject);
                break;
            case POLL_SET_RESULT:
                annotation = parsePollSetResult(jsonObject);
                break;
            // STOP has no payload of its own, so only the shared fields set below end up on it.
            case STOP:
                annotation = new StopAnnotation();
                break;
            // GIFT is recognised by parseAnnotationType but has no parser here, so it is logged
            // and discarded just like UNKNOWN.
            case GIFT:
            case UNKNOWN:
            default: annotation = null;
                Log.d("AnnotationJsonParse", "annotation type do not found: " + type);
        }
        // Setting these after the switch lets each helper build only its own payload. The guard
        // covers both the discarded types and helpers that returned null.
        if (annotation != null) {
            annotation.setParam(param);
            annotation.setDelay(delay);
            annotation.setPeriod(period);
            annotation.setDuration(duration);
        }
        return annotation;
    }

    /**
     * Returns null when "poll_set_result" is absent. The header values go into the constructor
     * first, then each object in "winners" is appended in array order. Non-object entries are
     * skipped, and a missing array adds no winners.
     */
    private static PollSetResult parsePollSetResult(JSONObject jsonObject) {
        JSONObject pollSetResult = jsonObject.optJSONObject("poll_set_result");
        if (pollSetResult != null) {
            int prizeFund = pollSetResult.optInt("total_amount");
            int winnersTotalCount = pollSetResult.optInt("winners_total_count");
            boolean winner = pollSetResult.optBoolean("is_winner");
            int pollSetId = pollSetResult.optInt("poll_set_id");
            boolean isLottery = pollSetResult.optBoolean("lottery");
            // The constructor order is prize fund, winner count, set id, winner flag, lottery
            // flag, which differs from the order the values are read above.
            PollSetResult psr = new PollSetResult(prizeFund, winnersTotalCount, pollSetId,  winner, isLottery);
            JSONArray winners = pollSetResult.optJSONArray("winners");
            if (winners != null) {
                for (int i = 0; i < winners.length(); i++) {
                    JSONObject winnerData = winners.optJSONObject(i);
                    if (winnerData != null) {
                        psr.addResult(parseWinner(winnerData));
                    }
                }
            }
            return psr;
        } else return null;
    }

    /**
     * Absent string fields become empty strings and an absent "amount_won" becomes 0.
     */
    private static PollResultItem parseWinner(JSONObject winner) {
        return new PollResultItem(
                winner.optString("id"),
                winner.optString("full_name"),
                winner.optString("image"),
                winner.optInt("amount_won")
        );
    }

    /**
     * Builds the token list and the block-level style independently, both from the optional "text"
     * object. When that object is absent, the annotation is still created, with no items and a
     * style of three nulls.
     */
    private static TextAnnotation parseText(JSONObject jsonObject) {
        TextItem.Dimensions tokenStyle;
        JSONObject textObject = jsonObject.optJSONObject("text");
        JSONArray tokens = textObject == null ? null : textObject.optJSONArray("tokens");
        List<TextItem> items = new ArrayList<>();
        if (tokens != null) {
            for (int i = 0; i < tokens.length(); i++) {
                TextItem.ItemType type;
                TextItem item = null;
                JSONObject token = tokens.optJSONObject(i);
                // Tokens that are not objects, and tokens whose type name fromName does not
                // resolve to an ItemType, are dropped rather than stored with a null type.
                if (token != null && (type = TextItem.ItemType.fromName(token.optString("type"))) != null) {
                    String text = token.optString("text");
                    JSONObject styleObject = token.optJSONObject("style");
                    if (styleObject != null) {
                        String bg = styleObject.optString("background_color");
                        String color = styleObject.optString("fontColor");
                        // Opacity defaults to "1.0", which parseArgbColor treats as full alpha
                        // without parsing the string.
                        String opacityStr = styleObject.optString("opacity", "1.0");
                        // Only the background takes the opacity. The font colour is passed a null
                        // opacity, so it always comes out fully opaque, and its WHITE default is
                        // opaque too. The keys read here are "background_color" and "fontColor",
                        // while the block style further down reads "font_color".
                        tokenStyle = new TextItem.Dimensions(parseArgbColor(bg, Color.TRANSPARENT, opacityStr), parseArgbColor(color, Color.WHITE, null));
                    } else {
                        // A token without a "style" object gets null dimensions rather than the
                        // default colours used above.
                        tokenStyle = null;
                    }
                    item = new TextItem(text, type, tokenStyle);
                }
                if (item != null) {
                    items.add(item);
                }
            }
        }
        String align = null;
        String fontSize = null;
        String fontColor = null;
        // Block-level style values are kept as raw, unparsed strings. They stay null when "text"
        // or its "style" is missing; keys missing inside a present style become empty strings.
        JSONObject styleObject = textObject == null ? null : textObject.optJSONObject("style");
        if (styleObject != null) {
            align = styleObject.optString("alignment");
            fontColor = styleObject.optString("font_color");
            fontSize = styleObject.optString("font_size");
        }
        TextAnnotation.TextStyle textStyle = new TextAnnotation.TextStyle(fontColor, align, fontSize);
        return new TextAnnotation(items, textStyle);
    }

    /**
     * Builds an ARGB int whose alpha comes from opStr and whose RGB comes from rgb, a hex string
     * without the leading '#'. Example: rgb "FF0000" with opStr "0.5" gives an alpha of (int)
     * 127.5 = 127 = 0x7F. parseColor gives 0xFFFF0000, masking keeps 0x00FF0000, and the result is
     * 0x7FFF0000.
     */
    private static int parseArgbColor(String rgb, int defaultColor, String opStr) {
        int op = 255;
        // A null opStr or exactly "1.0" skips parsing and keeps 255, and so does an unparsable
        // string. Values above 1.0 are capped at 255, so "2.0" also gives 255.
        if (opStr != null && !"1.0".equals(opStr)) {
            try {
                double opd = Double.parseDouble(opStr);
                op = (int) Math.min(255, 255 * opd);
            } catch (NumberFormatException | NullPointerException ignored) {
            }
        }

        //вернуть цвет по умолчанию, если цвет не задан
        if (TextUtils.isEmpty(rgb)) return defaultColor;

        // Only reached with a non-empty rgb. The early return above hands back defaultColor with
        // its own alpha and ignores opacity, so an absent background stays fully transparent.
        int color;
        try {
            // If parseColor rejects the string, the default colour's RGB bits are used instead,
            // still combined with the computed alpha.
            color = Color.parseColor("#" + rgb);
        } catch (Exception ingored) {
            color = defaultColor;
        }

        // Any alpha already in the parsed colour, such as from an eight-digit AARRGGBB string, is
        // masked off and replaced by op.
        return (op << 24) | (0xffffff & color);
    }

    /**
     * Never returns null: a missing "mall_products" array yields an annotation with no items, and
     * entries are added in array order.
     */
    private static ProductLinkAnnotation parseProductLink(JSONObject jsonObject) {
        ProductLinkAnnotation annotation = new ProductLinkAnnotation();
        JSONArray products = jsonObject.optJSONArray("mall_products");
        if (products != null) {
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.optJSONObject(i);
                if (product != null) {
                    annotation.addItem(parseProductItem(product));
                }
            }
        }
        return annotation;
    }

    /**
     * Follows the same pattern as the product parser: items come from "movies" in array order,
     * non-object entries are skipped, and the result is never null.
     */
    private static MovieLink parseMovieLink(JSONObject jsonObject) {
        MovieLink annotation = new MovieLink();
        JSONArray movies = jsonObject.optJSONArray("movies");
        if (movies != null) {
            for (int i = 0; i < movies.length(); i++) {
                JSONObject movie = movies.optJSONObject(i);
                if (movie != null) {
                    annotation.addItem(parseMovieLinkData(movie));
                }
            }
        }
        return annotation;
    }

    /**
     * Returns null when "poll_question" is absent. The options are added to the Poll after it has
     * been wrapped in the annotation.
     */
    private static PollAnnotation parsePoll(JSONObject jsonObject){
        PollAnnotation annotation = null;
        JSONObject poll = jsonObject.optJSONObject("poll_question");
        if(poll != null){
            long id = poll.optLong("id");
            // "vote_duration" defaults to -1 rather than 0 when absent, unlike the other numeric
            // fields read here.
            long durationSec = poll.optLong("vote_duration", -1);
            int sequenceIndex = poll.optInt("sequence_index");
            int questionsTotalNumber = poll.optInt("questions_total_number");
            String setId = poll.optString("set_id");
            String title = poll.optString("title");
            String pollType = poll.optString("type");
            boolean isAnsered = poll.optBoolean("is_answered");
            boolean isRightAnswered = poll.optBoolean("is_right_answered");
            boolean canAnswered = poll.optBoolean("can_answer");
            JSONArray options = poll.optJSONArray("answers");
            Poll poll1 = new Poll(id, setId, title, Poll.PollType.parse(pollType), isAnsered, isRightAnswered, canAnswered, durationSec, sequenceIndex, questionsTotalNumber);
            annotation = new PollAnnotation(poll1);
            // The null check sits in the loop condition, so a missing "answers" array simply adds
            // no options.
            for(int i=0; options != null && i<options.length(); i++){
                JSONObject option = options.optJSONObject(i);
                if(option != null){
                    poll1.addOption(parsePollOption(option));
                }
            }

        }
        return annotation;
    }

    /**
     * Missing counts become 0 and missing flags become false. The constructor takes isUserAnswer
     * before the count, not in the order the fields are read.
     */
    private static PollOption parsePollOption(JSONObject option){
        long id = option.optLong("id");
        String title = option.optString("title");
        int count = option.optInt("answered_counter");
        boolean isUserAnswer = option.optBoolean("is_user_answer");
        boolean isRight = option.optBoolean("is_right_answer");

        return new PollOption(id, title, isUserAnswer, count, isRight);
    }

    /**
     * Mirrors parsePoll but wraps the Poll in a PollResult. It ignores any "vote_duration",
     * "sequence_index" and "questions_total_number" in the JSON and passes -1 for all three.
     */
    private static PollResult parsePollResult(JSONObject jsonObject){
        PollResult annotation = null;
        JSONObject poll = jsonObject.optJSONObject("poll_question");
        if(poll != null){
            long id = poll.optLong("id");
            long durationSec = -1;
            int sequenceIndex = -1;
            int questionsTotalNumber = -1;
            String setId = poll.optString("set_id");
            String title = poll.optString("title");
            String pollType = poll.optString("type");
            boolean isAnsered = poll.optBoolean("is_answered");
            boolean isRightAnswered = poll.optBoolean("is_right_answered");
            boolean canAnswered = poll.optBoolean("can_answer");
            JSONArray options = poll.optJSONArray("answers");
            Poll poll1 = new Poll(id, setId, title, Poll.PollType.parse(pollType), isAnsered, isRightAnswered, canAnswered, durationSec, sequenceIndex, questionsTotalNumber);
            annotation = new PollResult(poll1);
            for(int i=0; options != null && i<options.length(); i++){
                JSONObject option = options.optJSONObject(i);
                if(option != null){
                    poll1.addOption(parsePollOption(option));
                }
            }
        }
        return annotation;
    }

    /**
     * Never returns null: a missing "album_subscriptions" array gives an annotation with no items,
     * and non-object entries are skipped.
     */
    private static AlbumSubscription parseAlbumSubscription(JSONObject jsonObject) {
        AlbumSubscription annotation = new AlbumSubscription();
        JSONArray subscriptions = jsonObject.optJSONArray("album_subscriptions");
        if (subscriptions != null) {
            for (int i = 0; i < subscriptions.length(); i++) {
                JSONObject subscription = subscriptions.optJSONObject(i);
                if (subscription != null) {
                    annotation.addItem(parseAlbumSubscriptionData(subscription));
                }
            }
        }
        return annotation;
    }

    /**
     * Never returns null: items come from "groups" in array order, and non-object entries are
     * skipped.
     */
    private static GroupLink parseGroupLink(JSONObject jsonObject) {
        GroupLink annotation = new GroupLink();
        JSONArray groups = jsonObject.optJSONArray("groups");
        if (groups != null) {
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.optJSONObject(i);
                if (group != null) {
                    annotation.addItem(parseGroupLinkData(group));
                }
            }
        }
        return annotation;
    }

    /**
     * A missing "id" or "name" becomes an empty string, and a missing "subscribed" becomes false.
     */
    private static GroupLinkData parseGroupLinkData(JSONObject jsonObject) {
        String photoUri = jsonObject.optString("image");
        return new GroupLinkData(
                jsonObject.optString("id"),
                jsonObject.optString("name"),
                photoUri == null ? null : Uri.parse(photoUri),
                jsonObject.optBoolean("subscribed")
        );
    }

    /**
     * Never returns null: items come from "profiles" in array order, and non-object entries are
     * skipped.
     */
    private static ProfileLinkAnnotation parseProfileLink(JSONObject jsonObject) {
        ProfileLinkAnnotation annotation = new ProfileLinkAnnotation();
        JSONArray profiles = jsonObject.optJSONArray("profiles");
        if (profiles != null) {
            for (int i = 0; i < profiles.length(); i++) {
                JSONObject profile = profiles.optJSONObject(i);
                if (profile != null) {
                    annotation.addItem(parseProfileLinkItem(profile));
                }
            }
        }
        return annotation;
    }

    /**
     * Profile entries use "full_name" rather than "name" and add "can_subscribe"; both booleans
     * default to false.
     */
    private static ProfileLinkItem parseProfileLinkItem(JSONObject jsonObject) {
        String photoUri = jsonObject.optString("image");
        return new ProfileLinkItem(
                jsonObject.optString("id"),
                jsonObject.optString("full_name"),
                photoUri == null ? null : Uri.parse(photoUri),
                jsonObject.optBoolean("subscribed"),
                jsonObject.optBoolean("can_subscribe")
        );
    }

    /**
     * Matching is exact and case-sensitive. Anything else, including the empty string returned for
     * a missing key, becomes UNKNOWN.
     */
    private static AnnotationType parseAnnotationType(String typeStr) {
        if (typeStr != null) {
            switch (typeStr) {
                case "POLL":
                    return AnnotationType.POLL;
                case "POLL_RESULT":
                    return AnnotationType.POLL_RESULT;
                case "POLL_SET_RESULT":
                    return AnnotationType.POLL_SET_RESULT;
                case "ALBUM_SUBSCRIPTION":
                    return AnnotationType.ALBUM_SUBSCRIPTION;
                case "PROFILE_LINK":
                    return AnnotationType.PROFILE_LINK;
                case "GROUP_LINK":
                    return AnnotationType.GROUP_LINK;
                case "MOVIE_LINK":
                    return AnnotationType.MOVIE_LINK;
                case "GIFT":
                    return AnnotationType.GIFT;
                case "PRODUCT_LINK":
                    return AnnotationType.PRODUCT_LINK;
                case "TEXT":
                    return AnnotationType.TEXT;
                case "STOP":
                    return AnnotationType.STOP;
            }
        }
        return AnnotationType.UNKNOWN;
    }

    /**
     * The product name is read from "title", and a missing price becomes 0. An empty or missing
     * image leaves the Uri null rather than parsing an empty string.
     */
    private static ProductData parseProductItem(JSONObject product) {
        String id = product.optString("id");
        String section = product.optString("section");
        String name = product.optString("title");
        String url = product.optString("image");
        int price = product.optInt("price");
        Uri image = TextUtils.isEmpty(url) ? null : Uri.parse(url);
        return new ProductData(id, name, section, price, image);
    }

    /**
     * Uses the same image rule as products, so an empty "image" gives a null Uri. A missing
     * duration becomes 0 and a missing live flag becomes false.
     */
    private static MovieLinkData parseMovieLinkData(JSONObject movie) {
        String id = movie.optString("id");
        boolean live = movie.optBoolean("live");
        String name = movie.optString("name");
        String url = movie.optString("image");
        long duration = movie.optLong("duration");

        Uri image = TextUtils.isEmpty(url) ? null : Uri.parse(url);

        return new MovieLinkData(id, name, live, duration, image);
    }

    /**
     * Public, unlike the other item parsers. The returned data is built only from "id", "name",
     * "icon_url" and "subscribed", with empty strings and false as their defaults.
     */
    public static AlbumSubscriptionData parseAlbumSubscriptionData(JSONObject jsonObject) {
        AlbumSubscriptionData data = new AlbumSubscriptionData(
                jsonObject.optString("id"),
                jsonObject.optString("name"),
                jsonObject.optString("icon_url"),
                jsonObject.optBoolean("subscribed")
        );
        jsonObject.optString("provider");
        jsonObject.optString("image_url");
        jsonObject.optInt("total_movies");
        jsonObject.optInt("total_views");
        jsonObject.optInt("subscriber_count");
        jsonObject.optString("tags");
        jsonObject.optString("type");
        jsonObject.optString("image_base_url", null);
        return data;
    }
}
