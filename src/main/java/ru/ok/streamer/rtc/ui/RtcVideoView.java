/*
 * Acts as a video sink that only records frame geometry: each onFrame copies the rotated size and
 * rotation, then posts to the main thread, where the first frame after init is reported once and
 * each change of size or rotation is reported and triggers a new layout. onMeasure then fits the
 * view to the frame's aspect ratio inside the bounds it is given. The scaling type is picked by
 * comparing the view's orientation with the frame's. Frames are reported only between init and
 * release, and the mirror transform is rebuilt whenever the view's size changes.
 */
package ru.ok.streamer.rtc.ui;

import android.content.Context;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSink;

/**
 * TextureView that receives a remote video track. It keeps the scaling types for matching and
 * mismatching orientation, mirrors on request and reports the first frame and resolution changes
 * to the RendererEvents given to init, on the main thread.
 */
public class RtcVideoView extends TextureView implements VideoSink {
    /**
     * frameWidth, frameHeight, frameRotation and firstFrame are written only inside runnables
     * posted to this handler, so they change only on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EglBase.Context eglContext;
    private RendererCommon.RendererEvents events;
    /**
     * scalingMatch is used when the view and the frame are both landscape or both not;
     * scalingMismatch is used otherwise.
     */
    private RendererCommon.ScalingType scalingMatch = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private RendererCommon.ScalingType scalingMismatch = RendererCommon.ScalingType.SCALE_ASPECT_FIT;
    private boolean hardwareScaler;
    private boolean mirror;
    private boolean initialized;
    private boolean firstFrame;
    /**
     * These stay 0 until the first frame is handled, and onMeasure falls back to the default
     * measuring while width or height is 0.
     */
    private int frameWidth;
    private int frameHeight;
    private int frameRotation;

    public RtcVideoView(Context context) {
        super(context);
    }

    /**
     * Resetting firstFrame means a view that is initialised again reports its first frame again. A
     * runnable that was posted before this call but runs after it is processed too, because the
     * initialized flag is checked when the runnable runs.
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        eglContext = sharedContext;
        events = rendererEvents;
        initialized = true;
        firstFrame = true;
    }

    public void setScalingType(RendererCommon.ScalingType matchOrientation, RendererCommon.ScalingType mismatchOrientation) {
        scalingMatch = matchOrientation;
        scalingMismatch = mismatchOrientation;
        requestLayout();
    }

    public void setEnableHardwareScaler(boolean enabled) {
        hardwareScaler = enabled;
    }

    /**
     * Mirrors around the horizontal centre of the current width: at width 1080 the pivot is 540,
     * so x 0 maps to 1080. Passing false installs an identity matrix, which undoes an earlier
     * mirror.
     */
    public void setMirror(boolean mirror) {
        this.mirror = mirror;
        Matrix m = new Matrix();
        if (mirror) {
            m.setScale(-1, 1, getWidth() / 2f, 0);
        }
        setTransform(m);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The pivot depends on the width, so the matrix is rebuilt for the new size.
        setMirror(mirror);
    }

    /**
     * Stops reporting frames; a released view ignores frames until init is called again.
     */
    public void release() {
        // Runnables that are already posted still run, but they return at the initialized check.
        initialized = false;
        events = null;
        eglContext = null;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        // The values are copied before posting, so the posted runnable never touches the frame
        // object.
        final int w = frame.getRotatedWidth();
        final int h = frame.getRotatedHeight();
        final int rotation = frame.getRotation();
        mainHandler.post(() -> {
            if (!initialized) {
                return;
            }
            // Read once, so both callbacks below go to the same listener.
            RendererCommon.RendererEvents ev = events;
            if (firstFrame) {
                firstFrame = false;
                if (ev != null) {
                    ev.onFirstFrameRendered();
                }
            }
            if (w != frameWidth || h != frameHeight || rotation != frameRotation) {
                frameWidth = w;
                frameHeight = h;
                frameRotation = rotation;
                if (ev != null) {
                    ev.onFrameResolutionChanged(w, h, rotation);
                }
                // The new aspect ratio changes the size onMeasure computes.
                requestLayout();
            }
        });
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        if (frameWidth == 0 || frameHeight == 0) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        // For an UNSPECIFIED spec this returns Integer.MAX_VALUE; for AT_MOST or EXACTLY it
        // returns the spec's size.
        int maxW = getDefaultSize(Integer.MAX_VALUE, widthSpec);
        int maxH = getDefaultSize(Integer.MAX_VALUE, heightSpec);
        boolean viewLandscape = maxW > maxH;
        boolean frameLandscape = frameWidth > frameHeight;
        // A square bound counts as portrait, because maxW must be strictly greater than maxH to
        // count as landscape.
        RendererCommon.ScalingType type = viewLandscape == frameLandscape ? scalingMatch : scalingMismatch;
        float frameAspect = frameWidth / (float) frameHeight;
        int w = maxW;
        int h = maxH;
        // Only fit scaling shrinks a side. Other scaling types, and bounds where either side is
        // unbounded, take the full bounds.
        if (type == RendererCommon.ScalingType.SCALE_ASPECT_FIT && maxW != Integer.MAX_VALUE && maxH != Integer.MAX_VALUE) {
            // For a 640x480 frame (aspect 1.333): bounds of 2000x1000 give ratio 2, which is
            // wider, so w becomes 1333. Bounds of 1000x1000 give ratio 1, so h becomes 750.
            if (maxW / (float) maxH > frameAspect) {
                w = Math.round(maxH * frameAspect);
            } else {
                h = Math.round(maxW / frameAspect);
            }
        }
        setMeasuredDimension(w, h);
    }
}
