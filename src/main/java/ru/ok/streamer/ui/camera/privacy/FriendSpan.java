/*
 * Image span that shows a user's name followed by ", " as a bitmap of rendered text, keeping the
 * UserLikeItem attached to that span. createDrawable measures and lays out an off-screen TextView
 * at its natural size and draws it into a bitmap that is given to ImageSpan. getSize then centres
 * the line metrics on the image height and shifts them up by 6 dp.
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

import ru.ok.model.social.users.UserLikeItem;
import ru.ok.streamer.ui.UiUtils;

public class FriendSpan extends ImageSpan {

    public final UserLikeItem user;
    private final Context context;

    public FriendSpan(UserLikeItem user, Context context) {
        super(createDrawable(user, context), ALIGN_BOTTOM);
        this.user = user;
        this.context = context;
    }

    // renders the user's name into a bitmap
    private static BitmapDrawable createDrawable(UserLikeItem user, Context context) {
        TextView textView = new TextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        textView.setText(user.getUser().getName() + ", ");
        textView.setTextColor(0xff333333);

        // UNSPECIFIED lets the TextView take its natural width and height, so the bitmap fits the
        // single-line text exactly.
        int spec = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        textView.measure(spec, spec);
        // Without layout, getWidth and getHeight below would stay 0.
        textView.layout(0, 0, textView.getMeasuredWidth(), textView.getMeasuredHeight());

        Bitmap b = Bitmap.createBitmap(textView.getWidth(), textView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        textView.draw(c);

        BitmapDrawable result = new BitmapDrawable(context.getResources(), b);
        // ImageSpan sizes and draws the span from these bounds.
        result.setBounds(0, 0, result.getIntrinsicWidth(), result.getIntrinsicHeight());
        return result;

    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // A local object lets the super call fill metrics even when the caller passes none; the
        // changes are then discarded.
        if (fm == null) {
            fm = new Paint.FontMetricsInt();
        }
        int size = super.getSize(paint, text, start, end, fm);
        final int offsetDp = UiUtils.dpToPx(context, 6);
        // E.g. an image 40 px tall with 6 dp equal to 12 px gives top -32 and bottom 8.
        int half = (fm.bottom - fm.top) / 2;
        fm.top = -half - offsetDp;
        fm.bottom = half - offsetDp;
        fm.ascent = fm.top;
        fm.leading = 0;
        fm.descent = fm.bottom;
        return size;
    }
}
