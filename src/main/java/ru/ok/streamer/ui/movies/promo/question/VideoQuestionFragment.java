/*
 * Uploads a local video for a promo question as soon as the fragment is created, and lets the
 * answer carry the uploaded video's id. onCreate wires an AppResultReceiver to loadListener and
 * calls startUpload. The listener stores the id on code 0 or offers a retry on code 2, and hides
 * progress for any code. The path and flag set by newInstance live in the arguments; onDestroy
 * detaches the listener and, when the flag is set, asks the service to remove the video.
 */
package ru.ok.streamer.ui.movies.promo.question;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import androidx.fragment.app.FragmentActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import ok.android.api.service.UploadVideoService;
import ok.android.utils.error.ErrorHandler;
import ru.ok.android.emoji.utils.KeyboardUtils;
import ru.ok.live.R;
import ru.ok.log.Logger;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.ui.movies.promo.PromoUtils;

public class VideoQuestionFragment extends BaseQuestionFragment {

    private AppResultReceiver receiver;
    private ImageView imageView;
    private String videoId;
    /**
     * Upload results reach this listener through the receiver built in onCreate, posted via a
     * Handler bound to the thread onCreate runs on.
     */
    AppResultReceiver.ResultListener loadListener = new AppResultReceiver.ResultListener() {
        private void onRetryClick(View view) {
            retryLoad();
        }

        @Override
        public void onReceiveResult(int resultCode, Bundle resultData) {

            // When getActivity() gives null, the result is dropped entirely, including the hideProgress call
            // below.
            if (getActivity() == null) return;

            // 0 - the video is uploaded, 2 - the upload failed
            switch (resultCode) {

                case 0: {
                    Logger.log("load video Ok");
                    // onSubmit sends whatever this field holds, so it stays null until a code 0
                    // result arrives.
                    videoId = resultData.getString("VIDEO_ID");
                    sendButton.setEnabled(true);
                    break;
                }
                case 2: {
                    Logger.log("Failure load video");
                    // The retry action restarts the whole upload through retryLoad, which shows
                    // the progress indicator again.
                    ErrorHandler.showError(getView(), resultData, R.string.retry, view -> onRetryClick(view));
                    break;
                }
                default: {
                    break;
                }
            }
            hideProgress();
        }
    };
    private void retryLoad() {
        startUpload();
    }

    @Override
    protected void initViews(View view) {
        super.initViews(view);

        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((TextView) view.findViewById(R.id.video_question_title)).setText(PromoUtils.PromoStrings.videoDescription(activity));
        }

    }

    public static VideoQuestionFragment newInstance(String videoPath, boolean isEditOrdeleteMode) {
        final VideoQuestionFragment fragment = new VideoQuestionFragment();

        Bundle b = new Bundle();
        b.putString("EXTRA_PATH", videoPath);
        // The flag is stored under EXTRA_REMOVED and is read both when starting the upload and
        // when deciding on removal in onDestroy.
        b.putBoolean("EXTRA_REMOVED", isEditOrdeleteMode);
        fragment.setArguments(b);
        return fragment;
    }

    private String getVideoPath() {
        return getArguments().getString("EXTRA_PATH");
    }

    private boolean isRemoved() {
        return getArguments().getBoolean("EXTRA_REMOVED");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        receiver = new AppResultReceiver(new Handler());
        receiver.setListener(loadListener);
        // The upload begins at creation, before any view exists, so only one upload runs per
        // fragment instance unless the user retries.
        startUpload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching first keeps late upload results from reaching a destroyed fragment.
        receiver.clearListener();
        if (isRemoved()) {
            UploadVideoService.startRemove(getActivity(), Uri.parse(getVideoPath()));
        }
    }

    private void startUpload() {

        FragmentActivity activity = getActivity();
        String videoPath = getVideoPath();

        // With no activity or an empty path, nothing is uploaded and progress is never shown.
        if (activity == null || TextUtils.isEmpty(videoPath)) {
            return;
        }

        showProgress();

        // The pending intent reopens this same activity class; CLEAR_TOP with REORDER_TO_FRONT
        // brings an existing instance forward rather than stacking a new one.
        final Intent callbackIntent = new Intent(activity, activity.getClass());

        callbackIntent.putExtra("user_id", AccountUtils.getUserId(getContext()));
        callbackIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Request code 0 with FLAG_UPDATE_CURRENT means a later upload replaces the extras of an
        // earlier matching pending intent.
        PendingIntent callbackPendingIntent = PendingIntent.getActivity(activity, 0,
                callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        UploadVideoService.startUpload(activity, Uri.parse(videoPath), isRemoved(), receiver, callbackPendingIntent);
    }

    private void loadThumbnail() {
        // The thumbnail is decoded synchronously on the calling thread; a null bitmap simply
        // clears the image.
        Bitmap myBitmap = ThumbnailUtils.createVideoThumbnail(getVideoPath(), MediaStore.Video.Thumbnails.MINI_KIND);
        imageView.setImageBitmap(myBitmap);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageView = (ImageView)view.findViewById(R.id.user_image);
        imageView.setOnClickListener(v -> openVideo(v));
        loadThumbnail();
    }

    private void openVideo(View v) {
        FragmentActivity activity = getActivity();
        if (activity == null) return;

        String videoPath = getVideoPath();

        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(videoPath));
        // setDataAndType replaces the data set in the constructor and forces the video/mp4 type so
        // video players match the intent.
        intent.setDataAndType(Uri.parse(videoPath), "video/mp4");
        startActivity(intent);
    }

    @Override
    protected void onSubmit(Editable userName, Editable userEmail, Editable yourPartnerName, Editable yourPartnerEmail, Editable videoDescription) {
        sendAnswer(userName.toString(), userEmail.toString(), yourPartnerName.toString(),
                yourPartnerEmail.toString(),
                videoDescription.toString(), null, videoId);
        // The keyboard is hidden only after the answer has been handed to sendAnswer.
        KeyboardUtils.hideKeyboard(getActivity());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_promo_question_video;
    }
}
