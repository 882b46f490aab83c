/*
 * Row view for one sharing destination, showing an icon, a name and a selected or not-selected
 * marker. setChecked keeps the stored flag and the marker drawable in step, and isChecked reads
 * the flag back.
 */
package ru.ok.streamer.ui.camera.share;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.ok.live.R;

public class AppView extends RelativeLayout {

    private ImageView avatarView;
    private ImageView selectedIcon;
    private TextView nameView;

    private boolean checked = false;

    public AppView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The children exist only once inflation has finished, so they are looked up here, and
        // setInfo and setChecked need these fields, so they must not be called before this runs.
        avatarView = findViewById(R.id.avatar);
        selectedIcon = findViewById(R.id.user_selected);
        nameView = findViewById(R.id.name);

        setChecked(false);
    }

    public void setInfo(String name, int icon) {
        nameView.setText(name);
        avatarView.setImageResource(icon);
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        if (checked) {
            selectedIcon.setImageResource(R.drawable.ic_privacy_selected);
        } else {
            selectedIcon.setImageResource(R.drawable.ic_privacy_not_selected);
        }
    }

    public boolean isChecked() {
        return checked;
    }
}
