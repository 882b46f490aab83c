/*
 * Draws a selected user's name as an image chip inside text. The constructor renders the name plus
 * ", " through an off-screen TextView into a bitmap, and getSize shifts the line metrics so the
 * chip sits higher in the line.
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

import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.streamer.ui.UiUtils;

public class FriendChipSpan extends ImageSpan {

	public final StreamerGroup user;
	private final Context context;

	public FriendChipSpan(StreamerGroup user, Context context) {
		super(renderChip(user, context), ALIGN_BOTTOM);
		this.user = user;
		this.context = context;
	}

	private static BitmapDrawable renderChip(StreamerGroup user, Context context) {
		final TextView txt = new TextView(context);
		txt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		txt.setText(user.getUser().getName() + ", ");
		txt.setTextColor(0xFF333333);
		// UNSPECIFIED with size 0 lets the TextView take its natural size; layout then gives it
		// those bounds so draw and createBitmap work with them.
		final int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		txt.measure(measureSpec, measureSpec);
		txt.layout(0, 0, txt.getMeasuredWidth(), txt.getMeasuredHeight());
		final Bitmap b = Bitmap.createBitmap(txt.getWidth(), txt.getHeight(), Bitmap.Config.ARGB_8888);
		final Canvas c = new Canvas(b);
		txt.draw(c);
		final BitmapDrawable drawable = new BitmapDrawable(context.getResources(), b);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}

	@Override
	public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
		if (fm == null) {
			fm = new Paint.FontMetricsInt();
		}

		int rawSize = super.getSize(paint, text, start, end, fm);
		int halfPadding = UiUtils.dpToPx(context, 6);
		// Half the metric height; e.g. bottom - top = 40 with a 12 px halfPadding gives top -32
		// and bottom 8, moving the box up by halfPadding, while the width from super is returned
		// unchanged.
		final int maskedHeight = (fm.bottom - fm.top) / 2;
		fm.top = -maskedHeight - halfPadding;
		fm.bottom = maskedHeight - halfPadding;
		fm.ascent = fm.top;
		fm.leading = 0;
		fm.descent = fm.bottom;
		return rawSize;
	}
}
