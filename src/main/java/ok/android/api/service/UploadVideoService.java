/*
 * Uploads a video from a Uri as a foreground job, and separately deletes a local video file. The
 * static start methods pack their arguments into an Intent, and IntentService hands each Intent to
 * onHandleIntent on a worker thread, one at a time. An upload first resolves a readable file and
 * asks the API for a video id and upload URL. It then streams the file while updating a progress
 * notification, and finally sends the file name in an update request. The outcome is shown as a
 * final notification and, when a ResultReceiver is given, sent to it with code 0 for success or 2
 * for failure.
 */
package ok.android.api.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;

import org.json.JSONObject;

import ok.android.client.ApiClient;
import ru.ok.android.util2.StreamUtils;
import ru.ok.json.JsonBody;
import ru.ok.video.source.VideoSource;
import ru.ok.a.p.video.VideoUpdateRequest;
import ru.ok.video.upload.GetUploadUrlRequest;
import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.utils.UriUtils;
import ru.ok.video.upload.VideoUploader;

public class UploadVideoService extends IntentService {
    /**
     * One id is shared by the foreground progress notification and the final result notification,
     * so the result replaces the progress entry.
     */
    private static final int NOTIFICATION_ID = 11;

    private NotificationManager notificationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private static final String ACTION_UPLOAD_VIDEO = "ok.android.api.service.action.UPLOAD_VIDEO";
    private static final String ACTION_REMOVE_VIDEO = "ok.android.api.service.action.REMOVE_VIDEO";

    private static final String EXTRA_PARAM_URI = "ok.android.api.service.extra.PARAM_URI";
    private static final String EXTRA_PARAM_GID = "ok.android.api.service.extra.PARAM_GID";
    private static final String EXTRA_PARAM_REMOVED = "ok.android.api.service.extra.PARAM_REMOVED";

    private static final String EXRTA_RESULT_RECEIVER = "RESULT_RECEIVER";
    private static final String EXRTA_PENDING_INTENT = "PINTENT";
    private static final String EXRTA_PLACE = "PLACE";

    public UploadVideoService() {
        super("UploadVideoService");
    }

    /**
     * Starts this service to upload the video with the given parameters. If
     * the service is already performing a task this action will be queued.
     *
     * @see IntentService
     */
    public static void startUpload(Context context, Uri uri, String gid, boolean removed, ResultReceiver result, PendingIntent pi, VideoSource place) {
        Intent intent = new Intent(context, UploadVideoService.class);
        intent.setAction(ACTION_UPLOAD_VIDEO);
        intent.putExtra(EXTRA_PARAM_URI, uri);
        intent.putExtra(EXTRA_PARAM_GID, gid);
        intent.putExtra(EXTRA_PARAM_REMOVED, removed);
        intent.putExtra(EXRTA_RESULT_RECEIVER, result);
        intent.putExtra(EXRTA_PENDING_INTENT, pi);
        intent.putExtra(EXRTA_PLACE, place.toString());
        context.startService(intent);
    }

    public static void startRemove(Context context, Uri uri) {
        Intent intent = new Intent(context, UploadVideoService.class);
        intent.setAction(ACTION_REMOVE_VIDEO);
        intent.putExtra(EXTRA_PARAM_URI, uri);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Intents with any other action are ignored, and a null Uri makes either branch do
            // nothing.
            switch (action) {
                case ACTION_UPLOAD_VIDEO: {
                    Uri uri = intent.getParcelableExtra(EXTRA_PARAM_URI);
                    String gid = intent.getStringExtra(EXTRA_PARAM_GID);
                    ResultReceiver result = intent.getParcelableExtra(EXRTA_RESULT_RECEIVER);
                    PendingIntent pi = intent.getParcelableExtra(EXRTA_PENDING_INTENT);
                    String place = intent.getStringExtra(EXRTA_PLACE);
                    if (uri != null) {
                        uploadVideo(uri, gid, result, pi, place);
                    }
                    break;
                }
                case ACTION_REMOVE_VIDEO: {
                    Uri uri = intent.getParcelableExtra(EXTRA_PARAM_URI);
                    if (uri != null) {
                        deleteVideoFile(uri);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Only a Uri with a file path can be deleted here. A file that does not exist or can't be
     * removed just makes delete return false, and nothing is logged.
     */
    private void deleteVideoFile(Uri videoUri) {
        try {
            final File file = new File(videoUri.getPath());
            if (file.delete()) {
                DebugLog.debug("delete video file");
            }
        } catch (Exception ex) {
            DebugLog.error(ex);
        }
    }

    private void uploadVideo(Uri videoUri, String gid, ResultReceiver result, PendingIntent pi, String place) {
        final Bundle data = new Bundle();
        // The same bundle gets VIDEO_ID once the id is known and is sent back on every outcome, so
        // a failure before the id request carries no VIDEO_ID.
        data.putString("COMMAND_NAME", ACTION_UPLOAD_VIDEO);


        // The channel is created before the first notification so that startForeground has a valid
        // channel on Android O and later.
        final String channel = BackgroundChannel.createChannel(this);

        File videoFile = null;
        File tmpFile = null;

        try {

            // Going foreground first, with an indeterminate bar, means that a failure in any later
            // step still ends in notifyFailure, which removes it.
            showUploadNotification(pi, channel);

            String name;
            final String videoPath = videoUri.getPath();
            if (videoPath != null) {
                videoFile = new File(videoPath);
                name = videoFile.getName();
            } else {
                name = null;
            }

            // When the Uri's path names no existing file, a helper tries to turn the Uri into a
            // filesystem path. If the helper returns null, the earlier file and name stay.
            if (videoFile != null && videoFile.exists() == false) {
                final String vp = UriUtils.getPath(getApplicationContext(), videoUri);
                if (vp != null) {
                    videoFile = new File(vp);
                    name = videoFile.getName();
                }
            }

            // copy content that can't be read directly into a temporary file
            if (videoFile == null || videoFile.exists() == false || videoFile.canRead() == false) {
                final InputStream fis = getContentResolver().openInputStream(videoUri);
                // The copy lands in the cache directory with "video.mp4" as its prefix and the
                // default ".tmp" suffix, and it is removed in the finally block.
                tmpFile = File.createTempFile("video.mp4", null, this.getCacheDir());
                StreamUtils.copy(new FileOutputStream(tmpFile), fis);
                videoFile = tmpFile;
            }

            // The server is told the size in bytes up front, always with the fixed name
            // "video.mp4". The real name is only sent later, in the update request.
            final GetUploadUrlRequest uploadUrl = new GetUploadUrlRequest("video.mp4", videoFile.length());
            uploadUrl.setGid(gid);

            final JsonBody response = ApiClient.getInstance().execute(uploadUrl);

            final JSONObject responseJson = response.getJsonObject();

            final String id = responseJson.optString("video_id");
            final String url = responseJson.optString("upload_url");

            data.putString("VIDEO_ID", id);

            if (uploadFile(videoFile, url, pi, channel, place)) {
                // name is the local file name, or null when the Uri had no path. A copied
                // temporary file does not change it.
                final VideoUpdateRequest request = new VideoUpdateRequest(id, name, null, null, null);
                final JsonBody reqResponse = ApiClient.getInstance().execute(request);

                // Success needs both HTTP 200 and an empty body; any returned text counts as
                // failure.
                if (reqResponse.code != HttpURLConnection.HTTP_OK || !TextUtils.isEmpty(reqResponse.getText())) {
                    notifyFailure(result, data, pi, channel);
                } else {
                    notifySuccess(result, data, pi, channel);
                }
            } else {
                notifyFailure(result, data, pi, channel);
            }
        } catch (Exception ex) {
            notifyFailure(result, data, pi, channel);
            DebugLog.error(ex);
        } finally {
            // Only the temporary copy is deleted, on every outcome; a file found through the Uri
            // is left in place.
            if (tmpFile != null) {
                tmpFile.delete();
            }
        }
    }

    /**
     * Returns false instead of throwing on any Throwable. Both outcomes are logged: "ok" marks
     * success and the exception message marks failure.
     */
    public boolean uploadFile(File file, String url, PendingIntent pi, String channel, String place) {
        try {
            OneLog.logUploadStart(place);
            VideoUploader.upload(Uri.parse(url), new RandomAccessFile(file, "r"), "video.mp4", 4,
                    (p) -> updateProgress(pi, channel, p));

            OneLog.logUploadEnd("ok");

            return true;
        } catch (Throwable ex) {
            OneLog.logUploadEnd(ex.getMessage());
            return false;
        }
    }

    private void updateProgress(PendingIntent pi, String channel, float progress) {
        updateUploadNotification(pi, channel, progress);
    }


    private void showUploadNotification(PendingIntent pi, String channel) {
        final NotificationCompat.Builder notificationBuilder = buildNotification(R.string.video_uploading, pi, channel);

        notificationBuilder.setProgress(0, 0, true);

        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void updateUploadNotification(PendingIntent pi, String channel, float progress) {
        final NotificationCompat.Builder notificationBuilder = buildNotification(R.string.video_uploading, pi, channel);

        // Progress is treated as a fraction, so 0.37 becomes 37 on a 0 to 100 bar, truncated
        // toward zero.
        notificationBuilder.setProgress(100, (int)(progress * 100f), false);

        // Calling startForeground again with the same id refreshes the shown notification in
        // place.
        startForeground(NOTIFICATION_ID, notificationBuilder.build());
    }
    private void notifySuccess(ResultReceiver result, Bundle data, PendingIntent pi, String channel) {
        // Passing true removes the progress notification, so the result is posted as an ordinary
        // notification that clears itself when tapped.
        stopForeground(true);

        final NotificationCompat.Builder notificationBuilder = buildNotification(R.string.video_upload_success, pi, channel);
        notificationBuilder.setAutoCancel(true);
        this.notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        if (result != null) {
            result.send(0, data);
        }
    }

    private void notifyFailure(ResultReceiver result, Bundle data, PendingIntent pi, String channel) {
        stopForeground(true);

        final NotificationCompat.Builder notificationBuilder = buildNotification(R.string.video_upload_failed, pi, channel);
        notificationBuilder.setAutoCancel(true);
        this.notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());

        if (result != null) {
            // 2 marks failure to the receiver, against 0 for success, and the same bundle is sent
            // in both cases.
            result.send(2, data);
        }
    }

    private NotificationCompat.Builder buildNotification(int message, PendingIntent pi, String channel) {
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, channel);


        notificationBuilder.setSmallIcon(R.drawable.ic_notification_small_icon);

        notificationBuilder.setContentTitle(getString(R.string.app_name));
        notificationBuilder.setContentText(getString(message));

        // The caller's PendingIntent is opened on tap for progress and result notifications alike.
        notificationBuilder.setContentIntent(pi);

        notificationBuilder.setColor(getResources().getColor(R.color.orange));

        return notificationBuilder;
    }
}
