/*
 * Shows a dismissible alert that inflates its own layout as children and passes taps on its close
 * icon to one optional ClickListener. applyOrientation pins the alert to the bottom of its
 * FrameLayout parent, 170dp up in portrait and 120dp up otherwise.
 */
package ru.ok.streamer.ui.karaoke;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;

public class FiltersAlert extends RelativeLayout {

    public interface ClickListener {
        void onClick();
    }

    private ClickListener listener;

    public FiltersAlert(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.alert_filters, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The constructor has already added the alert_filters children by the time inflation
        // finishes, so iv_close is found among them here.
        ImageView btnClose = findViewById(R.id.iv_close);
        btnClose.setOnClickListener(this::onCloseClick);
    }

    private void onCloseClick(View v) {
        // A tap before setListener, or after it is given null, does nothing.
        if (listener != null) {
            listener.onClick();
        }
    }

    public void applyOrientation(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The cast requires a FrameLayout parent; any other parent type throws
            // ClassCastException.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            params.setMargins(0, 0, 0, (int) UiUtils.dpToPx(getContext(), 170));
            params.gravity = Gravity.BOTTOM;
            setLayoutParams(params);
        } else {
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            params.setMargins(0, 0, 0, (int) UiUtils.dpToPx(getContext(), 120));
            params.gravity = Gravity.BOTTOM;
            setLayoutParams(params);
        }
    }

    public void setListener(ClickListener listener) {
        this.listener = listener;
    }
}
