/*
 * Shows one digit of a timer in a text view inflated from a child layout; setValue writes the
 * digit, or a dash for anything outside 0 to 9.
 */
package ru.ok.streamer.ui.widget.timer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ru.ok.live.R;

public class CustomTimerElemView extends FrameLayout {

    private TextView counterText;

    public CustomTimerElemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    private void inflateLayout(@NonNull Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.custom_timer_view_elem, this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Runs after this view is itself inflated from XML, when the children added in the
        // constructor already exist; setValue depends on counterText having been found here.
        counterText = findViewById(R.id.textCounter);
    }

    public void setValue(long value) {
        // Example: 7 shows 7, while 10 or -1 show a dash.
        if (value <= 9 && value >= 0) {
            this.counterText.setText(String.valueOf(value));
        } else {
            this.counterText.setText("-");
        }
    }
}
