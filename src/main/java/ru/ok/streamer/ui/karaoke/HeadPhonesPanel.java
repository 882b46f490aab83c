/*
 * Shows the headphones hint, inflating its own layout and keeping the inner LinearLayout and text
 * view for orientation changes. In portrait applyOrientation stacks the layout vertically with
 * centred text at 180dp; otherwise it lays the layout out horizontally with start-aligned text at
 * 120dp, the same heights FiltersPanel sets for itself.
 */
package ru.ok.streamer.ui.karaoke;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;

public class HeadPhonesPanel extends RelativeLayout {
    private TextView text;
    private LinearLayout layout;

    public HeadPhonesPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout(context);
    }

    private void inflateLayout(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.karaoke_panel_headphones, this);
        // Both views are looked up right after inflating, so the fields are set once the
        // constructor returns.
        layout = findViewById(R.id.llHeadphones);
        text = findViewById(R.id.tv_headphones_text);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    public void applyOrientation(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            layout.setOrientation(LinearLayout.VERTICAL);
            setHeight((int) UiUtils.dpToPx(getContext(), 180));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.gravity = Gravity.CENTER;
            // New params replace the text's params from the XML, so any margins set there are
            // dropped.
            text.setLayoutParams(p);
        } else {
            setHeight((int) UiUtils.dpToPx(getContext(), 120));
            layout.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            p.gravity = Gravity.START;
            text.setLayoutParams(p);
        }
    }

    private void setHeight(int height) {
        // Writes into the layout params the parent has already given, then asks for a new layout
        // pass.
        getLayoutParams().height = height;
        requestLayout();
    }
}
