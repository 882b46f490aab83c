// Stand-in for ExoPlayer's extension-vp9 LibvpxVideoRenderer (not served: it needs the native
// libvpx). It declares every format unsupported, so the player picks its MediaCodec renderers.
package com.google.android.exoplayer2.ext.vp9;

import com.google.android.exoplayer2.BaseRenderer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.RendererCapabilities;

public class LibvpxVideoRenderer extends BaseRenderer {

    public LibvpxVideoRenderer(long allowedJoiningTimeMs) {
        super(C.TRACK_TYPE_VIDEO);
    }

    @Override
    public String getName() {
        return "LibvpxVideoRenderer";
    }

    @Override
    public int supportsFormat(Format format) {
        return RendererCapabilities.create(C.FORMAT_UNSUPPORTED_TYPE);
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) {
    }

    @Override
    public boolean isReady() {
        return false;
    }

    @Override
    public boolean isEnded() {
        return true;
    }
}
