/*
 * The base dialog for the permission screens. onCreateView inflates getLayoutResId, makes the
 * window background transparent, sets a shared title and the description the subclass chooses, and
 * keeps the button so subclasses can wire it in onViewCreated.
 */
package ru.ok.streamer.ui.permission;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ru.ok.live.R;

public abstract class PermissionInfoFragment extends DialogFragment {
    protected TextView titleView;
    protected TextView textView;
    protected Button actionButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutResId(), container, false);
        // getDialog() is non-null only while the fragment is shown as a dialog.
        final Window window = getDialog().getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        titleView = view.findViewById(R.id.title);
        textView = view.findViewById(R.id.text);
        actionButton = view.findViewById(R.id.button);
        // Every subclass gets this same title; only the description text differs.
        titleView.setText(R.string.permission_camera_capture_activity_title);
        textView.setText(getDescriptionResId());
        return view;
    }

    protected abstract int getDescriptionResId();

    protected int getLayoutResId() {
        return R.layout.activity_permission_info;
    }
}
