/*
 * Holds a video's playback urls, built through the nested Builder, whose setters fill fields that
 * the private constructor copies once into final fields. progressive lists the progressive urls by
 * quality, isEmpty reports whether any playable url exists, and the Parcelable pair stores all
 * thirteen strings plus the presentation list. Parcel order and progressive order differ, so each
 * must be kept consistent on its own.
 */
package ru.ok.api.video.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Playback urls of one video by kind and quality; any may be null.
 */
public final class VideoUrls implements Parcelable {
    public final String urlHls;
    public final String urlLiveHls;
    public final String urlDash;
    public final String url144;
    public final String url240;
    public final String url360;
    public final String url480;
    public final String url720;
    public final String url1080;
    public final String url1440;
    public final String url2160;
    public final String urlExternal;
    public final String urlMp4;
    public final List<String> contentPresentations;

    private VideoUrls(Builder b) {
        urlHls = b.urlHls;
        urlLiveHls = b.urlLiveHls;
        urlDash = b.urlDash;
        url144 = b.url144;
        url240 = b.url240;
        url360 = b.url360;
        url480 = b.url480;
        url720 = b.url720;
        url1080 = b.url1080;
        url1440 = b.url1440;
        url2160 = b.url2160;
        urlExternal = b.urlExternal;
        urlMp4 = b.urlMp4;
        // The list is copied and wrapped, so later addContentPresentation calls on the same
        // Builder leave an already built object unchanged, and callers cannot modify it.
        contentPresentations = Collections.unmodifiableList(new ArrayList<>(b.contentPresentations));
    }

    /**
     * Progressive urls from the highest quality down, skipping the missing ones.
     */
    public List<String> progressive() {
        List<String> result = new ArrayList<>();
        // urlMp4 comes last, after the 144 entry; for example, with only url720 and urlMp4 set,
        // the result is [url720, urlMp4]. Empty strings are skipped like nulls.
        for (String url : new String[]{url2160, url1440, url1080, url720, url480, url360, url240, url144, urlMp4}) {
            if (!TextUtils.isEmpty(url)) {
                result.add(url);
            }
        }
        return result;
    }

    public boolean isEmpty() {
        // contentPresentations is not consulted, so an object with presentations but no url still
        // counts as empty.
        return TextUtils.isEmpty(urlHls) && TextUtils.isEmpty(urlLiveHls) && TextUtils.isEmpty(urlDash)
                && TextUtils.isEmpty(urlExternal) && progressive().isEmpty();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes the thirteen strings in a fixed order: the streaming kinds first, then the
        // qualities from 144 up, then external and mp4; createFromParcel reads them back in this
        // same order.
        for (String s : new String[]{urlHls, urlLiveHls, urlDash, url144, url240, url360, url480, url720, url1080,
                url1440, url2160, urlExternal, urlMp4}) {
            dest.writeString(s);
        }
        dest.writeStringList(contentPresentations);
    }

    public static final Creator<VideoUrls> CREATOR = new Creator<VideoUrls>() {
        @Override
        public VideoUrls createFromParcel(Parcel in) {
            Builder b = new Builder();
            b.setUrlHls(in.readString());
            b.setUrlLiveHls(in.readString());
            b.setUrlDash(in.readString());
            b.setUrl144(in.readString());
            b.setUrl240(in.readString());
            b.setUrl360(in.readString());
            b.setUrl480(in.readString());
            b.setUrl720(in.readString());
            b.setUrl1080(in.readString());
            b.setUrl1440(in.readString());
            b.setUrl2160(in.readString());
            b.setUrlExternal(in.readString());
            b.setUrlMp4(in.readString());
            // readStringList fills the Builder's own list, which build then copies into the
            // unmodifiable one.
            in.readStringList(b.contentPresentations);
            return b.build();
        }

        @Override
        public VideoUrls[] newArray(int size) {
            return new VideoUrls[size];
        }
    };

    public static final class Builder {
        /**
         * Unset fields stay null; build can be called more than once, each call copying the
         * current values.
         */
        private String urlHls, urlLiveHls, urlDash, url144, url240, url360, url480, url720, url1080, url1440,
                url2160, urlExternal, urlMp4;
        private final List<String> contentPresentations = new ArrayList<>();

        public Builder setUrlHls(String v) { urlHls = v; return this; }
        public Builder setUrlLiveHls(String v) { urlLiveHls = v; return this; }
        public Builder setUrlDash(String v) { urlDash = v; return this; }
        public Builder setUrl144(String v) { url144 = v; return this; }
        public Builder setUrl240(String v) { url240 = v; return this; }
        public Builder setUrl360(String v) { url360 = v; return this; }
        public Builder setUrl480(String v) { url480 = v; return this; }
        public Builder setUrl720(String v) { url720 = v; return this; }
        public Builder setUrl1080(String v) { url1080 = v; return this; }
        public Builder setUrl1440(String v) { url1440 = v; return this; }
        public Builder setUrl2160(String v) { url2160 = v; return this; }
        public Builder setUrlExternal(String v) { urlExternal = v; return this; }
        public Builder setUrlMp4(String v) { urlMp4 = v; return this; }

        /**
         * Presentations keep their order of addition, and duplicates are kept.
         */
        public Builder addContentPresentation(String v) {
            contentPresentations.add(v);
            return this;
        }

        public VideoUrls build() {
            return new VideoUrls(this);
        }
    }
}
