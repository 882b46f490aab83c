/*
 * Renders camera preview frames on the GL thread: each new camera frame is latched from a
 * SurfaceTexture, drawn with cropping and rotation into an offscreen FrameBuffer, handed to
 * eglCore, passed to sampler through encodeFrame at a paced rate, and finally copied to the
 * screen. onDrawFrame drives the whole path, and captureSnapshot serves one-shot photo requests
 * from the same offscreen image. While a BasePlayer started by setRecording(true) is playing, its
 * frames fill the offscreen image and the camera is drawn as a small overlay. setPreviewSize,
 * setMaxSize and configureVideoSize must run before frames arrive, since drawFrame reads
 * previewSize and maxSize without null checks.
 */
package ru.ok.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ru.ok.api.video.model.Stream;
import ru.ok.audio.util.AudioUtils;
import ru.ok.json2.DebugLog;
import ru.ok.media.callbacks.RecorderCallback;
import ru.ok.media.photo.PhotoCallback;
import ru.ok.media.gl.FrameBuffer;
import ru.ok.media.utils.AspectRatioUtils;
import ru.ok.media.utils.ElapsedTimer;
import ru.ok.media.utils.FpsCounter;
import ru.ok.media.utils.GlBitmapCapture;
import ru.ok.media.utils.NoOpStopwatch;
import ru.ok.media.utils.RotationCalculator;
import ru.ok.media.utils.Size2;
import ru.ok.media.utils.Stopwatch;
import ru.ok.media.utils.StopwatchSwitcher;
import ru.ok.video.sharing.VideoUrl;

public class CameraSurfaceRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = "CameraSurfaceRenderer";
    private Context context;
    private CameraHost.CameraHandler cameraHandler;
    private final Executor executor;
    private final boolean debugThrow;
    private final com.android.grafika.d_2 sampler;
    /**
     * Written by setMaxSize from any thread and read on the GL thread in drawFrame; it must be set
     * before the first frame is drawn because it is dereferenced without a check.
     */
    private volatile Size2 maxSize;
    private final Stopwatch drawSampler = new NoOpStopwatch(20L, "drawSampler");
    private final Stopwatch encodeSampler = new NoOpStopwatch(20L, "encodeSampler");
    private final Stopwatch renderSampler = new NoOpStopwatch(20L, "renderToScreenSampler");
    private Size2 previewSize;
    private int textureId;
    private SurfaceTexture surfaceTexture;
    private BasePlayer previewRecorder;
    /**
     * Texture and SurfaceTexture that previewRecorder renders into; they are created in
     * startPreviewRecorder and drawn full-frame by drawFrame while the player is playing.
     */
    private int cameraTextureId;
    /**
     * Player video size as reported by onVideoSizeChanged, with sides already swapped for
     * quarter-turn rotations; videoRotation is still applied as a matrix rotation in drawFrame.
     */
    private int videoWidth;
    private int videoHeight;
    private double videoRotation;
    private SurfaceTexture cameraTexture;
    private boolean recordingEnabled = false;
    private float[] tempMatrix = new float[16];
    private float[] overlayMatrix = new float[16];
    private float[] identityMatrix = new float[16];
    private int previewWidth;
    private int previewHeight;
    // rotation rounded to the nearest multiple of 90 degrees
    private int orientation;
    private int sensorOrientation;
    /**
     * Latched in onDrawFrame whenever a new camera frame is drawn, so encodeFrame reuses the last
     * drawn frame's rotation and mirroring on draw calls that bring no new frame.
     */
    private int encodedOrientation;
    private com.android.grafika.f_2 frameListener;
    private final RotationCalculator sizeProvider;
    private boolean mirrored;
    private boolean flipped;
    private boolean encodedMirror;
    private int bitRate = 1700000;
    private int frameRate = 25;
    private int cameraId = -1;
    private com.android.grafika.a.a.f_2 eglContext = com.android.grafika.a.a.f_2.a();
    private com.android.grafika.a.a.e_2 eglCore;
    private com.android.grafika.a.a.b_2 drawProgram;
    private com.android.grafika.a.a.b_2 encodeProgram;
    private volatile ElapsedTimer recordingTimer = new ElapsedTimer();
    private int surfaceWidth;
    private int surfaceHeight;
    private PhotoCallback photoCallback;
    private CameraHost cameraListener;
    private FeaturesListener featuresListener;
    /**
     * Compared with framesProcessed on each draw call; while it is ahead, exactly one camera frame
     * is consumed per call.
     */
    private final AtomicLong frameCountRef;
    private long framesProcessed;
    /**
     * Count of player frame-available callbacks not yet latched; incremented by
     * onSurfaceFrameAvailable and drained with updateTexImage on the GL thread in drawFrame.
     */
    private AtomicLong pendingUpdates = new AtomicLong();
    private com.android.grafika.b_2 encodeConfig;
    private FrameBuffer offscreenFbo;
    private final float[] texMatrix = new float[16];
    private int displayRotation = -1;
    private boolean rotationLocked = false;
    private final float[] mvpMatrix = new float[16];
    private Stream effectsConfig;
    private FpsCounter frameCounter = new FpsCounter();
    private boolean highQuality = false;
    /**
     * Time in milliseconds at which the next frame is due for encodeFrame; advanced by one frame
     * interval per encode.
     */
    private long nextFrameTimeMs;

    public CameraSurfaceRenderer(
            final Context context,
            final CameraHost.CameraHandler cameraHandler,
            final com.android.grafika.d_2 sampler,
            final RotationCalculator sizeProvider,
            final Executor executor,
            final boolean debugThrow,
            final AtomicLong frameCountRef,
            final CameraHost listener
    ) {
        this.context = context;
        this.cameraHandler = cameraHandler;
        this.executor = executor;
        this.sampler = sampler;
        this.debugThrow = debugThrow;
        this.textureId = -1;
        this.previewHeight = -1;
        this.previewWidth = -1;
        this.sizeProvider = sizeProvider;
        this.frameCountRef = frameCountRef;
        this.cameraListener = listener;
    }

    public void setRecordingEnabled(boolean enabled) {
        recordingEnabled = enabled;
    }

    void setHighQualityEnabled(boolean highQualityEnabled) {
        this.highQuality = highQualityEnabled;
    }

    public void setFeaturesListener(FeaturesListener listener) {
        this.featuresListener = listener;
    }

    boolean hasEncoder() {
        return eglCore != null && eglCore.e();
    }

    public void setEffectsConfig(Stream effectsConfig) {
        this.effectsConfig = effectsConfig;
    }

    /**
     * Collects the URLs that pass the filter below and, if any remain, plays them through a
     * BasePlayer into a new SurfaceTexture whose frames drawFrame picks up. It returns without
     * side effects when the configuration, its info, its URL list or the filtered list is missing
     * or empty.
     */
    private void startPreviewRecorder() {
        if (effectsConfig == null || effectsConfig.info == null) {
            return;
        }
        List<VideoUrl> urls = effectsConfig.info.urls;
        if (urls == null) {
            return;
        }
        List<VideoUrl> matchingUrls = new ArrayList<>(urls.size());
        for (VideoUrl videoUrl : urls) {
            if (videoUrl.getUrl().regionMatches(true, 0, "", 0, 7)) {
                matchingUrls.add(videoUrl);
            }
        }
        if (matchingUrls.isEmpty()) {
            return;
        }
        previewRecorder = new BasePlayer(context, AudioUtils.resolveAudio(context, ""), "{}", new RecorderCallback(context)) {
            @Override
            protected void onVideoSizeChanged(int width, int height, double rotation) {
                super.onVideoSizeChanged(width, height, rotation);
                videoWidth = width;
                videoHeight = height;
                videoRotation = rotation;
                // A quarter-turned video is stored with swapped sides, so 1280x720 at rotation 90
                // becomes 720x1280 and the aspect checks in drawFrame see the displayed shape.
                if (videoRotation % 180 == 90) {
                    int temp = videoWidth;
                    videoWidth = videoHeight;
                    videoHeight = temp;
                }
            }

            @Override
            protected void onError(int state) {
                super.onError(state);
                // Dropping the player on error or completion makes drawFrame's recording check
                // false, so the next frames fall back to the camera-only path.
                if (previewRecorder != null) {
                    previewRecorder.stop();
                    previewRecorder = null;
                }
            }

            @Override
            protected void onCompletion() {
                super.onCompletion();
                if (previewRecorder != null) {
                    previewRecorder.stop();
                    previewRecorder = null;
                }
            }
        };
        previewRecorder.setMuted(recordingEnabled);
        previewRecorder.setFrameCallback(this::onRecordedFrame);
        cameraTextureId = com.android.grafika.a.f_2.a();
        cameraTexture = new SurfaceTexture(cameraTextureId);
        // Frame availability is only counted here; the texture is latched later on the GL thread,
        // where the GL context is current.
        cameraTexture.setOnFrameAvailableListener(this::onSurfaceFrameAvailable);
        previewRecorder.setOutputSurface(new Surface(cameraTexture));
        previewRecorder.selectUrls(matchingUrls, 0);
    }

    private void onSurfaceFrameAvailable(SurfaceTexture surfaceTexture) {
        pendingUpdates.incrementAndGet();
        cameraListener.onFrameAvailable(surfaceTexture);
    }

    public void setRecording(boolean enable) {
        if (enable) {
            startPreviewRecorder();
        } else {
            if (previewRecorder != null) {
                previewRecorder.stop();
                previewRecorder = null;
            }
        }
    }

    private void onRecordedFrame(int w, int h, ByteBuffer buffer) {
        cameraListener.onRecordedFrame(w, h, buffer);
    }

    /**
     * Tears down everything tied to the GL context. Afterwards drawFrame returns early until
     * onSurfaceCreated recreates the programs and texture, and onDrawFrame returns before encoding
     * or screen drawing because offscreenFbo is null.
     */
    void releaseResources() {
        if (surfaceTexture != null) {
            Log.d(TAG, "renderer pausing -- releasing SurfaceTexture [" + surfaceTexture + "]");
            surfaceTexture.release();
            surfaceTexture = null;
        }
        if (drawProgram != null) {
            drawProgram.f();
            drawProgram = null;
        }
        if (encodeProgram != null) {
            encodeProgram.f();
            encodeProgram = null;
        }
        if (eglCore != null) {
            eglCore.c();
            eglCore = null;
        }
        if (offscreenFbo != null) {
            Log.i(TAG, "notifyPausing: releasing FBO");
            offscreenFbo.release();
            offscreenFbo = null;
        }
        sampler.b();
        sampler.d();

        if (previewRecorder != null) {
            previewRecorder.stop();
            previewRecorder = null;
        }
    }

    void configureVideoSize(
            final int width,
            final int height,
            final int rotation,
            final boolean mirror,
            final boolean flip,
            final int bitRate,
            final int frameRate,
            final int cameraId
    ) {
        Log.d(TAG, "setVideoSize");

        // frameRate is stored even when nothing else changed; a change of cameraId alone does not
        // rebuild encodeConfig.
        final boolean sizeChanged = width != previewWidth || height != previewHeight;
        this.frameRate = frameRate;
        // Rounds to the nearest quarter turn in 0..270: 50 gives 455/90*90=450, then 90; 44 gives
        // 360, then 0; -30 gives 375/90*90=360, then 0.
        final int orientation = ((rotation + 360 + 45) / 90 * 90) % 360;
        if (!sizeChanged && orientation == this.orientation && mirrored == mirror && flipped == flip && this.bitRate == bitRate) {
            return;
        }

        this.orientation = orientation;
        this.mirrored = mirror;
        this.flipped = flip;
        this.previewWidth = width;
        this.previewHeight = height;
        this.bitRate = bitRate;
        this.cameraId = cameraId;
        encodeConfig = createEncoderConfig();
    }

    private com.android.grafika.b_2 createEncoderConfig() {
        final boolean sampled = sampler.e();
        // the rotation follows the device while the encoder is stopped, and keeps its value while it encodes
        if (displayRotation == -1 || !rotationLocked || sampled) {
            if (!sampled) {
                rotationLocked = true;
            } else {
                displayRotation = orientation;
            }
        }
        final int w, h;
        final int rotation = displayRotation;
        // Adding 3600 keeps the modulo non-negative for the -1 default. A quarter-turn rotation
        // swaps sides, so a 1280x720 preview at 90 degrees yields a 720x1280 config, while -1
        // keeps 1280x720.
        if ((rotation + 3600) % 180 == 90) {
            w = previewHeight;
            h = previewWidth;
        } else {
            w = previewWidth;
            h = previewHeight;
        }

        return new com.android.grafika.b_2(w, h, rotation, bitRate, frameRate, cameraId);
    }

    @Override
    public void onSurfaceCreated(final GL10 gl, final EGLConfig config) {
        Log.d(TAG, "onSurfaceCreated");
        createGlResources();
    }

    void setEglContext(com.android.grafika.a.a.f_2 eglContext) {
        this.eglContext = eglContext;
    }

    com.android.grafika.a.a.f_2 getEglContext() {
        return eglContext;
    }

    /**
     * Replaces both programs and the camera SurfaceTexture, releasing any previous ones first,
     * then posts the new SurfaceTexture to cameraHandler.
     */
    private void createGlResources() {
        if (drawProgram != null) {
            drawProgram.f();
        }
        drawProgram = new com.android.grafika.a.a.b_2(context);
        if (encodeProgram != null) {
            encodeProgram.f();
        }
        encodeProgram = new com.android.grafika.a.a.c_2(context);

        textureId = com.android.grafika.a.f_2.a();

        if (surfaceTexture != null) {
            Log.d(TAG, "releasing old SurfaceTexture [" + surfaceTexture + "]");
            surfaceTexture.release();
        }
        surfaceTexture = new SurfaceTexture(textureId);
        Log.d(TAG, "Surface texture created: [" + surfaceTexture + "]");
        notifyFrameReady();
    }

    void notifyFrameReady() {
        cameraHandler.sendMessage(cameraHandler.obtainMessage(0, surfaceTexture));
    }

    @Override
    public void onSurfaceChanged(final GL10 gl, final int width, final int height) {
        Log.d(TAG, "onSurfaceChanged " + width + height);
        surfaceWidth = width;
        surfaceHeight = height;
    }

    /**
     * Runs once per GL draw call in three phases: an offscreen draw when a new camera frame is
     * pending, paced encoding, then copying the offscreen image to the screen.
     */
    @Override
    public void onDrawFrame(final GL10 gl) {
        try {
            boolean encoded = false;
            final long frameCount = frameCountRef.get();
            // At most one pending frame is consumed per call; if the counter jumps by three, the
            // next three calls each draw one.
            if (frameCount > framesProcessed) {
                framesProcessed++;
                updateSurfaceTexture();
                encoded = true;
            }

            StopwatchSwitcher sampler = new StopwatchSwitcher();
            if (encoded) {
                sampler.switchTo(drawSampler);
                final int recordingRotation = sizeProvider.getRecordingRotation(orientation, mirrored, flipped);
                encodedOrientation = recordingRotation;
                encodedMirror = mirrored;
                drawFrame(gl, recordingRotation);
                sampler.stop();
                captureSnapshot(gl);
            }

            if (offscreenFbo == null) {
                return;
            }

            // Paces encoding to frameRate: at 25 fps the interval is 40 ms, so a frame due at 1000
            // and drawn at 1010 has millisLeft -10, is encoded, and the next is due at 1040. A
            // schedule more than one interval ahead or two behind is reset to now, so a stall
            // until 1200 encodes at once and resumes from 1240 instead of bursting to catch up.
            long time = System.currentTimeMillis();
            long millisLeft = nextFrameTimeMs - time;
            int millisInFrame = 1000 / frameRate;
            if (millisLeft > millisInFrame || millisLeft < -2 * millisInFrame) {
                nextFrameTimeMs = time;
                millisLeft = 0;
            }
            if (millisLeft <= 0) {
                sampler.switchTo(encodeSampler);
                nextFrameTimeMs += millisInFrame;
                encodeFrame(gl, encodedOrientation, encodedMirror);
                sampler.stop();
            }

            sampler.switchTo(renderSampler);
            // The screen copy waits until configureVideoSize sets a positive preview size; the
            // viewport is set only once onSurfaceChanged has reported a positive surface size.
            if (previewWidth > 0 && previewHeight > 0) {
                if (surfaceWidth > 0 && surfaceHeight > 0)
                    gl.glViewport(0, 0, surfaceWidth, surfaceHeight);
                Matrix.setIdentityM(mvpMatrix, 0);
                drawProgram.b(mvpMatrix);
                drawProgram.a(com.android.grafika.a.d_2.a(0.0F, false));
                drawProgram.a(offscreenFbo.getWidth(), offscreenFbo.getHeight(), 0);
                drawProgram.b(eglCore.d(), surfaceWidth, surfaceHeight);
            }
            sampler.stop();
        } catch (Throwable e) {
            DebugLog.error(e);
            if (DebugBuild.debug || debugThrow) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Serves one pending photo request: pixels are read from the offscreen buffer here, where the
     * GL context is current, and the Bitmap conversion runs on executor. The finally block clears
     * photoCallback on success and failure alike.
     */
    private void captureSnapshot(GL10 gl) {
        final PhotoCallback photoCallback = this.photoCallback;
        if (photoCallback == null)
            return;
        try {
            final int width = offscreenFbo.getWidth();
            final int height = offscreenFbo.getHeight();
            offscreenFbo.bind();
            final ByteBuffer buffer = GlBitmapCapture.readPixels(0, 0, width, height, gl);
            offscreenFbo.unbind();

            if (buffer != null) {
                executor.execute(() -> deliverPhoto(width, height, buffer, photoCallback));
            } else {
                this.photoCallback.onError("Failed to read image from surface", null);
            }
        } catch (Exception e) {
            this.photoCallback.onError("Exception while grabbing image", e);
        } finally {
            this.photoCallback = null;
        }
    }

    /**
     * Runs on executor; a null bitmap and any exception thrown while converting or delivering both
     * end in onError.
     */
    private void deliverPhoto(int width, int height, ByteBuffer buffer, PhotoCallback callback) {
        try {
            Bitmap bitmap = GlBitmapCapture.flipToBitmap(width, height, buffer);
            if (bitmap == null) {
                callback.onError("Could not create bitmap from GL", null);
                return;
            }
            callback.onPhoto(bitmap);
        } catch (Exception e) {
            callback.onError("Error taking photo", e);
        }
    }

    /**
     * Latches pending player frames, derives the buffer size and crop, and recreates the buffer
     * when size or rotation changes. It then draws either the camera frame or the player frame
     * with a camera overlay, and hands the buffer's texture to eglCore.
     */
    private void drawFrame(GL10 gl, int orientation) {
        long numUpdates = pendingUpdates.get();
        // Calls updateTexImage once per counted callback; decrementAndGet keeps callbacks that
        // arrive during the loop counted.
        while (numUpdates > 0) {
            cameraTexture.updateTexImage();
            numUpdates = pendingUpdates.decrementAndGet();
        }

        if (encodeProgram == null)
            return;

        // For example, a 1280x720 preview at orientation 90 is quarter-turned and fitted to
        // CameraHost.aspectRatio. If its longer side exceeds that of maxSize, maxSize replaces it,
        // and CameraHost.minSize replaces it when the longer side is shorter than minSize's. It is
        // then laid out landscape and turned back to portrait if the fitted size was portrait.
        Size2 inSize = previewSize;
        boolean landscape = (orientation + 360) % 180 == 90;
        if (landscape) {
            inSize = inSize.rotateIfQuarterTurn(90);
        }
        final Size2 fittedSize = AspectRatioUtils.fitSize(CameraHost.aspectRatio, inSize.getWidth(), inSize.getHeight());
        Size2 size = fittedSize;
        if (maxSize.getMaxDimension() < size.getMaxDimension()) {
            size = maxSize;
        }
        if (size.getMinDimension() > 0) {
            Size2 bounded = size;
            if (bounded.getMaxDimension() < CameraHost.minSize.getMaxDimension()) {
                bounded = CameraHost.minSize;
            }
            size = new Size2(bounded.getMaxDimension(), bounded.getMinDimension());
            if (fittedSize.getHeight() > fittedSize.getWidth()) {
                size = size.rotateIfQuarterTurn(90);
            }
        }
        final int w = size.getWidth();
        final int h = size.getHeight();
        // Orientation 90 with sensor 270 gives (90-270+360)%360=180; when mirrored it gives
        // (-90-270+360)%360=0.
        final int rotationDelta = ((mirrored ? -orientation : orientation) - sensorOrientation + 360) % 360;
        if (offscreenFbo == null) {
            offscreenFbo = new FrameBuffer(w, h, true);
            encodeProgram.a(inSize.getWidth(), inSize.getHeight(), rotationDelta);
        }
        if (offscreenFbo.getWidth() != w
                || offscreenFbo.getHeight() != h
                || encodeProgram.c() != rotationDelta) {
            offscreenFbo.release();
            offscreenFbo = new FrameBuffer(w, h, true);
            encodeProgram.a(inSize.getWidth(), inSize.getHeight(), rotationDelta);
        }

        final com.android.grafika.a.a.f_2 eglContext = this.eglContext;
        surfaceTexture.getTransformMatrix(texMatrix);

        // Crops the camera texture to the fitted size: the ratios are swapped for portrait, a
        // translate centres the crop when sx is below 1, and scaleM scales x by sy and y by sx. A
        // landscape 1280x720 input fitted to 960x720 gives sx=0.75 and sy=1, so y is shifted by
        // 0.125 and scaled by 0.75.
        float sx = (float) fittedSize.getWidth() / inSize.getWidth();
        float sy = (float) fittedSize.getHeight() / inSize.getHeight();
        if (!landscape) {
            final float t = sx;
            sx = sy;
            sy = t;
        }
        if (sx < 1f) Matrix.translateM(texMatrix, 0, 0, (1f - sx) / 2f, 0);
        Matrix.scaleM(texMatrix, 0, sy, sx, 1f);

        final boolean recording = previewRecorder != null && previewRecorder.isPlaying();
        offscreenFbo.bind();
        gl.glViewport(0, 0, w, h);
        // tempMatrix flips vertically (and horizontally when mirrored), letterboxes by aspect
        // ratio and applies videoRotation. With a 480x640 target (0.75) and 1280x720 video (about
        // 1.78), y is scaled by 0.75/1.78, about 0.42, so the full width shows with bars above and
        // below.
        if (recording) {
            // render video frame
            Matrix.setIdentityM(tempMatrix, 0);
            if (mirrored) {
                Matrix.scaleM(tempMatrix, 0, -1, 1, 1);
            }
            Matrix.scaleM(tempMatrix, 0, 1, -1, 1);
            final float targetAspect = (float) w / h;
            final float videoAspect = (float) videoWidth / videoHeight;
            if (videoAspect > targetAspect) {
                Matrix.scaleM(tempMatrix, 0, 1, targetAspect / videoAspect, 1);
            } else {
                Matrix.scaleM(tempMatrix, 0, videoAspect / targetAspect, 1, 1);
            }
            Matrix.rotateM(tempMatrix, 0, -(int) videoRotation, 0, 0, -1);
            Matrix.setIdentityM(identityMatrix, 0);
            encodeProgram.b(identityMatrix);
            encodeProgram.a(tempMatrix);
            encodeProgram.a(cameraTextureId, w, h, true);
            // render camera image as a small overlay
            System.arraycopy(com.android.grafika.a.d_2.a(orientation, false), 0, overlayMatrix, 0, 16);
            Matrix.rotateM(overlayMatrix, 0, orientation, 0, 0, 1);
            if (mirrored) Matrix.translateM(overlayMatrix, 0, -.6f, -.6f, 0);
            else Matrix.translateM(overlayMatrix, 0, .6f, -.6f, 0);
            Matrix.scaleM(overlayMatrix, 0, .33f, .33f, 1);
            Matrix.rotateM(overlayMatrix, 0, -orientation, 0, 0, 1);
            encodeProgram.b(texMatrix);
            encodeProgram.a(overlayMatrix);
            encodeProgram.a(textureId, w, h, false);
        } else {
            // render camera frame
            encodeProgram.b(texMatrix);
            encodeProgram.a(com.android.grafika.a.d_2.a(orientation, false));
            encodeProgram.b(textureId, w, h);
        }
        offscreenFbo.unbind();

        frameCounter.tick();

        // eglCore is rebuilt whenever its field a differs from that of the eglContext snapshot
        // read above, for example after setEglContext.
        if (eglCore != null && !eglCore.a.equals(eglContext.a)) {
            eglCore.c();
            eglCore = null;
        }

        if (eglCore == null) {
            eglCore = new com.android.grafika.a.a.e_2(context, eglContext);
            // featuresListener must be set before the first frame; it is called without a null
            // check each time eglCore is rebuilt.
            featuresListener.onFeaturesChanged(eglCore.a());
        }

        eglCore.a(highQuality);
        eglCore.a(w, h);
        eglCore.a(offscreenFbo.getTexture());
        eglCore.b();
    }

    /**
     * Flushes and reconfigures sampler before each encode; when frameListener is set and its a()
     * returns true, no frame is passed on this call.
     */
    private void encodeFrame(GL10 gl, int orientation, boolean mirrored) {
        flushEncoder();
        sampler.a(encodeConfig);
        final com.android.grafika.f_2 frameListener = this.frameListener;
        if (frameListener != null && frameListener.a()) {
            return;
        }
        sampler.a(frameListener);
        sampler.a(context, gl, orientation, mirrored, offscreenFbo.getWidth(), offscreenFbo.getHeight());
    }

    /**
     * sampler.b receives eglCore.d() only once both the offscreen buffer and eglCore exist; the
     * recording state update and sampler.d() run in every case.
     */
    void flushEncoder() {
        if (offscreenFbo != null && eglCore != null) {
            sampler.b(eglCore.d());
        }
        updateRecordingState();
        sampler.d();
    }

    /**
     * While sampler.e() is true, the first call marks the timer and the flag stays on while
     * getElapsed() is at most 20000. Once sampler.e() is false the timer field is cleared, and
     * nothing in this class recreates it, so the flag then stays off.
     */
    private void updateRecordingState() {
        final ElapsedTimer recordingTimer = this.recordingTimer;
        boolean useInternalClock;
        if (recordingTimer != null && sampler.e()) {
            recordingTimer.markIfUnset();
            useInternalClock = recordingTimer.getElapsed() <= 20000L;
        } else {
            useInternalClock = false;
            this.recordingTimer = null;
        }
        sampler.a(useInternalClock);
    }

    private void updateSurfaceTexture() {
        if (surfaceTexture != null) surfaceTexture.updateTexImage();
    }

    void setPreviewSize(Size2 previewSize, int sensorOrientation) {
        this.previewSize = previewSize;
        this.sensorOrientation = sensorOrientation;
    }

    /**
     * Replaces only the size and keeps the sensor orientation from the last setPreviewSize call.
     */
    public void setTargetSize(Size2 previewSize) {
        this.previewSize = previewSize;
    }

    void setPhotoCallback(PhotoCallback callback) {
        this.photoCallback = callback;
    }

    public void setFrameListener(com.android.grafika.f_2 frameListener) {
        this.frameListener = frameListener;
    }

    public void setMaxSize(Size2 size) {
        this.maxSize = size;
    }

    public interface FeaturesListener {
        void onFeaturesChanged(String[] features);
    }
}
