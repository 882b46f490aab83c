/*
 * Shows either a progress indicator or an icon, title and button for empty lists, chosen by a
 * LOADING or LOADED state and filled from a ViewType. setState, setType and becoming visible all
 * lead to updateViews. updateViews does nothing while the view is hidden, so changes made while
 * hidden are applied once it is shown again. Clicks on the image and the button both go through
 * this view's onClick, which picks the listener, and the view consumes every touch that reaches
 * it.
 */
package ru.ok.streamer.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import common.ui.R;
import ru.ok.streamer.ui.UiUtils;

public final class SmartEmptyViewAnimated extends FrameLayout implements View.OnClickListener {

    public enum State {
        LOADING,
        LOADED
    }

    public static class ViewType {

        final int iconRes;
        final int titleRes;
        final int buttonTextRes;
        boolean clickToButton = false; // set @clickToButton = true for bind click event to button click listener

        public ViewType(int iconRes, int titleRes, int buttonTextRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.buttonTextRes = buttonTextRes;
        }
    }

    /**
     * emptyType has all resources at zero and is the starting type. Once loaded, it shows an image
     * view with no drawable and hides both the title and the button.
     */
    public static ViewType emptyType = new ViewType(0, 0, 0);
    /**
     * defaultType is shared mutable state; EmptyViewPresets' static initialiser sets its
     * clickToButton flag.
     */
    public static ViewType defaultType = new ViewType(R.drawable.empty_view_default_image,
            R.string.empty_view_default_title, R.string.empty_view_default_button);

    private ViewType type = emptyType;
    private State state = State.LOADING;

    private final View loadingView;
    public final ImageView imageView;
    private final TextView titleView;
    private final TextView button;

    private OnClickListener buttonClickListener;
    private OnClickListener imageClickListener;

    public SmartEmptyViewAnimated(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.smart_empty_view_animated, this, true);

        loadingView = findViewById(R.id.empty_view_progress);
        imageView = findViewById(R.id.empty_view_image);
        titleView = findViewById(R.id.empty_view_title);
        button = findViewById(R.id.empty_view_button);
        // The image always routes clicks through onClick, whereas the button is wired only while a
        // listener is set.
        imageView.setOnClickListener(this);

        if (attrs != null) {
            TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SmartEmptyViewAnimated, 0, 0);
            try {

                if (ta.hasValue(R.styleable.SmartEmptyViewAnimated_titleTextSize)) {
                    // The 24 fallback cannot apply because hasValue was checked first, and the
                    // size is applied in raw pixels.
                    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ta.getDimensionPixelSize(R.styleable.SmartEmptyViewAnimated_titleTextSize, 24));
                }

            } finally {
                ta.recycle();
            }
        }

        // This runs after every child view is found, with the state still LOADING, so a visible
        // view starts on the progress indicator.
        updateViews();
    }

    public void setImageClickListener(OnClickListener listener) {
        imageClickListener = listener;
    }

    public void setHighlightButton(boolean highlight) {
        if (highlight) {
            button.setBackgroundResource(R.drawable.button_highlighted_background);
            button.setTextColor(Color.WHITE);
        } else {
            button.setBackgroundResource(R.drawable.button_background);
            button.setTextColor(getResources().getColor(R.color.empty_view_button_text));
        }

        int hor = (int) UiUtils.dpToPx(getContext(), 16);
        int ver = (int) UiUtils.dpToPx(getContext(), 8);
        // Padding is set again because setBackgroundResource can replace it with the new
        // background's own padding.
        button.setPadding(hor, ver, hor, ver);
    }

    /**
     * Sets the bottom padding to a fixed offset plus the action bar height.
     */
    public void applyActionBarPadding() {
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, typedValue, true);

        setPadding(
                getPaddingLeft(),
                getPaddingTop(),
                getPaddingRight(),
                getResources().getDimensionPixelOffset(R.dimen.empty_view_padding_bottom) + getResources().getDimensionPixelSize(typedValue.resourceId));
    }

    public void setState(State state) {
        // Setting the current state again does not refresh the views.
        if (this.state != state) {
            this.state = state;
            updateViews();
        }
    }

    public void setType(ViewType type) {
        // Types are compared by reference, so a different ViewType object with the same resources
        // still triggers a refresh.
        if (this.type != type) {
            this.type = type;
            updateViews();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        int old = getVisibility();
        super.setVisibility(visibility);

        // Only a hidden-to-visible change refreshes the views, catching up on any state or type
        // that was set while updateViews was returning early.
        if (old != VISIBLE && visibility == VISIBLE) {
            updateViews();
        }
    }

    public void setButtonClickListener(OnClickListener clickListener) {
        buttonClickListener = clickListener;
        // The button gets this view as its listener rather than the given one, so onClick can
        // dispatch; passing null detaches it.
        button.setOnClickListener(buttonClickListener == null ? null : this);
    }

    private void updateViews() {
        if (getVisibility() != VISIBLE) {
            return;
        }

        if (state == State.LOADING) {
            loadingView.setVisibility(VISIBLE);
            imageView.setVisibility(GONE);
            titleView.setVisibility(GONE);
            if (button != null) {
                button.setVisibility(GONE);
            }
        } else if (state == State.LOADED) {
            loadingView.setVisibility(GONE);
            imageView.setVisibility(VISIBLE);
            titleView.setVisibility(VISIBLE);
            if (type.iconRes > 0) {
                imageView.setImageResource(type.iconRes);
            } else {
                imageView.setImageDrawable(null);
            }

            Drawable drawable = imageView.getDrawable();
            // An animated icon is restarted each time the loaded content is refreshed.
            if (drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).start();
            }

            bindText(titleView, type.titleRes);
            bindText(button, type.buttonTextRes);
        }
    }

    private void bindText(TextView textView, int textRes) {
        if (textRes == 0) {
            textView.setVisibility(GONE);
        } else {
            textView.setText(getContext().getString(textRes));
            textView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.empty_view_image) {
            // With clickToButton set and a button listener present, an image tap acts as a button
            // tap; otherwise the image listener, if any, receives it.
            if (type.clickToButton && (buttonClickListener != null)) {
                buttonClickListener.onClick(view);
            } else if (imageClickListener != null) {
                imageClickListener.onClick(view);
            }
        } else if (id == R.id.empty_view_button) {
            // buttonClickListener is non-null here, because the button is wired to this view only
            // while a listener is set.
            buttonClickListener.onClick(view);
        }
    }

    public OnClickListener getButtonClickListener() {
        return buttonClickListener;
    }

    public ViewType getType() {
        return type;
    }

    public State getState() {
        return state;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // consume all touches so they don't reach the views underneath
        return true;
    }
}
