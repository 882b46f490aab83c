/*
 * Draws a user's name followed by ", " into a bitmap once, at construction, and shows it as an
 * inline image span. getSize reshapes the line metrics so the chip sits centred and raised by a
 * margin. The quality field keeps the user so callers can match a span back to a selection.
 */
package ru.ok.streamer.ui.camera.privacy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import ru.ok.video.annotations.ux.util.ViewUtils;
import shared.core.model.data.friends.UserItem;

public class QualityChipSpan extends ImageSpan{
    public final UserItem quality;
    private final Context context;

    public QualityChipSpan(UserItem quality, Context context) {
        super(renderChip(quality, context), ALIGN_BOTTOM);
        this.quality = quality;
        this.context = context;
    }

    /**
     * Lays out an off-screen TextView at its natural size, since both measure specs are
     * UNSPECIFIED, and draws it into an ARGB_8888 bitmap of exactly that size. The drawable's
     * bounds equal the bitmap, and ImageSpan sizes the chip from those bounds.
     */
    private static BitmapDrawable renderChip(UserItem quality, Context context) {
        TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        tv.setText(quality.getUser().getName() + ", ");
        tv.setTextColor(0xFF333333);

        final int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        tv.measure(spec, spec);
        tv.layout(0, 0, tv.getMeasuredWidth(), tv.getMeasuredHeight());
        Bitmap b = Bitmap.createBitmap(tv.getWidth(), tv.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        tv.draw(c);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), b);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        return drawable;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // A scratch metrics object is used when fm is null, so the arithmetic below still runs;
        // the returned width still comes from super.
        fm = fm != null ? fm : new Paint.FontMetricsInt();
        int result = super.getSize(paint, text, start, end, fm);

        int margin = ViewUtils.dpToPxInt(context, 6);

        // Centres the image height reported by super on the baseline, then raises it by a 6 dp
        // margin. For example, a 40 px image with a 12 px margin gives top -32 and bottom 8.
        int dif = (fm.bottom - fm.top) / 2;
        fm.top = -dif - margin;
        fm.bottom = dif - margin;

        fm.ascent = fm.top;
        fm.leading = 0;
        fm.descent = fm.bottom;

        return result;
    }
}
