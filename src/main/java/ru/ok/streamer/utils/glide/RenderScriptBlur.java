/*
 * Copies the bitmap into a RenderScript allocation, runs the intrinsic blur into a second
 * allocation of the same type, and copies the result back over the bitmap.
 */
package ru.ok.streamer.utils.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Blurs a bitmap in place with RenderScript's intrinsic blur (radius 1..25).
 */
final class RenderScriptBlur {

    private RenderScriptBlur() {
    }

    static void blur(Context context, Bitmap bitmap, int radius) throws RSRuntimeException {
        // A radius of 0 or less leaves the bitmap unchanged and creates no RenderScript context.
        if (radius < 1) {
            return;
        }
        RenderScript rs = RenderScript.create(context);
        try {
            Allocation input = Allocation.createFromBitmap(rs, bitmap, Allocation.MipmapControl.MIPMAP_NONE,
                    Allocation.USAGE_SCRIPT);
            Allocation output = Allocation.createTyped(rs, input.getType());
            // U8_4, four bytes per pixel, matches an ARGB_8888 bitmap.
            ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
            script.setInput(input);
            script.setRadius(radius);
            script.forEach(output);
            output.copyTo(bitmap);
            input.destroy();
            output.destroy();
            script.destroy();
        } finally {
            // Runs in finally, so the context is released even when a step above throws.
            rs.destroy();
        }
    }
}
