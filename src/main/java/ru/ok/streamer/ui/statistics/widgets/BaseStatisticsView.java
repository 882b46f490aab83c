/*
 * Inflates a shared statistics tile layout (a count, a title and an icon) into this RelativeLayout
 * and styles it from XML attributes. Each constructor hands its AttributeSet to readAttributes.
 * That method reads the colours, title, icon and tint flag and recycles the TypedArray. It then
 * inflates the layout and looks up the three child views. The subclasses in this package write
 * their formatted values into countView, so they rely on that inflation having happened during
 * construction.
 */
package ru.ok.streamer.ui.statistics.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.ok.live.R;

abstract class BaseStatisticsView extends RelativeLayout {
    /**
     * Assigned once by readAttributes from the inflated layout; subclasses write their value text
     * into countView.
     */
    protected TextView countView;
    protected TextView titleView;
    protected ImageView iconView;

    public BaseStatisticsView(Context context) {
        super(context);
        readAttributes(context, null);
    }

    public BaseStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public BaseStatisticsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
    }

    /**
     * Every constructor calls this, so the child views exist before any setter runs. Attribute
     * indices follow the R.styleable.BaseStatisticsView order.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        // With null attrs, as the one-argument constructor passes, only defaults come back: both
        // colours fall back to R.color.color_text and the title and icon stay null.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BaseStatisticsView, 0, 0);
        int countColor = a.getColor(R.styleable.BaseStatisticsView_statTileD_countColor,
                getResources().getColor(R.color.color_text));
        int textColor = a.getColor(R.styleable.BaseStatisticsView_statTileE_titleColor, getResources().getColor(
                R.color.color_text));
        String text = a.getString(R.styleable.BaseStatisticsView_statTileC_title);
        Drawable icon = a.getDrawable(R.styleable.BaseStatisticsView_statTileB_icon);
        boolean tintIcon = a.getBoolean(R.styleable.BaseStatisticsView_statTileA_iconTint, false);
        // Recycled only after every value has been read, since the array must not be used after
        // recycle.
        a.recycle();

        // attachToRoot is true, so the layout's children hang directly under this view and the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.statistics_grid_item, this, true);
        countView = findViewById(R.id.count_text);
        titleView = findViewById(R.id.text);
        iconView = findViewById(R.id.image);
        // The tint uses the fixed text colour resource, not the count or title colour read above.
        if (tintIcon) {
            iconView.setColorFilter(getResources().getColor(R.color.color_text));
        }

        countView.setTextColor(countColor);
        titleView.setTextColor(textColor);

        // A missing title or icon leaves whatever the layout itself defines.
        if (text != null) {
            titleView.setText(text);
        }
        if (icon != null) {
            iconView.setImageDrawable(icon);
        }
    }

}
