/*
 * Placeholder that draws four skeleton rows in the empty-placeholder color. Each row is a 48 dp
 * circle followed by two rounded bars, 160 dp and 120 dp wide. The geometry is computed once in
 * pixels at construction, and onDraw shifts the canvas down one row step per row.
 */
package ru.ok.streamer.rtc.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import resources.common.R;

public class MyEmptyView extends View {

	public MyEmptyView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
		paint.setColor(getResources().getColor(R.color.empty_placeholder));
		setWillNotDraw(false);
		setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
		// The circle starts 16 dp from the left and 18 dp from the top. rowStep is 18 + 48 = 66
		// dp, leaving an 18 dp gap between circles.
		circleRect = new RectF(dpToPx(16), dpToPx(18),
			dpToPx(16) + dpToPx(48), dpToPx(18) + dpToPx(48));
		rowStep = dpToPx(18) + dpToPx(48);
		radius = dpToPx(4);
		// The bars start at 80 dp, 16 dp right of the circle's edge at 64 dp. Each bar is 8 dp
		// tall, at 30 and 46 dp, inside the circle's vertical span.
		bar1Rect = new RectF(dpToPx(32) + dpToPx(48), dpToPx(30),
			dpToPx(32) + dpToPx(48) + dpToPx(160), dpToPx(38));
		bar2Rect = new RectF(dpToPx(32) + dpToPx(48), dpToPx(46),
			dpToPx(32) + dpToPx(48) + dpToPx(120), dpToPx(54));
	}

	private float dpToPx(int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}

	final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final RectF circleRect;
	private final float rowStep;
	private final float radius;
	private final RectF bar1Rect;
	private final RectF bar2Rect;

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// save and restore undo the four row translations, so later drawing on this canvas is not
		// shifted.
		canvas.save();
		for (int i = 0; i < 4; i++) {
			canvas.drawOval(circleRect, paint);
			canvas.drawRoundRect(bar1Rect, radius, radius, paint);
			canvas.drawRoundRect(bar2Rect, radius, radius, paint);
			canvas.translate(0, rowStep);
		}
		canvas.restore();
	}
}
