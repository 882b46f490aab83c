/*
 * Shows a centered dialog with no title bar and a transparent window background, using a layout
 * resource whose OK button closes it. onCreateDialog prepares the window, onCreateView builds the
 * content, and onStart sizes it through computeWidth. After dismissal, any registered
 * DismissListener is notified.
 */
package ru.ok.streamer.ui.karaoke;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import ru.ok.video.annotations.ux.util.ViewUtils;

import ru.ok.live.R;

public class KaraokeHfDialogFragment extends DialogFragment {

    private DismissListener dismissListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.karaoke_hf_dialog_fragment, container, false);
        final Button ok = root.findViewById(R.id.btn_ok);
        ok.setOnClickListener(v -> dismiss());
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The cast requires the content view's parent to be a FrameLayout. getView() is non-null
        // here because onCreateView returned a view.
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) getView().getLayoutParams();
        p.gravity = Gravity.CENTER;
        p.width = computeWidth(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // requestFeature has to run before the window's content is set, so it is done here before
        // the dialog shows.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is optional and runs after the superclass's dismiss handling.
        if (dismissListener != null)
            dismissListener.onDismiss();
    }

    // Square-ish width: the shorter screen side minus a 32dp margin on each side.
    public static int computeWidth(FragmentActivity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // For example, on a 1080x1920 display where dpToPx(32) returns 96, the result is 1080 -
        // 192 = 888 px.
        return (int) (Math.min(display.getWidth(), display.getHeight()) - ViewUtils.dpToPx(activity, 32) * 2.0F);
    }

    @Override
    public int getTheme() {
        return R.style.AlertDialogCustom_NoBackground;
    }

    /**
     * Only one listener is held, so a later call replaces the earlier one and null clears it.
     */
    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    public interface DismissListener {
        void onDismiss();
    }
}
