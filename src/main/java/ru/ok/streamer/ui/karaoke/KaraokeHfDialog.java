/*
 * Shows a centered dialog fragment with no title and a transparent window, inflated from a karaoke
 * layout whose OK button closes it. Its width is set in onStart from the shorter screen side, so
 * it matches in portrait and landscape. An optional listener set through setDismissListener is
 * told whenever the dialog is dismissed.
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

import ru.ok.streamer.ui.UiUtils;
import ru.ok.live.R;

public class KaraokeHfDialog extends DialogFragment {

    private DismissListener dismissListener;

    @Override
    public void onStart() {
        super.onStart();
        // This runs after super.onStart so the view is already attached, and the cast requires the
        // fragment's root to sit in a FrameLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getView().getLayoutParams();
        params.gravity = Gravity.CENTER;
        params.width = computeDialogWidth(getActivity());
    }

    // shorter screen side minus a 32dp margin on each side
    public static int computeDialogWidth(FragmentActivity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Example: a 1080x2340 screen gives 1080, and if 32dp converts to 96px, the width is 1080
        // - 192 = 888.
        int screenWidth = Math.min(display.getWidth(), display.getHeight());
        return (int) (screenWidth - 2 * UiUtils.dpToPx(activity, 32));
    }

    @Override
    public int getTheme() {
        return R.style.AlertDialogCustom_NoBackground;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.karaoke_hf_dialog_fragment, container, false);
        Button okButton = root.findViewById(R.id.btn_ok);
        // Dismissing while allowing state loss means a tap that arrives after the state is saved
        // does not throw.
        okButton.setOnClickListener(v -> dismissAllowingStateLoss());
        return root;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        // The feature must be requested before the dialog gets its content view, which happens
        // after this method returns.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is optional and is called on every dismissal, not only from the OK button.
        if (dismissListener != null) dismissListener.onDismiss();
    }

    public interface DismissListener {
        void onDismiss();
    }
}
