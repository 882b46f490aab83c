/*
 * Text view that reads four compound drawables from its own styleable attributes and applies them
 * at their intrinsic size. On Lollipop and later they come straight from the TypedArray. On older
 * versions their resource ids are resolved through AppCompatResources instead.
 */
package ru.ok.streamer.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;

import ru.ok.streamer.ResourceIds;

public class CompatTextView extends AppCompatTextView {
    public CompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCompoundDrawables(context, attrs);
    }

    void applyCompoundDrawables(Context context, @Nullable AttributeSet attrs) {
        // Without XML attributes nothing is set, which keeps whatever the parent constructor
        // applied.
        if (attrs == null) return;
        TypedArray ta = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.CompatTextView);
        Drawable drawableLeft = null, drawableRight = null, drawableBottom = null, drawableTop = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Indices follow CompatTextView: 0 bottom, 1 left, 2 right, 3 top.
            drawableLeft = ta.getDrawable(1);
            drawableRight = ta.getDrawable(2);
            drawableBottom = ta.getDrawable(0);
            drawableTop = ta.getDrawable(3);
        } else {
            // -1 marks a missing attribute, so that side stays null instead of resolving an
            // invalid id.
            final int drawableLeftId = ta.getResourceId(1, -1);
            final int drawableRightId = ta.getResourceId(2, -1);
            final int drawableBottomId = ta.getResourceId(0, -1);
            final int drawableTopId = ta.getResourceId(3, -1);
            if (drawableLeftId != -1)
                drawableLeft = AppCompatResources.getDrawable(context, drawableLeftId);
            if (drawableRightId != -1)
                drawableRight = AppCompatResources.getDrawable(context, drawableRightId);
            if (drawableBottomId != -1)
                drawableBottom = AppCompatResources.getDrawable(context, drawableBottomId);
            if (drawableTopId != -1)
                drawableTop = AppCompatResources.getDrawable(context, drawableTopId);
        }
        // The platform argument order is left, top, right, bottom, which differs from the
        // attribute index order used above.
        setCompoundDrawablesWithIntrinsicBounds(drawableLeft, drawableTop, drawableRight, drawableBottom);
        // Recycled only after every read, because the array must not be used once it has been
        // returned.
        ta.recycle();
    }
}
