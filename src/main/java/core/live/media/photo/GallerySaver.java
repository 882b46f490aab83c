package core.live.media.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.MediaStore;

public final class GallerySaver {
    private GallerySaver() {
    }

    /** Adds the bitmap to the device gallery as a JPEG; the content URI, or null on failure. */
    public static String save(Context context, Bitmap bitmap) {
        String title = "live_" + System.currentTimeMillis();
        try {
            return MediaStore.Images.Media.insertImage(context.getContentResolver(), bitmap, title, null);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
