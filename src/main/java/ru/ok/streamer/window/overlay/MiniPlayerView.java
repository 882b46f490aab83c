/*
 * Abstract overlay player that inflates the mini_player layout into a rounded card and holds the
 * parts every floating player shares: the video texture, a loading spinner, a close button and a
 * lazily inflated error message. Subclasses drive playback and report the position through
 * getCurrentPosition. setOrientation, available to subclasses, resizes the overlay window between
 * the two sides given at construction once the video size and rotation are known. The close button
 * sends the stop command through OverlayUtils to PlayerShowingService, which removes the window
 * and stops.
 */
package ru.ok.streamer.window.overlay;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.view.ViewCompat;

import ru.ok.api.video.model.Stream;
import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.media.utils.TextureViewWithSize;
import ru.ok.streamer.window.OverlayUtils;

public abstract class MiniPlayerView extends BasePlayerView implements TextureView.SurfaceTextureListener {

    private Stream video;
    protected TextureViewWithSize textureView;
    protected ProgressBar progressBar;
    protected View closeButton;
    private ViewStub errorStub;
    private WindowManager windowManager;
    /**
     * Window size chosen by PlayerShowingService; setOrientation reuses its longer and shorter
     * sides.
     */
    private int baseWidth;
    private int baseHeight;

    public abstract long getCurrentPosition();

    public Stream getVideo() {
        return video;
    }

    public MiniPlayerView(Context context, Stream video, int width, int height) {
        super(context);
        this.video = video;
        setRadius(15f);
        View layout = inflate(context, R.layout.mini_player, this);
        textureView = layout.findViewById(R.id.video_surface_view);
        textureView.setSurfaceTextureListener(this);
        progressBar = layout.findViewById(R.id.loading_spinner);
        closeButton = layout.findViewById(R.id.close);
        closeButton.setOnClickListener(this::onCloseClicked);
        errorStub = layout.findViewById(R.id.error_stub);
        baseWidth = width;
        baseHeight = height;
        // Kept to resize this view after it has been added as an overlay.
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    private void onCloseClicked(View view) {
        stopPlayer();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    /**
     * Returning false means TextureView does not release the SurfaceTexture itself when it is
     * destroyed.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }

    /**
     * Must run only while the view is attached through WindowManager, because the new size is
     * applied with updateViewLayout. The two base sides are reassigned by shape, so a 640x360
     * overlay becomes 360x640 for a taller result and stays 640x360 for a wider one.
     */
    protected void setOrientation(int videoOrientation) {
        textureView.applyRotation(videoOrientation);
        int heightVideo = textureView.getVideoHeight(), widthVideo = textureView.getVideoWidth();
        DebugLog.debug("orientation:" + videoOrientation + " ," + widthVideo + ":" + heightVideo);
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        int widthResized, heightResized;
        // With widthVideo 1280 and heightVideo 720, rotation 90 gives 0 and a 360x640 window while
        // rotation 0 gives 1 and 640x360; rotations other than 0, 90, 180, 270 or 360 give 0.
        if (calcOrientation(videoOrientation, widthVideo, heightVideo) == 1) {
            widthResized = Math.max(baseWidth, baseHeight);
            heightResized = Math.min(baseWidth, baseHeight);
        } else {
            widthResized = Math.min(baseWidth, baseHeight);
            heightResized = Math.max(baseWidth, baseHeight);
        }
        layoutParams.width = widthResized;
        layoutParams.height = heightResized;
        windowManager.updateViewLayout(this, layoutParams);
    }

    // Returns 1 when the rotated video should be shown wider than tall, otherwise 0.
    private static int calcOrientation(int videoOrientation, int widthVideo, int heightVideo) {
        if (videoOrientation == 90 || videoOrientation == 270) {
            return heightVideo > widthVideo ? 1 : 0;
        } else if (videoOrientation == 0 || videoOrientation == 180 || videoOrientation == 360) {
            return heightVideo > widthVideo ? 0 : 1;
        }
        return 0;
    }

    public void setMute(boolean isMute) {
        DebugLog.debug("set mute");
    }


    public void showLoading() {
        if (progressBar != null) {
            // Starts transparent and fades in over 100 ms.
            progressBar.setAlpha(0f);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.animate().alpha(1f).setDuration(100).setListener(null);
        }
    }

    public void hideLoading() {
        if (progressBar != null) {
            progressBar.setAlpha(1f);
            // Fades out over 100 ms, after which onLoadingHidden hides the bar.
            progressBar.animate().alpha(0f).setDuration(100).withEndAction(this::onLoadingHidden);
        }
    }

    private void onLoadingHidden() {
        // Alpha is restored after hiding so the bar is opaque if it is later made visible without
        // a fade.
        progressBar.setVisibility(View.GONE);
        progressBar.setAlpha(1f);
    }

    protected void showError() {
        showErrorMessage(R.string.error);
    }

    protected void showErrorMessage(@StringRes int errorRes) {
        // A ViewStub has a parent only until it is inflated, so the text is set only on the first
        // call and later calls keep the first message.
        if (errorStub.getParent() != null) {
            View inflated = errorStub.inflate();
            TextView errorText = inflated.findViewById(R.id.text);
            errorText.setText(errorRes);
        }
    }

    protected void onFinished() {
        DebugLog.debug("finish");
    }

    private void stopPlayer() {
        // The stop command is sent only while this view is in a window, so a close tap on a
        // detached view does nothing.
        if (ViewCompat.isAttachedToWindow(this)) {
            OverlayUtils.stopPlayer(getContext());
        }

    }

}
