/*
 * Shows one video's statistics as a dialog. newInstance stores the video id in the arguments,
 * onCreateView builds a StatisticsBinder over the layout and starts its load, and onDestroyView
 * cancels it.
 */
package ru.ok.streamer.ui.statistics;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import ru.ok.live.R;

/**
 * Dialog with the live statistics of one video (counters and charts), loaded when shown.
 */
public class LargeStatisticFragment extends DialogFragment {
    private static final String ARG_VIDEO_ID = "video_id";
    private StatisticsBinder binder;

    public static LargeStatisticFragment newInstance(String videoId) {
        LargeStatisticFragment f = new LargeStatisticFragment();
        Bundle args = new Bundle();
        args.putString(ARG_VIDEO_ID, videoId);
        // Kept in the arguments so a recreated dialog can load the same video again.
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.stats_title);
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_statistics_camera, container, false);
        binder = new StatisticsBinder(root);
        // Runs on each view creation, so a recreated dialog loads again.
        binder.load(requireArguments().getString(ARG_VIDEO_ID));
        return root;
    }

    @Override
    public void onDestroyView() {
        if (binder != null) {
            // Cancelled before the view is destroyed, and the binder is dropped with it.
            binder.cancel();
            binder = null;
        }
        super.onDestroyView();
    }
}
