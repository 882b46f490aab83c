/*
 * SimpleVideoSource fixed to HLS type and TS container, so only the uri and live flag vary.
 */
package ru.ok.android.video.model.source.hls;

import android.net.Uri;

import ru.ok.android.video.model.VideoContainer;
import ru.ok.android.video.model.VideoType;
import ru.ok.android.video.model.source.SimpleVideoSource;

public class HlsVideoSource extends SimpleVideoSource {
    public HlsVideoSource(Uri uri, boolean live) {
        super(uri, VideoType.HLS, VideoContainer.TS, live);
    }
}
