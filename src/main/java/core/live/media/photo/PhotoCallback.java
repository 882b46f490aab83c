package core.live.media.photo;

import android.graphics.Bitmap;

/** Result of StreamSession.takePhoto; called on the renderer thread. */
public interface PhotoCallback {
    void onPhotoTaken(Bitmap bitmap);

    void onError(String message, Exception e);
}
