/*
 * Describes a video.get API call for a set of video ids and a chosen list of fields. The list
 * constructor delegates to the ParamWriter one, which stores the id writer and joins the
 * VideoField values through FieldsBuilder into one string up front. fillParams later writes the
 * ids, if any, and that string. VideoField pairs each API field name with a prefix, so the same
 * name can appear under different prefixes, as with ID and PLACE_ID.
 */
package ru.ok.a.p.video;

import java.util.List;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.api.request.param.CollectionParamWriter;
import ru.ok.api.request.param.ParamWriter;
import ru.ok.api.util.fields.FieldSpec;
import ru.ok.api.util.fields.FieldsBuilder;

public final class VideoGetRequest extends BaseRequest {
    private final ParamWriter idList;
    /**
     * Built once in the constructor, so later changes to the passed fields array do not affect it.
     */
    private final String fields;

    public VideoGetRequest(List<String> vids, VideoField...fields) {
        // The list is always wrapped in a new CollectionParamWriter, so idList is non-null on this
        // path.
        this(new CollectionParamWriter(vids), fields);
    }

    public VideoGetRequest(ParamWriter vids, VideoField...fields) {
        this.idList = vids;
        FieldsBuilder b = new FieldsBuilder();
        b.add(fields);
        this.fields = b.build();
    }

    @Override
    public void fillParams(RequestBuilder<?> b) throws RequestException {
        // VIDEO_IDS is skipped only when null reaches the ParamWriter constructor, while the
        // fields string is always written.
        if (idList != null) b.putRequest(ApiParam.VIDEO_IDS, idList);
        b.putString(ApiParam.FIELDS, fields);
    }

    @Override
    public String toString() {
        // Only the id writer appears here; the fields string is left out.
        return "VideoGetRequest{" +
                "videoIds=" + idList +
                '}';
    }

    @Override
    public String getMethod() {
        return "video.get";
    }

    /**
     * LIKE_ID, LIKE_COUNT, LIKE_SELF and LIKE_POSSIBLE use the like_summary prefix, PLACE_NAME,
     * PLACE_CITY and PLACE_ID use place, and all the others use video.
     */
    public enum VideoField implements FieldSpec {
        ID("id", "video"),
        PROCESSING_STATUS("processing_status", "video"),
        OWNER_ID("owner_id", "video"),
        URL_144("url_mobile","video"),
        URL_240("url_tiny", "video"),
        URL_360("url_low", "video"),
        URL_480("url_medium", "video"),
        URL_720("url_high", "video"),
        URL_1080("url_fullhd", "video"),
        URL_1440("url_quadhd", "video"),
        URL_2160("url_ultrahd", "video"),
        URL_DASH("url_dash", "video"),
        URL_HLS("url_hls", "video"),
        URL_MP4("url_mp4", "video"),
        URL_LIVE_HLS("url_live_hls", "video"),
        URL_EXTERNAL("url_provider", "video"),
        GROUP_ID("group_id", "video"),
        CONTENT_TYPE("content_type", "video"),
        STATUS("status", "video"),
        PERMALINK("permalink", "video"),
        TITLE("title", "video"),
        DURATION("duration", "video"),
        TOTAL_VIEWS("total_views", "video"),
        LIVE_MOVIE_STATS("live_movie_stats", "video"),
        CREATED_MS("created_ms", "video"),
        LIVE_STREAM("live_stream", "video"),
        CONTENT_PRESENTATIONS("content_presentations", "video"),
        /**
         * STATS and LIVE_MOVIE_STATS carry the same name and prefix, so either one asks for the
         * same field.
         */
        STATUS_HISTORY("live_movie_stats_history", "video"),
        STATS("live_movie_stats", "video"),
        THUMBNAIL("thumbnail_url", "video"),
        THUMBNAIL_SMALL("small_thumbnail_url", "video"),
        THUMBNAIL_BIG("big_thumbnail_url", "video"),
        THUMBNAIL_HIGH("high_thumbnail_url", "video"),
        THUMBNAIL_HD("hd_thumbnail_url", "video"),
        THUMBNAIL_PORTRET("hd_no_crop_thumbnail_url", "video"),
        DISCUSSION_INFO("discussion_summary", "video"),
        LIKES_COUNT("likes_count", "video"),
        LIKE_ID("like_id", "like_summary"),
        LIKE_COUNT("like_count", "like_summary"),
        LIKE_SELF("self", "like_summary"),
        LIKE_POSSIBLE("like_possible", "like_summary"),
        ONLINE_CHAT("online_chat", "video"),
        ONLINE_VIEWERS("online_viewers", "video"),
        URL_CHAT_ARCHIVE("url_chat_archive", "video"),
        URL_ORIENTATIONS("url_orientations", "video"),
        DO_NOW_SENT_STUB_PICTURES("internal_pic_allow_empty","video"),
        DIMENSIONS("dimensions", "video"),
        PLACES_REF("place_ref", "video"),
        PLACE_NAME("name", "place"),
        PLACE_CITY("city", "place"),
        PLACE_ID("id", "place"),
        DONATION_SUPPORT("ok_donates_support", "video");


        private final String name;
        private final String prefix;

        private VideoField(String name, String prefix) {
            this.name = name;
            this.prefix = prefix;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getPrefix() {
            return prefix;
        }
    }

}
