/*
 * A TextureView that fits video into its bounds. The video frame size and a rotation, set on the
 * main thread or from orientation messages, are fed to a VideoAspectCalculator. The calculator
 * then decides the measured size in onMeasure, the view's rotation and, when enabled, an upward
 * translation. Changing size or rotation calls setRotation, recomputes the translation and
 * requests layout, so onMeasure reruns against the new ratio.
 */
package ru.ok.media.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import ru.ok.android.util2.ThreadUtil;
import ru.ok.android.video.model.ResizeMode;
import ru.ok.android.player.surface.VideoAspectCalculator;
import ru.ok.streamer.chat.message.OrientationMessage;
import ru.ok.streamer.chat.OrientationListener;

public final class TextureViewWithSize extends android.view.TextureView implements OrientationListener {
    final VideoAspectCalculator sizeCalculator = new VideoAspectCalculator();

    /**
     * -1 marks an unknown dimension; applyVideoSize does nothing until both are set.
     */
    int videoWidth = -1;
    int videoHeight = -1;
    int rotation = 0;
    private boolean translateLimitedByWidth;
    /**
     * 92dp converted to pixels for the current display density, added to the translation in
     * updateTranslation.
     */
    private float offsetY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 92, getResources().getDisplayMetrics());

    public TextureViewWithSize(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Releases the SurfaceTexture, which the player's onSurfaceTextureDestroyed leaves to the
     * owner on API 21+.
     */
    public void release() {
        android.graphics.SurfaceTexture texture = getSurfaceTexture();
        if (texture != null) {
            texture.release();
        }
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public int applyRotation(int rotation) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new RuntimeException("expected main thread");
        }
        // Stored so that a later setVideoSize refits with this rotation.
        this.rotation = rotation;
        return applyVideoSize();
    }

    public void setVideoSize(int width, int height) {
        if (Looper.getMainLooper() != Looper.myLooper()) {
            throw new RuntimeException("expected main thread");
        }
        videoWidth = width;
        videoHeight = height;
        applyVideoSize();
    }

    private int applyVideoSize() {
        ThreadUtil.checkMainThread();
        // Returns 0 when either dimension is unknown, the same value as when the calculator
        // rejects the change.
        if (videoWidth != -1 && videoHeight != -1) {
            return fitVideoSize(rotation, videoWidth, videoHeight);
        }
        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // Whatever size the parent offers is scaled to the video's ratio with FIT and then forced
        // as EXACTLY specs, so the view takes the calculator's size rather than the parent's.
        Pair<Integer, Integer> size = sizeCalculator.scaleSize(viewWidth, viewHeight, ResizeMode.FIT);
        int width = size.first;
        int height = size.second;
        super.onMeasure(makeExactMeasureSpec(width), makeExactMeasureSpec(height));
    }

    private int makeExactMeasureSpec(int width) {
        return View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
    }

    public int fitVideoSize(int rotation, int videoFrameWidth, int videoFrameHeight) {
        float videoAspectRatio = (float) videoFrameWidth / videoFrameHeight;

        // False from the calculator leaves the view untouched and returns 0.
        if (!sizeCalculator.setRotationAndRatio(rotation, videoAspectRatio)) {
            return 0;
        }

        // Reassigns the parameter, not the field, so this.rotation keeps the value given to
        // applyRotation while the caller gets the calculator's rotation.
        rotation = sizeCalculator.getRotation();

        setRotation(sizeCalculator.getRotation());
        updateTranslation();
        requestLayout();

        return rotation;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Screen width and height change with configuration, so the translation is recomputed.
        updateTranslation();
    }

    public void setTranslateLimitedByWidth(boolean translateLimitedByWidth) {
        this.translateLimitedByWidth = translateLimitedByWidth;
    }

    public static int pickByRotation(int rotation, int rotatedVariant, int unchangedVariant) {
        // Only a remainder of 90 counts as rotated: 90 and 270 pick rotatedVariant, while 0 and
        // 180 pick unchangedVariant; -90 gives -90 in Java and picks unchangedVariant.
        int rotationMod = rotation % 180;
        boolean verticalRotate = (rotationMod == 90);
        if (verticalRotate) {
            return rotatedVariant;
        } else {
            return unchangedVariant;
        }
    }

    private void updateTranslation() {
        if (!translateLimitedByWidth) {
            return;
        }
        WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int screenWidth = display.getWidth();
        int screenHeight = display.getHeight();
        Pair<Integer, Integer> size = sizeCalculator.scaleSize(screenWidth, screenHeight, ResizeMode.FIT);
        int originWidth = size.first;
        int originHeight = size.second;
        if (sizeCalculator.isAspectMismatched(originWidth, originHeight)) {
            // With a quarter-turn rotation, the fitted width is what spans the screen's height.
            int height = pickByRotation(sizeCalculator.getRawRotation(), originWidth, originHeight);
            // Integer halving, then the offset: screenHeight 1920, height 1080 and offsetY 276
            // give -420 + 276 = -144, shifting the view up; height 1600 gives -160 + 276 = 116.
            float translationY = -((screenHeight - height) / 2) + offsetY;
            // Only upward shifts are applied; a zero or positive result resets the translation to
            // 0, as does a matching aspect.
            if (translationY < 0) {
                setTranslationY(translationY);
            } else {
                setTranslationY(0);
            }
        } else {
            setTranslationY(0);
        }
    }

    @Override
    public void onOrientation(OrientationMessage message) {
        // Goes through applyRotation, so the orientation message must arrive on the main thread or
        // it throws.
        applyRotation(message.orientation);
    }
}
