/*
 * Shows a stream's statistics inline. The Stream travels in the arguments as a Parcelable;
 * onCreateView binds its broadcast stats at once or loads them by id through StatisticsBinder, and
 * onDestroyView cancels any load.
 */
package ru.ok.streamer.ui.statistics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ru.ok.api.video.model.Stream;
import ru.ok.live.R;

/**
 * Inline statistics of a finished stream: the stream's own stats when it carries them, otherwise
 * loaded by its id.
 */
public class StatisticFragment extends Fragment {
    private static final String ARG_STREAM = "stream";
    private StatisticsBinder binder;

    public static StatisticFragment newInstance(Stream stream) {
        StatisticFragment f = new StatisticFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_STREAM, stream);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_statistics_camera, container, false);
        binder = new StatisticsBinder(root);
        Stream stream = requireArguments().getParcelable(ARG_STREAM);
        // Stats already carried by the stream need no network call; without them, the load by id
        // shows progress first.
        if (stream.broadcast != null) {
            binder.bind(stream.broadcast);
        } else {
            binder.load(stream.id);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        if (binder != null) {
            // The load is cancelled and the binder dropped together with the view.
            binder.cancel();
            binder = null;
        }
        super.onDestroyView();
    }
}
