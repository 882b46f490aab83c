/*
 * Shows the server-side state of one video, with its owner, title and status, and once it is
 * ready, statistics and play, share and delete buttons. While the fragment is resumed,
 * statusHandler polls the video through the API. Each handled response schedules the next check in
 * three seconds and a failed request in six, and reaching the OK or ERROR status stops polling. An
 * optional timeout read from PMS opens the owner's profile and finishes the activity unless the
 * video becomes ready first. Deletion goes through a confirmation dialog and ApiService, whose
 * result comes back to onReceiveResult through commandReceiver.
 */
package ru.ok.streamer.ui.camera;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Collections;

import ok.android.api.video.VideoDeleteProcessor;
import ok.android.api.service.ApiService;
import ok.android.client.ApiClient;
import ok.android.ui.dialog.DeleteConfirmDialog;
import ok.android.utils.ShareUtils;
import ok.android.utils.error.ErrorUtils;

import org.json.JSONException;

import ru.ok.android.emoji.cache.KeyboardUtils;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.net.error.ApiCauseException;
import ru.ok.json.JsonBody;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.video.source.VideoSource;
import ru.ok.api.video.model.MovieStatus;
import ru.ok.api.video.model.Stream;
import ru.ok.video.parser.VideoListParser;
import ru.ok.a.p.video.VideoGetRequest;
import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.ui.UiHelper;
import ru.ok.streamer.ui.player.PlayerActivity;
import ru.ok.streamer.ui.profile.group.GroupProfileActivity;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.statistics.StatisticFragment;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;

public final class ProcessStreamFragment extends Fragment implements AppResultReceiver.ResultListener {

    /**
     * Async loads are started under this token, so stopStatusUpdates can cancel them together with
     * the pending message.
     */
    private final int handlerToken = UiHelper.newToken();
    private ProgressBar progressBar;
    private TextView titleView;
    private View spinnerContainer;
    private View bottomButtons;
    private TextView statusView;
    private ImageButton deleteButton;
    private ImageButton deleteProgressButton;
    private AppResultReceiver commandReceiver;
    private FrameLayout statContainer;
    /**
     * Last status shown. It is null until the first response, and onResume treats null as not
     * final.
     */
    private MovieStatus videoStatus;
    /**
     * Set only in onDestroy. After that, scheduleStatusCheck ignores every request, including
     * retries posted by loads still in flight.
     */
    private boolean paused;

    /**
     * Every value goes into the arguments bundle, which the getters below read back. autoClose
     * lets the PMS timeout and avatar clicks finish the activity, and fromCamera makes an offline
     * status show saving progress instead.
     */
    public static Fragment newInstance(String videoId, User user,
            SimpleUser group, String permaLink, boolean autoClose, String title, boolean fromCamera) {
        ProcessStreamFragment fragment = new ProcessStreamFragment();
        Bundle args = new Bundle();
        args.putString("VIDEO_ID", videoId);
        args.putString("EXTRA_PERMA_LINK", permaLink);
        args.putBoolean("EXTRA_AUTO_CLOSE", autoClose);
        args.putBoolean("EXTRA_FROM_CAMERA", fromCamera);
        args.putParcelable("USER", user);
        args.putParcelable("GROUP", group);
        args.putString("VIDEO_TITLE", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Auto-close is armed only when the PMS value is positive and autoClose was set, so the
        // default of 0 disables it. It is posted only here, so once onStop removes it the timeout
        // does not return for this instance.
        long time = PMS.getLong("stream.process.close.timeout", 0L);
        if (time > 0 && isAutoClose()) {
            ThreadUtil.postDelayed(closeRunnable, time);
        }
        // A Handler created without a Looper uses the thread running onCreate; delete results are
        // delivered through it to onReceiveResult.
        commandReceiver = new AppResultReceiver(new Handler());
        commandReceiver.setListener(this);
        paused = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        ThreadUtil.getMainHandler().removeCallbacks(closeRunnable);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the listener keeps the result of a delete still running from reaching this
        // destroyed fragment.
        commandReceiver.clearListener();
        paused = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_process_stream, container, false);
        KeyboardUtils.attach(getActivity());

        ImageGlideUrlView avatar = view.findViewById(R.id.avatar);
        avatar.setOnClickListener(this::onAvatarClick);

        progressBar = view.findViewById(R.id.progress);
        titleView = view.findViewById(R.id.stream_title);
        TextView name = view.findViewById(R.id.channel_name);

        spinnerContainer = view.findViewById(R.id.spinner_container);
        bottomButtons = view.findViewById(R.id.bottom_buttons);

        View.OnClickListener playListener = (v1)-> onPlayClick(v1);
        ImageButton play = view.findViewById(R.id.button_play_video);
        play.setOnClickListener(playListener);
        ImageButton share = view.findViewById(R.id.button_share);
        deleteButton = view.findViewById(R.id.button_delete_video);
        deleteProgressButton = view.findViewById(R.id.button_delete_video_progress);
        deleteButton.setOnClickListener(this::onDeleteClick);
        deleteProgressButton.setOnClickListener(this::onDeleteProgressClick);

        statusView = view.findViewById(R.id.video_status);
        statContainer = view.findViewById(R.id.container_stat);
        share.setOnClickListener(this::onShareClick);

        User user = getUser();
        SimpleUser group = getGroup();
        // A group, when given, takes precedence over the user for the name and the avatar.
        if (group != null) {
            name.setText(group.name);
            avatar.loadUrl(group.mainPhotoUrl, R.drawable.ic_group_empty);
        } else if (user != null) {
            name.setText(user.getName());
            avatar.loadUrl(user.getPhotoUrl(), R.drawable.ic_profile_empty);
        }

        // A video from the camera shows saving progress at 0 until the first status arrives.
        if (isFromCamera()) {
            showSavingProgress(0);
        }
        return view;
    }

    private void onAvatarClick(View v) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        SimpleUser group = getGroup();
        // Same precedence as the header: the group profile wins. Only the user branch logs a
        // click, and the activity finishes only when autoClose is set.
        if (group != null) {
            GroupProfileActivity.open(activity, group.uid);
            if (isAutoClose()) {
                activity.finish();
            }
        } else {
            User user = getUser();
            if (user != null) {
                ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.open_user_profile_full, VideoSource.processStream);

                UserProfileActivity.start(activity, user.uid, user, false);
                if (isAutoClose()) {
                    activity.finish();
                }
            }
        }

    }

    private void onPlayClick(View v) {
        openPlayer();
    }

    private void onDeleteClick(View view) {
        confirmDelete();
    }

    private void onDeleteProgressClick(View view) {
        confirmDelete();
    }

    private void onShareClick(View v) {
        ShareUtils.shareText(getActivity(), getPermaLink(), getVideoTitle());
    }

    private void showSavingProgress(double progress) {
        // Progress is truncated, not rounded, so 42.7 becomes "42 %".
        String message = getResources().getString(R.string.video_saving, String.valueOf((int) progress) + " %");
        statusView.setText(message);
    }

    private String getVideoId() {
        return getArguments().getString("VIDEO_ID");
    }

    private String getPermaLink() {
        return getArguments().getString("EXTRA_PERMA_LINK");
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

    private boolean isAutoClose() {
        return getArguments().getBoolean("EXTRA_AUTO_CLOSE");
    }

    private void openProfileAndFinish() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Opens the group profile when a group was given, otherwise the user's profile, then
        // finishes the activity in either case.
        SimpleUser group = getGroup();
        if (group == null) {
            User user = getUser();
            UserProfileActivity.start(activity, user.uid, user, false);
        } else {
            GroupProfileActivity.open(activity, group.uid);
        }

        activity.finish();
    }

    public void openPlayer() {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        new PlayerActivity.Builder(getVideoId(), VideoSource.processStream.name()).start(activity);
    }

    public void confirmDelete() {
        if (getActivity() == null) {
            return;
        }

        // The video is deleted only after the user confirms in the dialog. The click is logged
        // when the dialog is shown, whether or not the user confirms.
        DeleteConfirmDialog deleteConfirmDialog = DeleteConfirmDialog.newInstance(getVideoId(), new DeleteConfirmDialog.DeleteListener() {
            @Override
            public void onDeleteClicked(String videoId) {
                startDeleteService(videoId);
            }
        });
        deleteConfirmDialog.show(getParentFragmentManager(), "DeleteMovieFragmentDialog");

        ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.delete_video, VideoSource.player);
    }

    private void startDeleteService(String id) {
        if (getActivity() == null) {
            return;
        }
        // The built arguments carry commandReceiver, so the service's result arrives in
        // onReceiveResult.
        Bundle args = VideoDeleteProcessor.buildArgs(id, commandReceiver);
        Intent service = new Intent(getActivity(), ApiService.class);
        service.putExtras(args);
        getActivity().startService(service);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Polling restarts here unless a final status (OK or ERROR) has been seen, which stopped
        // it for good.
        if (videoStatus != MovieStatus.OK &&
                videoStatus != MovieStatus.ERROR) {
            scheduleStatusCheck(0L);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Removes any pending check and cancels a running load. onResume then restarts polling at
        // once unless the status is final.
        stopStatusUpdates();
    }

    private void scheduleStatusCheck(long delay) {
        if (paused) {
            return;
        }
        // Each call queues one message with what 0, and each message triggers exactly one load.
        statusHandler.sendEmptyMessageDelayed(0, delay);
    }

    private void stopStatusUpdates() {
        statusHandler.removeMessages(0);
        UiHelper.cancel(handlerToken);
    }

    /**
     * Runs when the auto-close timeout elapses; showReadyState and onStop remove it from the main
     * handler.
     */
    private Runnable closeRunnable = this::openProfileAndFinish;

    /**
     * Created without a Looper argument, so it handles messages on the thread that constructed the
     * fragment.
     */
    private final Handler statusHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String videoId = getVideoId();
            final VideoGetRequest request = new VideoGetRequest(
                    Collections.singletonList(videoId),
                    VideoGetRequest.VideoField.ID,
                    VideoGetRequest.VideoField.TITLE,
                    VideoGetRequest.VideoField.PROCESSING_STATUS,
                    VideoGetRequest.VideoField.STATUS,
                    VideoGetRequest.VideoField.TOTAL_VIEWS,
                    VideoGetRequest.VideoField.DURATION,
                    VideoGetRequest.VideoField.STATUS_HISTORY,
                    VideoGetRequest.VideoField.STATS,
                    VideoGetRequest.VideoField.OWNER_ID);

            // Runs the request through runAsync under handlerToken rather than on the handler's
            // thread, so stopStatusUpdates can cancel it.
            UiHelper.runAsync(handlerToken, () -> {
                loadVideo(request);
            }, 0L);
        }

        private void loadVideo(final VideoGetRequest request) {
            final JsonBody result;
            try {
                result = ApiClient.getInstance().execute(request);
            } catch (Exception e) {
                DebugLog.error(e);
                ThreadUtil.runOnUiThread(() -> scheduleRetry());
                return;
            }

            try {
                handleLoadResult(result);
            } catch (JSONException e) {
                DebugLog.error(e);
            }
        }

        private void scheduleRetry() {
            scheduleStatusCheck(6000L);
        }
    };

    private void applyVideoInfo(Stream video) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // Only for the owner's own video are the delete buttons shown or hidden, following the PMS
        // flag; for anyone else their layout visibility is left unchanged.
        if (TextUtils.equals(video.ownerUserId, AccountUtils.getUserId(activity))) {
            boolean deleteBucketEnabled = PMS.getBoolean("deleteBucket.enabled", false);
            int visibility = deleteBucketEnabled ? View.VISIBLE : View.GONE;

            deleteProgressButton.setVisibility(visibility);
            deleteButton.setVisibility(visibility);
        }

        DebugLog.debugFormat("return video status: %s", video.status);

        // The UI is redrawn when the status changes. PROCESSING is redrawn on every response so
        // progress advances; for example, 10 and then 55 percent are both shown.
        if (videoStatus != video.status || video.status == MovieStatus.PROCESSING) {
            videoStatus = video.status;
            showStatus(video);
        }

        titleView.setText(video.title);
    }

    private void showStatus(Stream video) {
        DebugLog.debugFormat("video status: %s", videoStatus);
        switch (videoStatus) {
            case OK:
                showReadyState(video);
                break;
            case PROCESSING:
                showProcessingState(video);
                break;
            case UPLOADING:
                showUploadingState();
                break;
            case ERROR:
                showErrorState();
                break;
            case CREATING:
                // CREATING keeps the spinner visible with a creating message.
                progressBar.setVisibility(View.VISIBLE);
                statusView.setText(R.string.stream_is_creating);
                break;
            case OFFLINE:
                // From the camera, an offline video is treated as still saving at 0; otherwise the
                // offline message is shown and the progress bar is hidden.
                if (isFromCamera()) {
                    showSavingProgress(0);
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    statusView.setText(R.string.stream_is_offline);
                    progressBar.setVisibility(View.GONE);
                }
                break;
            case UNAVAILABLE:
                DebugLog.debug("unavailable");
                break;
        }
    }

    private void showStatistics(Stream video) {
        if (getActivity() == null || statContainer == null) {
            return;
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.add(R.id.container_stat, StatisticFragment.newInstance(video), "StatisticFragment");
        // commitAllowingStateLoss lets the add go through even when the response arrives after the
        // activity has saved its state.
        transaction.commitAllowingStateLoss();
    }

    private void showReadyState(Stream video) {
        spinnerContainer.setVisibility(View.GONE);
        bottomButtons.setVisibility(View.VISIBLE);
        // The buttons fade in from fully transparent.
        bottomButtons.setAlpha(0f);
        bottomButtons.animate().alpha(1f);
        showStatistics(video);
        // OK is final: polling stops and the auto-close timeout is cancelled, so the ready screen
        // stays open.
        stopStatusUpdates();
        ThreadUtil.getMainHandler().removeCallbacks(closeRunnable);
    }

    private void showErrorState() {
        spinnerContainer.setVisibility(View.GONE);
        // ERROR stops polling but leaves any auto-close timeout running.
        stopStatusUpdates();
    }

    private void showProcessingState(Stream video) {
        progressBar.setVisibility(View.VISIBLE);
        showSavingProgress(video.processingProgress);
    }

    private void showUploadingState() {
        progressBar.setVisibility(View.VISIBLE);
    }

    private void handleLoadResult(JsonBody bodyResult) throws JSONException {
        try {
            DebugLog.debug(bodyResult.getText());
            final ArrayList<Stream> videos = new VideoListParser(bodyResult).parseVideos();
            // An empty list schedules nothing, so polling also stops here until the next onResume.
            if (!videos.isEmpty()) {
                Stream video = videos.get(0);
                ThreadUtil.runOnUiThread(() -> handleVideoInfo(video));
            }
        } catch (ApiCauseException e) {
            DebugLog.error(e);
        }
    }

    private void handleVideoInfo(Stream video) {
        // The next check is queued before the info is applied. If the info reaches OK or ERROR,
        // stopStatusUpdates then removes that just-queued message. A detached fragment does
        // neither.
        if (!isDetached()) {
            scheduleStatusCheck(3000L);
            applyVideoInfo(video);
        }
    }

    public boolean isFromCamera() {
        return getArguments().getBoolean("EXTRA_FROM_CAMERA");
    }

    @Override
    public final void onReceiveResult(int resultCode, final Bundle data) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        String cmd = data.getString("COMMAND_NAME");
        if (cmd == null) return;

        switch (resultCode) {
            case 0:
                switch (cmd) {
                    case "VIDEO_DELETE":
                        activity.finish();
                        break;
                    default:
                        break;
                }
                break;

            case 2:
                ErrorUtils.showErrorToast(activity, data);
                break;
            default:
                break;
        }
    }
}
