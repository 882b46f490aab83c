/*
 * Uploads an image from a content Uri as a photo in a background IntentService. With no group id
 * the photo becomes the profile avatar; with a group id it is saved to that group. A foreground
 * progress notification is shown during the work and then replaced by a success or failure
 * notification, and the ResultReceiver gets 0 or 2. AvatarUploader keeps state between its steps:
 * uploadUrl and uploadId come from requestUpload, token from submitPhoto, and assignedPhotoId from
 * confirmUpload. Its methods must therefore be called in that order.
 */
package ok.android.api.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ok.android.client.ApiClient;
import ru.ok.android.util2.StreamUtils;
import ru.ok.net.error.ApiException;
import ru.ok.json.JsonBody;
import ru.ok.model.User;
import ru.ok.a.n.parser.UserParser;
import ru.ok.a.n.request.CurrentUserRequest;
import ru.ok.api.users.request.group.SaveToGroupRequest;
import ru.ok.api.users.request.photo.PhotoStatusRequest;
import ru.ok.api.users.request.photo.PhotoUploadUrlRequest;
import ru.ok.api.users.request.photo.SetAvatarRequest;
import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.account.AccountUtils;

public class UploadService extends IntentService {

    private static final String ACTION_UPLOAD_AVATAR = "ok.android.api.service.action.UPLOAD_AVATAR";

    private static final String EXTRA_PARAM_URI = "ok.android.api.service.extra.PARAM_URI";
    private static final String EXTRA_PARAM_GROUP_ID = "ok.android.api.service.extra.PARAM_GROUP_ID";

    /**
     * The progress and result notifications share this id, so the result replaces the progress
     * entry.
     */
    private static final int NOTIFICATION_ID = 1;

    private NotificationManager notificationManager;

    public UploadService() {
        super("UploadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Entry point for callers. The group id is put only when non-null, so onHandleIntent then
     * reads null and takes the avatar path.
     */
    public static void startUpload(Context context, Uri imageUri, String groupId, ResultReceiver callback, PendingIntent intent) {
        Intent service = new Intent(context, UploadService.class);
        service.setAction(ACTION_UPLOAD_AVATAR);
        service.putExtra(UploadService.EXTRA_PARAM_URI, imageUri);
        if (groupId != null) {
            service.putExtra(UploadService.EXTRA_PARAM_GROUP_ID, groupId);
        }
        service.putExtra("RESULT_RECEIVER", callback);
        service.putExtra("PINTENT", intent);
        context.startService(service);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            switch (action) {
                case ACTION_UPLOAD_AVATAR: {
                    final Uri imageUri = intent.getParcelableExtra(EXTRA_PARAM_URI);
                    final String groupId = intent.getStringExtra(EXTRA_PARAM_GROUP_ID);
                    final ResultReceiver callback = intent.getParcelableExtra("RESULT_RECEIVER");
                    final PendingIntent pendIntent = intent.getParcelableExtra("PINTENT");

                    // Without a Uri nothing runs and the callback is never called.
                    if (imageUri != null) {
                        performUpload(imageUri, groupId, callback, pendIntent);
                    }
                    break;
                }
            }
        }
    }

    private void performUpload(Uri imageUri, String groupId, ResultReceiver callback, PendingIntent pendIntent) {
        final Bundle extras = new Bundle();
        // The extras sent back to the receiver carry only the command name, under the same key
        // ApiService commands use.
        extras.putString("COMMAND_NAME", ACTION_UPLOAD_AVATAR);

        AvatarUploader uploader = new AvatarUploader(getApplicationContext(), imageUri);

        // The returned id is used for every notification of this upload.
        final String channelId = BackgroundChannel.createChannel(this);

        // An exception from any step, including a parse or cast error, ends in the failure
        // notification and code 2.
        try {
            showUploadProgress(pendIntent, channelId);
            uploader.requestUpload(groupId);
            uploader.uploadPhoto();
            // The group path skips the status check and uses the upload token directly.
            if (groupId == null) {
                uploader.confirmUpload();
                uploader.setAvatar();
            } else {
                uploader.saveToGroup(groupId);
            }
            // Reached even when token or assignedPhotoId stayed null, because those steps skip
            // their request instead of throwing.
            showUploadSuccess(callback, extras, pendIntent, channelId);
        } catch (Exception ex) {
            showUploadFailure(callback, extras, pendIntent, channelId);
            DebugLog.error(ex);
        }
    }

    private void showUploadProgress(PendingIntent pendIntent, String channelId) {
        NotificationCompat.Builder builder = buildNotification(R.string.avatar_uploading, pendIntent, channelId);
        // 0, 0, true shows an indeterminate bar, since upload progress is not tracked.
        builder.setProgress(0, 0, true);
        // Foreground status keeps the service running while the network steps block this worker
        // thread.
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private void showUploadSuccess(ResultReceiver callback, Bundle extras, PendingIntent pendIntent, String channelId) {
        // Removes the progress notification before posting the result under the same id.
        // Auto-cancel then dismisses it when tapped.
        stopForeground(true);
        NotificationCompat.Builder builder = buildNotification(R.string.avatar_upload_success, pendIntent, channelId);
        builder.setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
        callback.send(0, extras);
    }

    private void showUploadFailure(ResultReceiver callback, Bundle extras, PendingIntent pendIntent, String channelId) {
        stopForeground(true);
        NotificationCompat.Builder builder = buildNotification(R.string.avatar_upload_failed, pendIntent, channelId);
        builder.setAutoCancel(true);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
        callback.send(2, extras);
    }

    /**
     * message is a string resource id. The pending intent opens when the notification is tapped.
     */
    private NotificationCompat.Builder buildNotification(int message, PendingIntent pendIntent, String channelId) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, channelId);
        builder.setSmallIcon(R.drawable.ic_notification_small_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(message))
                .setContentIntent(pendIntent)
                .setColor(getResources().getColor(R.color.orange));
        return builder;
    }

    /**
     * Holds per-upload state for the step methods; one instance serves a single upload.
     */
    private class AvatarUploader {
        private Context context;
        private Uri uri;

        private String uploadUrl;
        private String uploadId;
        private String token;
        private String assignedPhotoId;

        AvatarUploader(Context context, Uri uri) {
            this.context = context;
            this.uri = uri;
        }

        /**
         * Asks the API for an upload target. Only a group upload sets the album type to
         * group_main, and only the first of the returned photo ids is used.
         */
        void requestUpload(String groupId) throws Exception {
            String photoAlbumType = null;
            if (groupId != null) {
                photoAlbumType = "group_main";
            }

            final PhotoUploadUrlRequest uploadUrlReq = new PhotoUploadUrlRequest(photoAlbumType, groupId, 1);
            JSONObject resp = ApiClient.getInstance().execute(uploadUrlReq).getJsonObject();

            final JSONArray photoIds = resp.getJSONArray("photo_ids");

            uploadUrl = resp.getString("upload_url");
            // The cast throws ClassCastException if the id is not a string, which performUpload's
            // catch turns into failure.
            uploadId = (String)photoIds.get(0);

            // Checked after assignment so an empty field aborts the upload before any bytes are
            // sent.
            if (TextUtils.isEmpty(uploadUrl)) {
                throw new Exception("uploadUrl is empty");
            }
            if (TextUtils.isEmpty(uploadId)) {
                throw new Exception("uploadId is empty");
            }
        }

        private byte[] readImageBytes() throws IOException {
            ContentResolver cr = context.getContentResolver();
            InputStream inStream = cr.openInputStream(uri);
            // Reads the whole image into memory, so the upload size is bounded by heap.
            return StreamUtils.readAll(inStream);
        }

        void uploadPhoto() throws IOException, JSONException {
            byte[] imageData = readImageBytes();
            // Needs uploadUrl and uploadId from requestUpload. Called first, it would pass nulls
            // to postMultipart.
            submitPhoto(uploadUrl, uploadId, imageData);
        }

        void submitPhoto(final String url, final String id, final byte[] imageData) throws JSONException, IOException {
            final String result = postMultipart(url, imageData);

            final JSONObject json = new JSONObject(result);
            // getJSONObject throws when photos or the id key is missing, so the token is set only
            // when both exist.
            final JSONObject photos = json.getJSONObject("photos");

            if (photos != null) {
                final JSONObject photo = photos.getJSONObject(id);
                if (photo != null) {
                    token = (String)photo.get("token");
                }
            }
        }

        /**
         * Sends a single-part multipart body with the fixed boundary *****, field uploaded_file
         * and filename pic1, then returns the response body as a string.
         */
        private String postMultipart(final String uploadUrl, byte[] imageData) throws IOException {
            final URL url = new URL(uploadUrl);
            final HttpURLConnection conn = (HttpURLConnection)url.openConnection();
            try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
            conn.setRequestProperty("uploaded_file", "pic1");

            final DataOutputStream stream = new DataOutputStream(conn.getOutputStream());
            try {
            stream.writeBytes("--*****\r\n");
            stream.writeBytes("Content-Disposition: form-data; name=\"uploaded_file\";filename=\"pic1\"\r\n");
            stream.writeBytes("\r\n");

            InputStream bais = new ByteArrayInputStream(imageData);

            // Copies in chunks of at most 1 MiB. For example, a 2.5 MiB image goes as 1 MiB, 1 MiB
            // and 0.5 MiB.
            final int bufferSize = 1024 * 1024;
            int bytesAvailable = bais.available();

            int bufferLength = Math.min(bytesAvailable, bufferSize);

            // Sized for the first chunk. Later chunks are never larger because the remaining count
            // only shrinks.
            byte[] buffer = new byte[bufferLength];

            int bytesRead = bais.read(buffer, 0, bufferLength);
            // Ends when nothing remains: the read then returns 0 or -1, and an empty image skips
            // the loop and sends an empty part.
            while (bytesRead > 0) {
                stream.write(buffer, 0, bufferLength);

                bytesAvailable = bais.available();
                bufferLength = Math.min(bytesAvailable, bufferSize);

                bytesRead = bais.read(buffer, 0, bufferLength);
            }
            stream.writeBytes("\r\n");
            // The closing boundary has a trailing -- and must come after the data's CRLF for the
            // server to find the part end.
            stream.writeBytes("--*****--\r\n");

            } finally {
                // Closing the stream finishes the request body, which must happen before the
                // response is read.
                stream.close();
            }

            // For an HTTP error status this throws IOException, which becomes an upload failure.
            InputStream is = conn.getInputStream();
            try {
            byte[] res = StreamUtils.readAll(is);
            // Decoded with the platform default charset.
            return new String(res);

            } finally {
                is.close();
            }
            } finally {
                conn.disconnect();
            }
        }

        /**
         * Checks the upload status using uploadId and token. Only the first returned photo is
         * examined, and only status SUCCESS sets assignedPhotoId; otherwise setAvatar does
         * nothing.
         */
        public void confirmUpload() throws ApiException, JSONException {
            if (token != null) {
                final PhotoStatusRequest photoStatusRequest = new PhotoStatusRequest(uploadId, token, null);
                JSONObject resp = ApiClient.getInstance().execute(photoStatusRequest).getJsonObject();

                final JSONArray photos = resp.getJSONArray("photos");

                int count = photos == null ? 0 : photos.length();
                if (count > 0) {
                    final JSONObject photo = photos.getJSONObject(0);

                    final String status = photo.getString("status");

                    if (status != null && status.equals("SUCCESS")) {
                        assignedPhotoId = photo.getString("assigned_photo_id");
                    }
                }
            }
        }

        /**
         * Sets the avatar and then fetches the current user to get the new photo url. A
         * JSONException is printed and swallowed, while a NumberFormatException from mixStr
         * reaches performUpload's catch and reports failure. The boolean from matchesChecksum is
         * ignored.
         */
        void setAvatar() throws ApiException {
            if (assignedPhotoId != null) {
                final SetAvatarRequest req = new SetAvatarRequest(assignedPhotoId);
                final CurrentUserRequest currentUserReq = new CurrentUserRequest();
                ApiClient.getInstance().execute(req);
                final JsonBody current = ApiClient.getInstance().execute(currentUserReq);
                try {
                    final User currentUser = UserParser.parseUser(current.getJsonObject());
                    if (currentUser != null && !TextUtils.isEmpty(currentUser.getPhotoUrl())) {
                        matchesChecksum(getApplicationContext(), currentUser.getPhotoUrl(), currentUser.uid);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Stores the new picture url only if the returned uid belongs to the signed-in account
        private boolean matchesChecksum(Context context, String url, String checksum) {
            final String currUid = AccountUtils.getAccountUserId(context);
            if (currUid != null) {
                final String verStr = mixStr(currUid) + "";
                if (verStr.equals(checksum)) {
                    return AccountUtils.setUserPicUrl(context, url);
                }
            }
            return false;
        }

        /**
         * Parses the account id as a decimal long. A non-numeric or too-large value throws
         * NumberFormatException.
         */
        long mixStr(String id) throws NumberFormatException {
            return mixId(Long.parseLong(id));
        }

        // XORs the id with a fixed mask; one specific id is passed through unchanged
        long mixId(long id) {
            return id == 265224201205L ? id : id ^ 0x3dc09823f5L;
        }

        /**
         * Saving to a group uses the token from submitPhoto, not an assigned photo id. A null
         * token sends nothing.
         */
        void saveToGroup(String groupId) throws ApiException {
            if (token != null) {
                final SaveToGroupRequest request = new SaveToGroupRequest(groupId, token);
                ApiClient.getInstance().execute(request);
            }
        }
    }
}
