/*
 * Runs the broadcaster's camera preview and keeps the state the stream is published with.
 * openCamera picks a preview size and opens the camera; the inner Renderer then, on the GL thread,
 * binds the camera to an external texture and redraws whenever a frame arrives, passing it through
 * the filter's scene shader and an optional blur. startPublishing builds a StreamPublisher from
 * the servers and key set beforehand, and turns its connection callbacks into StreamListener calls
 * and into the publishing and active flags. The camera, the frame size and the filter are shared
 * between the caller's thread and the GL thread. setSurfaceView must come before startPreview, and
 * setServers and setStreamKey before startPublishing.
 */
package core.live.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.view.Surface;
import android.view.WindowManager;

import com.android.grafika.filters.model.Filter;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.filter.NetworkStats;
import app.stats.PublisherLog;
import ru.ok.media.publisher.StreamPublisher;
import core.live.config.PublisherConfig;
import core.live.media.photo.PhotoCallback;
import core.live.model.stream.ExtraVideo;
import ru.ok.media.utils.FrameSize;
import ru.ok.video.sharing.VideoInfo;
import shared.core.streaming.StreamStats;

/**
 * The camera side of going live: opens the camera, draws its preview through the selected filter
 * scene into the GLSurfaceView, and keeps what the stream is published with (movie id, servers,
 * stream parameters). Listener calls come from the GL thread unless noted.
 *
 * The camera opens on the caller's thread and its preview goes to the GL view's texture once the
 * view has one. Publishing goes through StreamPublisher, the stand-in for the publisher engine
 * (no encoder/transport engine is in the tree): the publish servers and the stream key come from
 * the API, and the publisher's connection tells when the stream is on air, its bitrate, a
 * reconnect and a failure.
 */
public class StreamSession implements StreamStats {
    /**
     * Error codes passed to StreamListener.onStreamError or onCameraOpenFailed. NETWORK is sent
     * when the publisher fails without being refused.
     */
    public static final int ERROR_NETWORK = 10;
    /**
     * Sent when the publisher reports that the server refused the stream.
     */
    public static final int ERROR_PROTOCOL = 11;
    /**
     * Sent through onCameraOpenFailed when opening, configuring or attaching the camera throws.
     */
    public static final int ERROR_CAMERA = 14;
    /**
     * Sent by startPublishing when there is no server list or no stream key.
     */
    public static final int ERROR_INIT = 15;

    public interface StreamListener {
        void onCameraStarted();

        void onStreamReady();

        void onReconnecting();

        void onBitrateChanged(long bitrate);

        void onStreamError(int errorCode);

        void onFlashAvailable(boolean available);

        void onFrameSizeChanged(FrameSize frameSize);

        void onCameraOpenFailed(int errorCode, String message);

        void showCameraError();

        boolean hasAudioSystemSupport();
    }

    public interface DetectionListener {
        void onDetectionEvents(String[] events);
    }

    /** Size of the video the session is set up for. */
    public static final class VideoSettings {
        private final FrameSize size;

        /**
         * frameSize may be null here; getResolution then reports "0x0".
         */
        VideoSettings(FrameSize size) {
            this.size = size;
        }

        /** For example "1280x720"; "0x0" before the camera runs. */
        public String getResolution() {
            return size == null ? "0x0" : size.getWidth() + "x" + size.getHeight();
        }
    }

    /**
     * The application context, so the session does not hold on to an activity.
     */
    private final Context context;
    private final PublisherConfig config;
    private final boolean crashOnDrawError;
    private final boolean usbCamera;
    private final PublisherLog stats;
    /**
     * Only handed out through getAudioMixer; the session itself never calls its mix.
     */
    private final AudioMixer audioMixer = new AudioMixer();
    private final Renderer renderer = new Renderer();

    /**
     * Read into a local before each call, so a listener cleared from another thread between the
     * null check and the call is never invoked as null.
     */
    private volatile StreamListener listener;
    private DetectionListener detectionListener;
    private GLSurfaceView surfaceView;
    private int cameraIndex;
    private Camera camera;
    /**
     * Written when the camera opens and read by the publishing, photo and stats code, possibly on
     * other threads; null until a camera is open.
     */
    private volatile FrameSize frameSize;
    /**
     * Largest preview size the current camera supports, as found by openCamera; null falls back to
     * the current size.
     */
    private FrameSize maxSize;
    private boolean previewRunning;
    private boolean beautyEnabled;
    /**
     * Never null: setFilter replaces null with Filter.original(). Read on the GL thread by
     * reloadProgram.
     */
    private volatile Filter filter = Filter.original();

    private VideoInfo streamParams;
    private String movieId;
    private final List<String> servers = new ArrayList<>();
    private String streamKey;
    /**
     * Non-null only between startPublishing and stop.
     */
    private volatile StreamPublisher publisher;
    private ExtraVideo extraVideo;
    private boolean micOnly;
    private boolean headsetConnected;
    private boolean voiceProcessing;
    private long audioProcessingFactory;
    private boolean publishing;
    private boolean active;
    /**
     * Zero means the publisher has not connected yet; set on the first onConnected only.
     */
    private long publishStartMs;
    /**
     * Zero means not paused; stop clears it.
     */
    private long pausedAtMs;

    /** cameraIndex 0 is the back camera, 1 the front one. */
    public StreamSession(Context context, int cameraIndex, PublisherConfig config, boolean crashOnDrawError,
            boolean usbCamera, PublisherLog stats) {
        this.context = context.getApplicationContext();
        this.cameraIndex = cameraIndex;
        this.config = config;
        this.crashOnDrawError = crashOnDrawError;
        this.usbCamera = usbCamera;
        this.stats = stats;
    }

    public void initialize() {
        // Clearing both sizes makes getCurrentSize report 0x0 and getMaxSize fall back to it until
        // a camera opens again.
        maxSize = null;
        frameSize = null;
    }

    public void setListener(StreamListener listener) {
        this.listener = listener;
    }

    public void setDetectionListener(DetectionListener listener) {
        this.detectionListener = listener;
    }

    /** Attaches the preview view (null detaches it); the camera starts once its surface exists. */
    public void setSurfaceView(GLSurfaceView view) {
        // A GLSurfaceView accepts setRenderer only once, so attaching the same view twice has to
        // stop here.
        if (view == surfaceView) {
            return;
        }
        surfaceView = view;
        if (view != null) {
            // The client version has to be set before setRenderer, which starts the view's GL
            // thread.
            view.setEGLContextClientVersion(2);
            view.setRenderer(renderer);
            // With WHEN_DIRTY the view draws only on requestRender; the renderer asks for one on
            // each camera frame.
            view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        } else {
            // Without a view there is nothing to draw into, so the camera is released.
            stopPreview();
        }
    }

    // ---- camera ----

    public void startPreview() {
        GLSurfaceView view = surfaceView;
        if (view != null) {
            // Resumes the GL thread first. openCamera does nothing when a camera is already open,
            // so repeated calls are harmless.
            view.onResume();
            openCamera();
        }
    }

    public void restartPreview() {
        // stopPreview releases the camera, which lets openCamera open the camera of the current
        // cameraIndex afresh.
        stopPreview();
        startPreview();
    }

    public boolean isPreviewRunning() {
        return previewRunning;
    }

    /** Whether the GL view has a surface that the preview is drawn on. */
    public boolean isDrawing() {
        // The texture exists only after the renderer's onSurfaceCreated has run.
        return renderer.texture != null;
    }

    public void switchCamera() {
        // Any index other than 0 becomes 0, so an index outside 0..1 turns into the back camera.
        cameraIndex = cameraIndex == 0 ? 1 : 0;
        restartPreview();
    }

    /** Points the camera image at the current display rotation. */
    public void updateRotation() {
        Camera c = camera;
        if (c != null) {
            c.setDisplayOrientation(displayOrientation());
        }
    }

    /** factor is relative: 1 keeps the zoom, 1.5 adds half of the zoom range. */
    public void zoom(float factor) {
        Camera c = camera;
        if (c == null) {
            return;
        }
        Camera.Parameters params = c.getParameters();
        if (!params.isZoomSupported()) {
            return;
        }
        // The step is a fraction of the whole range, not of the current zoom. With zoom 10,
        // maxZoom 60 and factor 1.5 this gives 10 + 0.5 * 60 = 40; factor 0.5 gives -20, which the
        // next line clamps to 0. The cast truncates toward zero.
        int zoom = (int) (params.getZoom() + (factor - 1) * params.getMaxZoom());
        params.setZoom(Math.max(0, Math.min(params.getMaxZoom(), zoom)));
        c.setParameters(params);
    }

    public boolean isFlashlightOn(Context context) {
        Camera c = camera;
        return c != null && Camera.Parameters.FLASH_MODE_TORCH.equals(c.getParameters().getFlashMode());
    }

    public void enableFlashlight(Context context) {
        setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
    }

    public void disableFlashlight(Context context) {
        setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    }

    private void setFlashMode(String mode) {
        Camera c = camera;
        if (c == null) {
            return;
        }
        Camera.Parameters params = c.getParameters();
        List<String> modes = params.getSupportedFlashModes();
        // Modes the camera does not list are ignored silently, for example on a front camera
        // without a torch.
        if (modes != null && modes.contains(mode)) {
            params.setFlashMode(mode);
            c.setParameters(params);
        }
    }

    public void setBeautyEnabled(boolean enabled) {
        beautyEnabled = enabled;
        // The flag is read as the uBeauty uniform in the next onDrawFrame.
        requestRender();
    }

    /** The beauty pass is a shader pass, so it needs a preview view to draw in. */
    public boolean isBeautySupported() {
        return surfaceView != null;
    }

    public void setFilter(Filter filter) {
        this.filter = filter != null ? filter : Filter.original();
        GLSurfaceView view = surfaceView;
        if (view != null) {
            // Linking touches GL and needs the view's context, so the program is rebuilt on the GL
            // thread; requestRender then shows the new filter.
            view.queueEvent(renderer::reloadProgram);
            view.requestRender();
        }
    }

    public Filter getCurrentFilter() {
        return filter;
    }

    /** The camera's next preview frame goes to the callback as a bitmap (on the thread that opened the camera). */
    public void takePhoto(PhotoCallback callback) {
        Camera c = camera;
        // The size is captured now, so the callback checks and decodes the frame with the
        // dimensions in force when the photo was requested.
        FrameSize size = frameSize;
        if (c == null || size == null) {
            callback.onError("camera is not running", null);
            return;
        }
        c.setOneShotPreviewCallback((data, cam) -> {
            // An NV21 frame holds width * height luma bytes plus half that for chroma; for
            // 1280x720 that is 1382400 bytes. A shorter buffer is reported as an error rather than
            // read past its end.
            if (data == null || data.length < size.getWidth() * size.getHeight() * 3 / 2) {
                callback.onError("no preview frame", null);
            } else {
                callback.onPhotoTaken(nv21ToBitmap(data, size.getWidth(), size.getHeight()));
            }
        });
    }

    /** NV21, the camera's default preview format: a luma plane, then interleaved V and U at half resolution. */
    static Bitmap nv21ToBitmap(byte[] nv21, int width, int height) {
        int[] argb = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = nv21[y * width + x] & 0xff;
                // One V/U pair serves a 2x2 block: the row is halved and the column rounded down
                // to even. For width 4 and height 2, pixel (3,1) reads its V at 8 + 0 * 4 + 2 = 10
                // and its U at 11.
                int uv = width * height + (y / 2) * width + (x & ~1);
                // Chroma is stored offset by 128, so it is centred on zero before the colour
                // conversion.
                int v = (nv21[uv] & 0xff) - 128;
                int u = (nv21[uv + 1] & 0xff) - 128;
                // Each channel is clamped to 0..255 before shifting, so an out-of-range result
                // cannot spill into the neighbouring channel; alpha is always opaque.
                argb[y * width + x] = 0xff000000 | clamp(luma + 1.402f * v) << 16
                        | clamp(luma - 0.344f * u - 0.714f * v) << 8 | clamp(luma + 1.772f * u);
            }
        }
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(float value) {
        return Math.max(0, Math.min(255, Math.round(value)));
    }

    // ---- publishing ----

    public void setStreamParams(VideoInfo params) {
        this.streamParams = params;
    }

    public void setMovieId(String movieId) {
        this.movieId = movieId;
    }

    public String getVideoId() {
        return movieId;
    }

    /** The key the stream is published under (the create answer's streamKey). */
    public void setStreamKey(String streamKey) {
        this.streamKey = streamKey;
    }

    public void setServers(List<String> servers) {
        // The list is copied, so later changes to the caller's list do not change the targets.
        this.servers.clear();
        this.servers.addAll(servers);
    }

    public void setExtraVideo(ExtraVideo extraVideo) {
        this.extraVideo = extraVideo;
    }

    public void setMicOnly(boolean micOnly) {
        this.micOnly = micOnly;
    }

    public void setHeadsetConnected(boolean connected) {
        headsetConnected = connected;
    }

    public void setVoiceProcessingEnabled(boolean enabled) {
        voiceProcessing = enabled;
    }

    public void setAudioProcessingFactory(long factory) {
        audioProcessingFactory = factory;
    }

    public AudioMixer getAudioMixer() {
        return audioMixer;
    }

    /**
     * Connects to the publish servers under the stream key; the listener hears when the stream is
     * on air (onStreamReady), its bitrate, reconnects, and ERROR_NETWORK when no server takes it
     * again in time or ERROR_PROTOCOL when the server refuses it. Without servers or a key there is
     * nothing to publish to: ERROR_INIT.
     */
    public void startPublishing() {
        // Checked before any state changes, so a failed start leaves publishing and active as they
        // were.
        if (servers.isEmpty() || streamKey == null) {
            stats.log("publisher_error", "param", "no.publish.target", "vid", String.valueOf(movieId));
            StreamListener l = listener;
            if (l != null) {
                l.onStreamError(ERROR_INIT);
            }
            return;
        }
        publishing = true;
        active = true;
        // Reset so that the first onConnected of this run sets the start; later reconnects keep
        // it, and getStreamTime counts from the first time on air.
        publishStartMs = 0;
        FrameSize size = frameSize;
        // The bitrate is width * height * 3 bits per second, capped by config.maxBitrate. For
        // 1280x720 that is 921600 * 3 = 2764800; with no camera size yet it is 1000000 before the
        // cap.
        long bitrate = Math.min(config.maxBitrate, size != null ? size.getWidth() * size.getHeight() * 3L : 1000000L);
        publisher = new StreamPublisher(servers, streamKey, bitrate, config.reconnectTimeoutMs, config.reconnectCount,
                new StreamPublisher.Listener() {
                    @Override
                    public void onConnected() {
                        if (publishStartMs == 0) {
                            publishStartMs = SystemClock.elapsedRealtime();
                        }
                        StreamListener l = listener;
                        if (l != null) {
                            l.onStreamReady();
                        }
                    }

                    @Override
                    public void onBitrate(long bitsPerSecond) {
                        StreamListener l = listener;
                        if (l != null) {
                            l.onBitrateChanged(bitsPerSecond);
                        }
                    }

                    @Override
                    public void onReconnecting() {
                        StreamListener l = listener;
                        if (l != null) {
                            l.onReconnecting();
                        }
                    }

                    @Override
                    public void onFailed(boolean refused) {
                        // A failure ends the session: with active false, canResume is false as
                        // well.
                        publishing = false;
                        active = false;
                        stats.log("publisher_error", "param", refused ? "refused" : "network", "vid", String.valueOf(movieId));
                        StreamListener l = listener;
                        if (l != null) {
                            l.onStreamError(refused ? ERROR_PROTOCOL : ERROR_NETWORK);
                        }
                    }
                });
        publisher.start();
    }

    public boolean isPublishing() {
        return publishing;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isConnected() {
        StreamPublisher p = publisher;
        return p != null && p.isConnected();
    }

    /** A paused session can resume within the configured resume timeout. */
    public boolean canResume() {
        // With resumeTimeoutMs 30000, a session paused 10 s ago can resume and one paused 40 s ago
        // cannot. Only pause sets pausedAtMs.
        return active && pausedAtMs != 0
                && SystemClock.elapsedRealtime() - pausedAtMs < config.resumeTimeoutMs;
    }

    public void pause() {
        if (active) {
            // The pause time is kept only for a live session; the publisher keeps running here.
            pausedAtMs = SystemClock.elapsedRealtime();
        }
        GLSurfaceView view = surfaceView;
        if (view != null) {
            // The camera is released before the GL thread pauses, so the renderer does not go on
            // drawing frames from it.
            stopPreview();
            view.onPause();
        }
    }

    public void stop() {
        publishing = false;
        active = false;
        pausedAtMs = 0;
        StreamPublisher p = publisher;
        // The field is cleared before p.stop, so isConnected and getBitrate report no connection
        // from here on.
        publisher = null;
        if (p != null) {
            p.stop();
        }
        stopPreview();
    }

    /** Milliseconds since the stream went on air, 0 when not publishing. */
    public long getStreamTime() {
        return publishing && publishStartMs != 0 ? SystemClock.elapsedRealtime() - publishStartMs : 0L;
    }

    /** Bits per second being sent; 0 while nothing is published. */
    public long getBitrate() {
        StreamPublisher p = publisher;
        return p != null ? p.getBitrate() : 0L;
    }

    public VideoSettings getVideoSettings() {
        return new VideoSettings(frameSize);
    }

    /** Figures of the publishing connection; null while there is none. */
    public NetworkStats getNetworkStats() {
        return null;
    }

    // ---- StreamStats ----

    @Override
    public FrameSize getCurrentSize() {
        FrameSize size = frameSize;
        // A 0x0 size rather than null, so callers never see null.
        return size != null ? size : new FrameSize(0, 0);
    }

    @Override
    public FrameSize getMaxSize() {
        FrameSize size = maxSize;
        return size != null ? size : getCurrentSize();
    }

    /** The configured maximum video size is the short side, for example 720 gives 1280x720. */
    @Override
    public FrameSize getLimitSize() {
        int shortSide = config.maxVideoSize;
        // Integer division: 720 gives 1280x720, 480 gives 7680 / 9 = 853, so 853x480.
        return new FrameSize(shortSide * 16 / 9, shortSide);
    }

    @Override
    public long getTargetBitrate() {
        return getBitrate();
    }

    // ---- internals ----

    private void requestRender() {
        GLSurfaceView view = surfaceView;
        if (view != null) {
            view.requestRender();
        }
    }

    private void stopPreview() {
        Camera c = camera;
        // The field is cleared before the camera is released, so the other methods, which read it
        // into a local, see null rather than a released camera.
        camera = null;
        previewRunning = false;
        if (c != null) {
            c.stopPreview();
            c.release();
        }
    }

    /** Opens the camera of cameraIndex at the largest preview size within the configured video size. */
    private void openCamera() {
        // Already open: a second startPreview keeps the running camera and its settings.
        if (camera != null) {
            return;
        }
        Camera c;
        try {
            // Camera.open throws RuntimeException when the camera is in use or the device policy
            // forbids it.
            c = Camera.open(cameraId());
        } catch (RuntimeException e) {
            StreamListener l = listener;
            if (l != null) {
                l.onCameraOpenFailed(ERROR_CAMERA, e.getMessage());
                l.showCameraError();
            }
            return;
        }
        try {
            Camera.Parameters params = c.getParameters();
            Camera.Size best = null;
            Camera.Size largest = null;
            for (Camera.Size s : params.getSupportedPreviewSizes()) {
                // maxSize tracks the largest size overall and best the largest whose short side
                // fits config.maxVideoSize. With 1920x1080, 1280x720 and 640x480 and a limit of
                // 720, maxSize is 1920x1080 and best is 1280x720. Ties keep the first size listed.
                if (largest == null || s.width * s.height > largest.width * largest.height) {
                    largest = s;
                    maxSize = new FrameSize(s.width, s.height);
                }
                if (Math.min(s.width, s.height) <= config.maxVideoSize
                        && (best == null || s.width * s.height > best.width * best.height)) {
                    best = s;
                }
            }
            // When no size fits, the camera keeps its default preview size.
            if (best != null) {
                params.setPreviewSize(best.width, best.height);
                c.setParameters(params);
            }
            // The size is read back from the camera rather than taken from best, so frameSize
            // matches what the camera actually uses.
            Camera.Size size = c.getParameters().getPreviewSize();
            frameSize = new FrameSize(size.width, size.height);
            // Assigned before updateRotation, which reads the camera field.
            camera = c;
            updateRotation();
            previewRunning = true;
        } catch (RuntimeException e) {
            // The camera may already be in the field if updateRotation threw, so both the handle
            // and the field are dropped.
            c.release();
            camera = null;
            StreamListener l = listener;
            if (l != null) {
                l.onCameraOpenFailed(ERROR_CAMERA, e.getMessage());
                l.showCameraError();
            }
            return;
        }
        GLSurfaceView view = surfaceView;
        if (view != null) {
            // When the GL surface does not exist yet, attachCamera returns at once and
            // onSurfaceCreated attaches the camera later, so either order starts the preview.
            view.queueEvent(renderer::attachCamera);
        }
        StreamListener l = listener;
        if (l != null) {
            List<String> flashModes = c.getParameters().getSupportedFlashModes();
            l.onFlashAvailable(flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH));
            l.onFrameSizeChanged(frameSize);
            l.onCameraStarted();
        }
    }

    private int displayOrientation() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm == null ? Surface.ROTATION_0 : wm.getDefaultDisplay().getRotation();
        // Surface.ROTATION_0..270 are 0..3, so this gives 0, 90, 180 or 270 degrees.
        int degrees = rotation * 90;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId(), info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the angle is reversed. Orientation 270 at rotation 0
            // gives (360 - 270) % 360 = 90.
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        // A back camera with orientation 90 on a display at ROTATION_90 gives (90 - 90 + 360) %
        // 360 = 0.
        return (info.orientation - degrees + 360) % 360;
    }

    /** The first camera with the facing of cameraIndex, else camera 0. */
    private int cameraId() {
        // Index 1 is the front camera; every other index asks for a back camera.
        int facing = cameraIndex == 1 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return 0;
    }

    /** A downloaded mask's scene is its file; a bundled filter's is its raw resource. */
    private String readScene(Filter filter) {
        // A filter with neither a resource nor an existing file has no scene; the renderer then
        // uses the plain camera scene.
        if (filter.sceneRes == 0 && (filter.file == null || !filter.file.exists())) {
            return null;
        }
        try (InputStream in = filter.sceneRes != 0 ? context.getResources().openRawResource(filter.sceneRes)
                : new java.io.FileInputStream(filter.file);
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return scanner.hasNext() ? scanner.next() : null;
        } catch (IOException | RuntimeException e) {
            // Any read failure is treated as having no scene.
            return null;
        }
    }

    /** Draws the camera texture through the scene of the current filter. */
    private final class Renderer implements GLSurfaceView.Renderer, SurfaceTexture.OnFrameAvailableListener {
        /**
         * Passes the quad position through and maps the texture coordinate with the SurfaceTexture
         * transform, which carries the camera's crop and flip.
         */
        private static final String VERTEX = "attribute vec4 aPos; attribute vec2 aUv; uniform mat4 uTexMatrix;"
                + " varying vec2 vUv; void main() { gl_Position = aPos; vUv = (uTexMatrix * vec4(aUv, 0.0, 1.0)).xy; }";
        /**
         * Sampling goes through cam(), so a filter's scene text only has to define scene(vec2) and
         * can call cam; MAIN is appended after it and calls scene.
         */
        private static final String HEADER = "#extension GL_OES_EGL_image_external : require\n"
                + "precision mediump float; varying vec2 vUv; uniform samplerExternalOES uTex; uniform float uBeauty;"
                + " uniform vec2 uStep; vec4 cam(vec2 uv) { return texture2D(uTex, uv); }\n";
        private static final String DEFAULT_SCENE = "vec4 scene(vec2 uv) { return cam(uv); }\n";
        // Beauty softens the picture with a 5-tap blur mixed in at 40 %.
        private static final String MAIN = "void main() { vec4 c = scene(vUv);"
                + " if (uBeauty > 0.5) { vec4 b = (cam(vUv) + cam(vUv + vec2(uStep.x, 0.0)) + cam(vUv - vec2(uStep.x, 0.0))"
                + " + cam(vUv + vec2(0.0, uStep.y)) + cam(vUv - vec2(0.0, uStep.y))) / 5.0; c = mix(c, b, 0.4); }"
                + " gl_FragColor = c; }";

        private final float[] texMatrix = new float[16];
        /**
         * Four vertices of x, y, u, v, ordered bottom-left, bottom-right, top-left, top-right, so
         * a 4-vertex triangle strip covers the whole viewport.
         */
        private final FloatBuffer quad = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
                .put(new float[]{-1, -1, 0, 0, 1, -1, 1, 0, -1, 1, 0, 1, 1, 1, 1, 1});
        /**
         * Set on the GL thread and read from other threads by isDrawing and attachCamera.
         */
        private volatile SurfaceTexture texture;
        private int textureId;
        private int program;
        private int width;
        private int height;

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
            int[] ids = new int[1];
            GLES20.glGenTextures(1, ids, 0);
            textureId = ids[0];
            // Camera frames arrive as an external OES image, which needs this texture target and
            // the samplerExternalOES in HEADER.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            SurfaceTexture old = texture;
            if (old != null) {
                // A recreated surface replaces the old texture, so the old SurfaceTexture is
                // released first.
                old.release();
            }
            texture = new SurfaceTexture(textureId);
            // Each new camera frame calls onFrameAvailable, which asks the view to draw.
            texture.setOnFrameAvailableListener(this);
            // The old context and its program are gone with the old surface.
            program = 0;
            reloadProgram();
            // Covers the case where the camera opened before the surface existed.
            attachCamera();
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            this.width = width;
            this.height = height;
            // width and height are kept for the beauty blur's step in onDrawFrame.
            GLES20.glViewport(0, 0, width, height);
        }

        /** Runs on the GL thread: the open camera's preview goes to the texture. */
        void attachCamera() {
            Camera c = camera;
            if (texture == null || c == null) {
                return;
            }
            try {
                // Attaching the texture before startPreview is what sends the preview frames into
                // it.
                c.setPreviewTexture(texture);
                c.startPreview();
            } catch (IOException | RuntimeException e) {
                StreamListener l = listener;
                if (l != null) {
                    l.onCameraOpenFailed(ERROR_CAMERA, e.getMessage());
                }
            }
        }

        void reloadProgram() {
            // Before the surface exists there is no GL context; onSurfaceCreated loads the program.
            if (texture == null) {
                return;
            }
            String scene = readScene(filter);
            String fragment = HEADER + (scene != null ? scene : DEFAULT_SCENE) + MAIN;
            int newProgram = link(VERTEX, fragment);
            // When the filter's scene fails to compile or link, the plain scene is tried, so a bad
            // filter still shows the camera.
            if (newProgram == 0 && scene != null) {
                newProgram = link(VERTEX, HEADER + DEFAULT_SCENE + MAIN);
            }
            // On total failure the previous program stays in use; if there was none, onDrawFrame
            // draws nothing.
            if (newProgram != 0) {
                if (program != 0) {
                    GLES20.glDeleteProgram(program);
                }
                program = newProgram;
            } else if (crashOnDrawError) {
                throw new IllegalStateException("camera shader does not link");
            }
        }

        @Override
        public void onDrawFrame(GL10 gl) {
            SurfaceTexture t = texture;
            // Nothing can be drawn until both the texture and a linked program exist.
            if (t == null || program == 0) {
                return;
            }
            // Latches the newest camera frame into the texture; it must run on the thread that
            // owns the GL context, which onDrawFrame does.
            t.updateTexImage();
            t.getTransformMatrix(texMatrix);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glUseProgram(program);
            // Locations are looked up on each frame because reloadProgram may have swapped the
            // program in between.
            int pos = GLES20.glGetAttribLocation(program, "aPos");
            int uv = GLES20.glGetAttribLocation(program, "aUv");
            quad.position(0);
            // The stride of 16 bytes skips one whole vertex; positions start at float 0 and
            // texture coordinates at float 2 of the same buffer.
            GLES20.glVertexAttribPointer(pos, 2, GLES20.GL_FLOAT, false, 16, quad);
            GLES20.glEnableVertexAttribArray(pos);
            quad.position(2);
            GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 16, quad);
            GLES20.glEnableVertexAttribArray(uv);
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uBeauty"), beautyEnabled ? 1f : 0f);
            // The blur samples 1.5 pixels away on each side; at a width of 1080 this is 1.5 /
            // 1080, about 0.0014. Before onSurfaceChanged the step is 0.
            GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uStep"),
                    width > 0 ? 1.5f / width : 0f, height > 0 ? 1.5f / height : 0f);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        }

        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            requestRender();
        }

        private int link(String vertexSource, String fragmentSource) {
            int vertex = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
            int fragment = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
            if (vertex == 0 || fragment == 0) {
                return 0;
            }
            int p = GLES20.glCreateProgram();
            GLES20.glAttachShader(p, vertex);
            GLES20.glAttachShader(p, fragment);
            GLES20.glLinkProgram(p);
            int[] status = new int[1];
            GLES20.glGetProgramiv(p, GLES20.GL_LINK_STATUS, status, 0);
            // Shaders attached to a program are only flagged for deletion by GL, so they can be
            // deleted here and are freed with the program.
            GLES20.glDeleteShader(vertex);
            GLES20.glDeleteShader(fragment);
            // A failed link deletes the program and returns 0, the same value that reports failure
            // from compile.
            if (status[0] == 0) {
                GLES20.glDeleteProgram(p);
                return 0;
            }
            return p;
        }

        private int compile(int type, String source) {
            int shader = GLES20.glCreateShader(type);
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] status = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
            // A shader that does not compile is deleted and reported as 0, which link checks.
            if (status[0] == 0) {
                GLES20.glDeleteShader(shader);
                return 0;
            }
            return shader;
        }
    }
}
