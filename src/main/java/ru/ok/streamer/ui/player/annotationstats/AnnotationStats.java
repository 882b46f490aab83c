/*
 * Builds annotation analytics events and logs them to the OneLog collector. showAnnotation and
 * clickAnnotation send the same event shape under different operation names, both built on
 * collectorEvent's base builder. The log helpers check their inputs and then pick which of the two
 * events to send for each annotation kind.
 */
package ru.ok.streamer.ui.player.annotationstats;

import android.text.TextUtils;

import ru.ok.android.onelog.OneLogItem;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.videostats.VideoFormat;
import ru.ok.video.annotations.model.AnnotationType;
import ru.ok.video.annotations.item.album.AlbumSubscriptionData;
import ru.ok.video.annotations.item.movie.MovieLinkData;
import ru.ok.video.annotations.model.item.product.ProductData;

public final class AnnotationStats {

    /**
     * Example: type PRODUCT_LINK with param "42" logs param "PRODUCT_LINK:42". ct is always dash
     * and cdn_host is always "no".
     */
    public static void showAnnotation(String vid, AnnotationType type, String param) {
        ru.ok.android.onelog.OneLog.log(collectorEvent("annotation_show")
                .setCustom("vid", vid)
                .setCustom("ct", VideoFormat.dash)
                .setCustom("cdn_host", "no")
                .setCustom("param", type.name() + ":" + param)
                .build());
    }

    public static void clickAnnotation(String vid, AnnotationType type, String param) {
        ru.ok.android.onelog.OneLog.log(collectorEvent("annotation_click")
                .setCustom("vid", vid)
                .setCustom("ct", VideoFormat.dash)
                .setCustom("cdn_host", "no")
                .setCustom("param", type.name() + ":" + param)
                .build());
    }

    /**
     * Fixes type 1, count 1 and time 0, and uses the given event as the operation; callers add
     * custom fields and then build.
     */
    public static OneLogItem.Builder collectorEvent(Object event) {
        return OneLogItem.builder()
                .setCollector(OneLog.LogCategory.COLLECTOR.getName())
                .setType(1)
                .setOperation(event)
                .setCount(1)
                .setTime(0L);
    }

    /**
     * Skipped when vid is empty or data is null; the product id becomes the param.
     */
    public static void logProductLink(String vid, ProductData data) {
        if (!TextUtils.isEmpty(vid) && data != null) {
            clickAnnotation(vid, AnnotationType.PRODUCT_LINK, data.getId());
        }
    }

    public static void logMovieLink(String vid, MovieLinkData data) {
        if (!TextUtils.isEmpty(vid) && data != null) {
            clickAnnotation(vid, AnnotationType.MOVIE_LINK, data.getTitle());
        }
    }

    /**
     * Sends a show event rather than a click event, with the album title as the param.
     */
    public static void logAlbumSubscription(String vid, AlbumSubscriptionData data) {
        if (!TextUtils.isEmpty(vid) && data != null) {
            showAnnotation(vid, AnnotationType.ALBUM_SUBSCRIPTION, data.title);
        }
    }
}
