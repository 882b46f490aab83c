/*
 * Asks the backend to create a stream as soon as its view is built, and passes the result on to
 * the hosting activity. newInstance packs the start parameters into arguments, which the private
 * getters read back. startStream builds a CreateStream bundle that names streamRequester as the
 * result receiver and starts ApiService with it. onReceiveResult handles code 0, which hands the
 * stream to CameraCaptureActivity and optionally shares it, and code 2, which shows an error and a
 * repeat button. The listener is attached in onCreate and cleared in onDestroy.
 */
package ru.ok.streamer.ui.camera;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import ok.android.api.stream.CreateStream;
import ok.android.api.service.ApiService;
import ok.android.utils.error.ErrorUtils;
import ru.ok.android.onelog.OneLog;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.video.sharing.Privacy;
import ru.ok.video.sharing.ShareInfo;
import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.streamer.analytics.StreamAnalytics;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.app.pms.PmsFlags;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;

public class InitStreamFragment extends Fragment implements AppResultReceiver.ResultListener {

    private ProgressBar progressBar;
    private ImageButton repeatButton;

    /**
     * The argument keys written here must match the getters below, getPrivacy and getRestrictTo.
     */
    public static Fragment newInstance(CameraCaptureActivity.StreamStartParams params) {
        Fragment fragment = new InitStreamFragment();
        Bundle args = new Bundle();
        args.putParcelable("USER", params.profile);
        args.putParcelable("GROUP", params.group);
        args.putString("VIDEO_TITLE", params.streamTitle);
        args.putParcelable("LOCATION", params.location);
        args.putBoolean("RECORD", params.record);
        args.putBoolean("DONATION", params.allowDonates);
        args.putBoolean("COMMENTING", params.chatEnabled);
        args.putSerializable("extra_PRIVACY", params.privacy);
        args.putStringArrayList("extra_restrict_to", params.tags);

        fragment.setArguments(args);
        return fragment;
    }

    private String getVideoTitle() {
        return getArguments().getString("VIDEO_TITLE");
    }

    private User getUser() {
        return getArguments().getParcelable("USER");
    }

    private SimpleUser getGroup() {
        return getArguments().getParcelable("GROUP");
    }

    private Location getLocation() {
        return getArguments().getParcelable("LOCATION");
    }

    private boolean isRecord() {
        return getArguments().getBoolean("RECORD");
    }

    private boolean isCommenting() {
        return getArguments().getBoolean("COMMENTING");
    }

    private boolean isDonation() {
        return getArguments().getBoolean("DONATION");
    }


    /**
     * Built in onCreate with a Handler on the thread that calls onCreate, and registered with this
     * fragment as its result listener.
     */
    private AppResultReceiver streamRequester;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        streamRequester = new AppResultReceiver(new Handler());
        streamRequester.setListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the listener means a result that arrives after destruction no longer reaches
        // this fragment.
        streamRequester.clearListener();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_init_stream, container, false);
        ImageGlideUrlView avatar = root.findViewById(R.id.avatar);
        progressBar = root.findViewById(R.id.progress);
        TextView streamTitle = root.findViewById(R.id.stream_title);
        TextView channelName = root.findViewById(R.id.channel_name);
        repeatButton = root.findViewById(R.id.button_repeat);
        repeatButton.setOnClickListener(this::onRepeatClick);

        User user = getUser();
        SimpleUser group = getGroup();
        // A group takes precedence over the user for the channel name and avatar; with neither,
        // those views keep their layout defaults.
        if (group != null) {
            channelName.setText(group.name);
            avatar.loadUrl(group.mainPhotoUrl, R.drawable.ic_group_empty);
        } else if (user != null) {
            channelName.setText(user.getName());
            avatar.loadUrl(user.getPhotoUrl(), R.drawable.ic_profile_empty);
        }
        streamTitle.setText(getVideoTitle());

        // Every call of onCreateView issues a new create-stream request, and a repeat click issues
        // another through the same path.
        startStream();
        return root;
    }

    private void onRepeatClick(View v) {
        startStream();
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        repeatButton.setVisibility(View.GONE);
    }

    private void startStream() {
        PMS.from(getActivity());

        DebugLog.debug("");

        Activity activity = getActivity();
        // When detached, nothing is sent and the progress state is left unchanged.
        if (activity != null) {
            showProgress();

            String title = getVideoTitle();
            SimpleUser group = getGroup();
            Location location = getLocation();
            boolean record = isRecord();
            // Arguments store whether commenting is enabled, but CreateStream takes the inverse
            // flag.
            boolean isCommentingOff = !isCommenting();
            // Without a group the request carries a null group id.
            String groupId = group == null ? null : group.uid;
            final Bundle args = CreateStream.createBundle(title, location, record, isCommentingOff, groupId,
                    streamRequester, getPrivacy(), getRestrictTo(),
                    PmsFlags.isStreamCallEnabled(getActivity()), isDonation());

            Intent intent = new Intent(activity, ApiService.class);
            intent.putExtras(args);
            activity.startService(intent);
            // The encoder is restarted together with the request, only when the host is a
            // CameraCaptureActivity.
            if (activity instanceof CameraCaptureActivity) {
                ((CameraCaptureActivity) activity).restartEncoder();
            }
        }
    }

    private ArrayList<String> getRestrictTo() {
        return getArguments().getStringArrayList("extra_restrict_to");
    }

    private Privacy getPrivacy() {
        return (Privacy) getArguments().getSerializable("extra_PRIVACY");
    }

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        FragmentActivity activity = getActivity();

        if (activity == null) {
            return; // do nothing if fragment is detached from activity
        }

        // Result codes other than 0 and 2 are ignored, leaving the progress bar visible.
        switch (resultCode) {
            case 0:
                DebugLog.debug("Create stream Ok");
                ShareInfo stream = resultData.getParcelable("stream");
                String url = resultData.getString("permalink");
                // Reads the stream id directly, so a success result is expected to carry a
                // "stream" parcelable.
                OneLog.log(StreamAnalytics.streamInited(stream.id));

                String streamTitle = getVideoTitle();
                if (activity instanceof CameraCaptureActivity) {
                    ((CameraCaptureActivity) activity).onStreamStarted(stream, url, streamTitle, isRecord());
                }
                // Sharing to the enabled targets happens only when the PMS share flag is on, after
                // the activity has been told the stream started.
                if (PmsFlags.isShareEnabled()) {
                    logStreamCreated(streamTitle, url, activity);
                }
                break;
            case 2:
                DebugLog.debug("Failure");
                // Reverses showProgress, so the user can retry through onRepeatClick, which runs
                // startStream again.
                progressBar.setVisibility(View.INVISIBLE);
                repeatButton.setVisibility(View.VISIBLE);
                ErrorUtils.showErrorToast(activity, resultData);
                break;
        }
    }

    private void logStreamCreated(String streamTitle, String url, Activity activity) {
        MainApplication.getApplication(activity).getShareManager().shareToEnabled(streamTitle, url);
    }
}
