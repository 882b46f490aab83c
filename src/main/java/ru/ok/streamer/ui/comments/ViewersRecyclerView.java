/*
 * Draws a list whose left and right edges fade out. After the children are drawn, an 8dp strip at
 * each edge is painted with a DST_IN gradient, which scales the existing pixels' alpha down
 * towards the edge. The gradients and strips are rebuilt only when the layout changes size or
 * position. Touch handling keeps the parent from taking over a gesture that starts on the list.
 */
package ru.ok.streamer.ui.comments;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ViewersRecyclerView extends RecyclerView {
    private final Paint rightFadePaint = new Paint();
    private final Paint leftFadePaint = new Paint();
    private final Rect rightFadeRect = new Rect();
    private final Rect leftFadeRect = new Rect();
    private int fadeWidth;
    private LinearLayoutManager layoutManager;
    private Adapter adapter;

    public ViewersRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFade();
    }


    /**
     * Truncates toward zero: 8dp at density 2.625 gives 21.0, so 21px, and at density 1.5 gives
     * 12px.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources()
                .getDisplayMetrics());
    }

    private void initFade() {
        rightFadePaint.setAntiAlias(true);
        // DST_IN keeps what is already drawn and multiplies its alpha by the gradient's, so black
        // keeps a pixel and transparent removes it.
        rightFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        // Copies antialias and the transfer mode; each paint gets its own shader in onLayout.
        leftFadePaint.set(rightFadePaint);

        // A software layer gives the view its own offscreen bitmap, so DST_IN removes only this
        // view's pixels and not what lies behind it.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        fadeWidth = dpToPx(getContext(), 8);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Gradients depend on width, so they are rebuilt only on change. With a width of 300px and
        // a fade of 21px, the right strip covers 279 to 300 and runs from opaque to clear.
        if (changed) {
            rightFadePaint.setShader(new LinearGradient(getWidth() - fadeWidth, 0, getWidth(), 0,
                    Color.BLACK, Color.TRANSPARENT, Shader.TileMode.REPEAT));
            leftFadePaint.setShader(new LinearGradient(0, 0, fadeWidth, 0,
                    Color.TRANSPARENT, Color.BLACK, Shader.TileMode.REPEAT));
            rightFadeRect.set(getWidth() - fadeWidth, 0, getWidth(), getHeight());
            leftFadeRect.set(0, 0, fadeWidth, getHeight());

        }
    }

    @Override
    public void setLayoutManager(LayoutManager layout) {
        super.setLayoutManager(layout);
        if (layout instanceof LinearLayoutManager) {
            layoutManager = (LinearLayoutManager) layout;
        } else {
            // Any other kind of layout manager leaves the field null.
            layoutManager = null;
        }
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        this.adapter = adapter;
    }


    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The fades are drawn after the children so they mask the drawn content.
        super.dispatchDraw(canvas);
        canvas.drawRect(rightFadeRect, rightFadePaint);
        canvas.drawRect(leftFadeRect, leftFadePaint);
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        ViewParent parent = getParent();
        int action = e.getActionMasked();
        // Up or cancel ends the gesture, so the parent is allowed to intercept again.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            parent.requestDisallowInterceptTouchEvent(false);
        } else {
            // During a gesture the parent is told not to intercept, so its own scrolling cannot
            // take over a drag on the list.
            parent.requestDisallowInterceptTouchEvent(true);
        }
        return super.onInterceptTouchEvent(e);
    }
}
