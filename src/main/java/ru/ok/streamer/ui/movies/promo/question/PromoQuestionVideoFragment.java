/*
 * Uploads the video whose Uri arrives in the arguments as soon as the fragment is created, and
 * enables sending only once the upload service reports a video id. The service talks back through
 * an AppResultReceiver whose listener stores that id, or shows a retry snackbar on failure, and
 * hides the progress either way. When the base form is ready, the id goes to sendMessage together
 * with the form fields. The view shows a frame taken from the video, and tapping it opens the
 * video in an external player. On destroy the listener is detached and, if the removed flag was
 * set, the service is asked to remove the same Uri.
 */
package ru.ok.streamer.ui.movies.promo.question;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import ok.android.api.service.UploadVideoService;
import ok.android.utils.error.ErrorUtils;
import ru.ok.android.emoji.cache.KeyboardUtils;
import ru.ok.video.source.VideoSource;
import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.AppResultReceiver;

public class PromoQuestionVideoFragment extends PromoQuestionBaseFragment {
    private String videoId;

    /**
     * Code 0 stores VIDEO_ID and enables sending; code 2 shows an error with a retry action that
     * starts the whole upload again; any other code only hides the progress.
     */
    AppResultReceiver.ResultListener resultListener = new AppResultReceiver.ResultListener() {
        @Override
        public void onReceiveResult(int resultCode, Bundle data) {
            // Results that arrive while getActivity() is null are dropped entirely, and the progress is left
            // as it is.
            if (getActivity() != null) {
                switch (resultCode) {
                    case 0:
                        DebugLog.debug("load video Ok");
                        videoId = data.getString("VIDEO_ID");
                        sendButton.setEnabled(true);
                        break;
                    case 2:
                        DebugLog.debug("Failure load video");
                        ErrorUtils.showErrorSnackbarWithAction(getView(), data, R.string.retry, v -> retry(v));
                        break;
                }
                // Runs for every result code, including codes the switch does not match.
                hideProgress();
            }
        }

        private void retry(View v) {
            retryUpload();
        }
    };

    private void retryUpload() {
        startUpload();
    }

    private ImageView thumbnailView;
    private AppResultReceiver receiver;

    @Override
    protected void bindSendButton(View view) {
        super.bindSendButton(view);
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            ((TextView)view.findViewById(R.id.video_question_title)).setText(ru.ok.streamer.ui.movies.promo.PromoStreams.PromoTexts.getChooseTypeDescription(activity));
        }
    }

    /**
     * removed is passed to the upload service, and it also makes onDestroy() call startRemove for the same
     * Uri.
     */
    public static PromoQuestionVideoFragment newInstance(Uri videoUri, boolean removed) {
        PromoQuestionVideoFragment fragment = new PromoQuestionVideoFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelable("EXTRA_PATH", videoUri);
        bundle.putBoolean("EXTRA_REMOVED", removed);
        fragment.setArguments(bundle);
        return fragment;
    }

    private Uri getVideoUri() {
        return (Uri) getArguments().getParcelable("EXTRA_PATH");
    }

    private boolean isRemoved() {
        return getArguments().getBoolean("EXTRA_REMOVED");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A Handler made with no arguments binds to the Looper of the thread running onCreate, so
        // results are delivered there; the receiver must exist before startUpload, which hands it
        // to the service.
        receiver = new AppResultReceiver(new Handler());
        receiver.setListener(resultListener);
        startUpload();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaches the listener so results arriving after destruction no longer reach this
        // fragment.
        receiver.clearListener();
        if (isRemoved()) {
            UploadVideoService.startRemove(getActivity(), getVideoUri());
        }
    }

    private void startUpload() {
        FragmentActivity activity = getActivity();
        Uri videoUri = getVideoUri();
        // With no activity, nothing is started and no progress is shown.
        if (activity != null) {
            showProgress();
            // This intent reopens the current activity class for the signed-in user; with request
            // code 0 and FLAG_UPDATE_CURRENT, a later upload updates the extras of an existing
            // matching PendingIntent instead of making a new one.
            Intent restartPlayerIntent = new Intent(activity, activity.getClass());
            restartPlayerIntent.putExtra("user_id", AccountUtils.getUserId(getContext()));
            restartPlayerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            PendingIntent contentIntent = PendingIntent.getActivity(activity, 0, restartPlayerIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            UploadVideoService.startUpload(activity, videoUri, null, isRemoved(), receiver, contentIntent, VideoSource.president_question);
        }
    }

    private void loadThumbnail() {
        try {
            MediaMetadataRetriever retriever = null;
            Bitmap bitmap = null;
            Uri videoUri = getVideoUri();
            try {
                retriever = new MediaMetadataRetriever();
                retriever.setDataSource(getContext(), videoUri);
                // With no arguments, getFrameAtTime returns a frame of the retriever's own
                // choosing; any failure is only logged and leaves bitmap null.
                bitmap = retriever.getFrameAtTime();
            } catch (Throwable e) {
                DebugLog.error(e);
            } finally {
                if (retriever != null) {
                    // Called in finally so the retriever is released whether or not reading the
                    // frame failed.
                    retriever.release();
                }
            }
            // A null bitmap clears the image.
            this.thumbnailView.setImageBitmap(bitmap);
        } catch (Throwable t) {
            // release() declares a checked exception; pass it on unchecked
            throw rethrowUnchecked(t);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.thumbnailView = view.findViewById(R.id.user_image);
        // Tapping the thumbnail goes to onSendClick, which opens the video in a viewer.
        this.thumbnailView.setOnClickListener(v -> {
            PromoQuestionVideoFragment.this.onSendClick(v);
        });
        // Reads the frame synchronously on the thread running onViewCreated.
        loadThumbnail();
    }

    private void onSendClick(View v) {
        if (getActivity() != null) {
            Uri videoUri = getVideoUri();
            Intent restartPlayerIntent = new Intent(Intent.ACTION_VIEW, videoUri);
            // setDataAndType replaces the data set by the constructor and declares the type
            // video/mp4 whatever the file's actual format.
            restartPlayerIntent.setDataAndType(videoUri, "video/mp4");
            startActivity(restartPlayerIntent);
        }
    }

    @Override
    protected void onFormReady(Editable fio, Editable phone, Editable mail, Editable whyHim, Editable longVersion) {
        // videoId stays null until a success result has arrived.
        sendMessage(fio.toString(), phone.toString(), mail.toString(), whyHim.toString(), longVersion.toString(), null, this.videoId);
        KeyboardUtils.hideKeyboard(getActivity());
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_promo_question_video;
    }

    /**
     * The cast to T is erased at runtime, so the original throwable propagates unwrapped and the
     * caller need not declare it; the method never returns, and its return type only lets callers
     * write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
