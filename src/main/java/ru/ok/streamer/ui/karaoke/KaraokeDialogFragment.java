/*
 * Shows a dialog with no title and a transparent background from a layout whose OK button
 * dismisses it. The width is set in onStart from the screen's shorter side, and dismissal is
 * forwarded to an optional DismissListener.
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

import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;

public class KaraokeDialogFragment extends DialogFragment {

    private DismissListener dismissListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.karaoke_hf_dialog_fragment, container, false);
        root.findViewById(R.id.btn_ok).setOnClickListener(this::onOkClicked);
        return root;
    }

    private void onOkClicked(View view) {
        dismiss();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        final Window window = dialog.getWindow();
        // The title feature must be requested before the dialog gets its content view, which
        // DialogFragment sets after onCreateDialog returns.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The root view sits in the dialog's FrameLayout content, which is why the cast holds; by
        // onStart the view has been added, so its layout params exist to be changed.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getView().getLayoutParams();
        params.gravity = Gravity.CENTER;
        params.width = calculateWidth(getActivity());
    }

    @Override
    public int getTheme(){
        return R.style.AlertDialogCustom_NoBackground;
    }

    public static int calculateWidth(FragmentActivity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        // Using the shorter side keeps the width the same in portrait and landscape; for a 1080 x
        // 1920 display and 96 px per 32 dp, the result is 1080 - 192 = 888.
        int screenWidth = Math.min(display.getWidth(), display.getHeight());
        float padding = UiUtils.dpToPx(activity, 32) * 2;
        return (int) (screenWidth - padding);
    }

    public interface DismissListener {
        void onDismiss();
    }

    public void setDismissListener(DismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The listener is optional; without one, dismissal only runs the default handling.
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }
}
