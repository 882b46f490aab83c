/*
 * Shows a failed stream's title, error text and owning channel, with a restart control that asks
 * the host activity to restart the stream. newInstance packs the four values into the fragment
 * arguments under fixed keys, and the private getters read them back in onCreateView.
 */
package ru.ok.streamer.ui.camera;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.live.R;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;

public class StreamErrorFragment extends Fragment {

    /**
     * Any of the four values may be null; group and user decide which channel name and avatar are
     * shown.
     */
    public static Fragment newInstance(User user, SimpleUser group, String errorMessage, String streamTitle) {
        final Fragment streamErrorFragment = new StreamErrorFragment();

        final Bundle args = new Bundle();
        args.putParcelable("USER", user);
        args.putParcelable("GROUP", group);
        args.putString("VIDEO_TITLE", streamTitle);
        args.putString("EXTRA_ERROR_TEXT", errorMessage);

        streamErrorFragment.setArguments(args);

        return streamErrorFragment;
    }

    private String getErrorText(){
        return getArguments().getString("EXTRA_ERROR_TEXT");
    }

    private String getVideoTitle(){
        return getArguments().getString("VIDEO_TITLE");
    }

    private User getUser(){
        return getArguments().getParcelable("USER");
    }

    private SimpleUser getGroup(){
        return getArguments().getParcelable("GROUP");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_error_stream, container, false);

        View restartIcon = view.findViewById(R.id.ic_restart_stream);
        ImageGlideUrlView avatarView = view.findViewById(R.id.avatar);
        TextView videoTitle = view.findViewById(R.id.stream_title);
        TextView channelName = view.findViewById(R.id.channel_name);
        TextView errorText = view.findViewById(R.id.error_text);

        restartIcon.setOnClickListener(StreamErrorFragment.this::onRestartClick);

        videoTitle.setText(getVideoTitle());
        errorText.setText(getErrorText());

        User user = getUser();
        SimpleUser group = getGroup();
        // A group takes precedence over the user for name and avatar. With neither, the layout's
        // default text and image remain.
        if (group != null) {
            channelName.setText(group.name);
            avatarView.loadUrl(group.mainPhotoUrl, R.drawable.ic_group_empty);
        } else if (user != null) {
            channelName.setText(user.getName());
            avatarView.loadUrl(user.getPhotoUrl(), R.drawable.ic_profile_empty);
        }

        return view;
    }

    /**
     * Restart is delegated to the host, which this cast requires to be a CameraCaptureActivity.
     */
    private void onRestartClick(View v) {
        ((CameraCaptureActivity) getActivity()).restartStream();
    }
}
