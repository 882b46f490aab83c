/*
 * Turns incoming push messages into system notifications. onMessageReceived first passes each
 * message to the verification library. It then drops messages addressed to another user or lacking
 * a type, and dispatches the rest by type to the live, social or promo builders, or to
 * cancellation. Each builder makes sure the "default" channel exists, loads an optional 64dp large
 * icon through Glide with a five-second wait, and posts the notification. If posting throws, the
 * same post is retried once on the background dispatcher's handler. Live and promo notifications
 * are tagged by merge key, so later messages replace or cancel them.
 */
package ru.ok.streamer.app.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;
import android.text.TextUtils;

import com.bumptech.glide.request.FutureTarget;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.concurrent.TimeUnit;

import ok.android.counters.CounterManager;
import ru.pelraro.libverify.api.VerificationFactory;
import ru.ok.android.concurrent.BackgroundDispatcher;
import ru.ok.live.R;
import ru.ok.log.Logger;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.utils.glide.GlideRequests;

public final class AppGcmListenerService extends GcmListenerService {


    @Override
    public void onMessageReceived(String from, Bundle data) {
        super.onMessageReceived(from, data);

        Logger.debug("%s", data);

        // Every message reaches the verification library, including ones rejected by the checks
        // below.
        VerificationFactory.deliverGcmMessageIntent(this, from, data);

        String recipient = data.getString("c");
        String currentId = AccountUtils.getUserId(getApplicationContext());

        // A missing recipient is rejected too, and TextUtils.equals also treats a null current
        // user id as a mismatch.
        if (recipient == null || !TextUtils.equals(recipient, currentId)) {
            Logger.warn("Push for another user: %s - %s", recipient, currentId);
            return;
        }

        String type = data.getString("type");
        if (TextUtils.isEmpty(type)) {
            Logger.warn("Type is absent");
            return;
        }

        // Several comment and feedback types share one layout; unrecognized types are only logged.
        switch (type) {
            case "VideoNewLive":
                showLiveNotification(data);
                break;
            case "Comment":
            case "CommentReply":
            case "CommentLike":
            case "General-feedbackV2-MOVIE-LIKE":
            case "General-feedbackV2-VIDEO_ALBUM-SUBSCRIPTION":
                showSocialNotification(data);
                break;
            case "VideoPromo":
                showPromoNotification(data);
                break;
            case "Delete":
                // Delete targets id 239, which only showLiveNotification uses when a merge key is
                // present. A promo notification tagged with the same key uses 240 and is not
                // removed.
                String mergeKey = data.getString("mergeKey");
                if (mergeKey == null) {
                    return;
                }
                //cancel the notification posted with this merge key
                NotificationManagerCompat.from(this).cancel(mergeKey, 239);
                break;
            default:
                Logger.debug("Unknown push type: %s", type);
                break;
        }

    }

    /**
     * Builds a notification titled with the sender's name that opens MainActivity. It is skipped
     * while CounterManager has any listener. Every call posts with id 0 and no tag, so each new
     * social push replaces the previous one.
     */
    private void showSocialNotification(Bundle data) {
        if (hasActiveAccount()) {
            return;
        }
        createChannel();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");

        // Request code 0 with FLAG_UPDATE_CURRENT makes all social notifications share one
        // PendingIntent, which is updated each time.
        int id = 0;
        PendingIntent pi = PendingIntent.getActivity(this, id, MainActivity.createIntent(this), PendingIntent.FLAG_UPDATE_CURRENT);

        String imageUrl = data.getString("imageUrl");
        Bitmap bitmap = loadBitmap(imageUrl);

        String userName = data.getString("userName");
        String msg = data.getString("msg");
        // Strips the sender name when the message starts with it. For example, userName "Ann" and
        // msg "Ann liked your video" give "liked your video".
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(msg)) {
            int pos = userName.length();
            try {
                if (msg.substring(0, pos).equals(userName)) {
                    msg = msg.substring(pos).trim();
                }
            } catch (StringIndexOutOfBoundsException ex) {
                Logger.error(ex);
            }
        }

        builder.setSmallIcon(R.drawable.ic_notification_small_icon)
                .setLargeIcon(bitmap)
                .setContentTitle(userName)
                .setContentText(msg)
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.orange))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pi);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        try {
            notificationManager.notify(0, builder.build());
        } catch (RuntimeException e) {
            // Retries once from the background handler; a failure there is not caught in this
            // class.
            BackgroundDispatcher.getHandler().post(() -> postNotification(notificationManager, builder));
        }
    }

    private static void postNotification(NotificationManagerCompat notificationManager, NotificationCompat.Builder builder) {
        notificationManager.notify(0, builder.build());
    }

    /**
     * Builds a notification that opens the "uri" deep link through MainActivity. The PendingIntent
     * request code is the link's hash, so different links get distinct intents while a repeated
     * link reuses and updates one.
     */
    private void showPromoNotification(Bundle data) {
        String deepLink = data.getString("uri");
        String msg = data.getString("msg");
        String imageUrl = data.getString("imageUrl");
        String mergeKey = data.getString("mergeKey");

        Bitmap bitmap = loadBitmap(imageUrl);
        int id = deepLink.hashCode();

        createChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
        PendingIntent pi = PendingIntent.getActivity(this, id, MainActivity.createDeepLinkIntent(this, new Bundle(), Uri.parse(deepLink)), PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setSmallIcon(R.drawable.ic_notification_small_icon)
                .setLargeIcon(bitmap)
                .setContentTitle(msg)
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.orange))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pi);
        Notification notification = builder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        try {
            // Without a merge key, the tag is "VideoPromo" and the id is the link hash, so
            // different links show side by side. With a merge key, the id is fixed at 240, so
            // pushes sharing a key replace each other.
            if (mergeKey == null) {
                mergeKey = "VideoPromo";
            } else {
                id = 240;
            }
            notificationManager.notify(mergeKey, id, notification);
        } catch (RuntimeException e) {
            // The values are copied into final locals so the retry lambda can capture what was
            // chosen above.
            final String tag = mergeKey;
            final int notificationId = id;
            BackgroundDispatcher.getHandler().post(() -> {
                postPromoNotification(notificationManager, tag, notificationId, notification);
            });
        }
    }

    private static void postPromoNotification(NotificationManagerCompat notificationManager, String tag, int id, Notification notification) {
        notificationManager.notify(tag, id, notification);
    }

    /**
     * True when CounterManager has at least one registered listener.
     */
    private boolean hasActiveAccount() {
        return CounterManager.getInstance().getListenerCount() > 0;
    }

    /**
     * Shows a notification for a new live video that opens the "vdid" value through
     * MainActivity.createVideoIntent. It first checks the per-type settings and afterward asks
     * CounterManager to refresh.
     */
    private void showLiveNotification(Bundle data) {
        String videoId = data.getString("vcid");
        String deepLink = data.getString("vdid");
        String streamerTypes = data.getString("ltnk");

        // "vdid" is required because the content intent opens it; "vcid" is optional and only
        // feeds the id.
        if (TextUtils.isEmpty(deepLink)) {
            Logger.warn("videoId is empty");
            return;
        }
        if (!isStreamerEnabled(streamerTypes)) {
            Logger.info("Do not show notification by settings");
            return;
        }

        // The id, for example the hash of vcid when present, doubles as the PendingIntent request
        // code, so each video keeps its own intent.
        int id = videoId != null ? videoId.hashCode() : deepLink.hashCode();
        String msg = data.getString("msg");
        String title = data.getString("title");
        String imageUrl = data.getString("imageUrl");
        String mergeKey = data.getString("mergeKey");

        Bitmap bitmap = loadBitmap(imageUrl);

        createChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "default");
        PendingIntent pi = PendingIntent.getActivity(this, id, MainActivity.createVideoIntent(this, deepLink), PendingIntent.FLAG_UPDATE_CURRENT);

        builder.setSmallIcon(R.drawable.ic_notification_small_icon)
                .setLargeIcon(bitmap)
                .setContentTitle(msg)
                .setContentText(title)
                .setAutoCancel(true)
                .setColor(getResources().getColor(R.color.orange))
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(pi);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        Notification notification = builder.build();
        try {
            // Tagging follows the promo case, except that a merge key fixes the id at 239, the id
            // the Delete message cancels.
            if (mergeKey == null) {
                mergeKey = "VideoNewLive";
            } else {
                id = 239;
            }
            notificationManager.notify(mergeKey, id, notification);
        } catch (RuntimeException e) {
            final String tag = mergeKey;
            final int notificationId = id;
            BackgroundDispatcher.getHandler().post(() -> {
                postLiveNotification(notificationManager, tag, notificationId, notification);
            });
        }
        // The refresh runs whether posting succeeded or was deferred to the background handler.
        CounterManager.getInstance().requestRefresh();
    }

    private static void postLiveNotification(NotificationManagerCompat notificationManager, String tag, int id, Notification notification) {
        notificationManager.notify(tag, id, notification);
    }

    /**
     * On Android O and later, a notification channel must exist before posting; this one is
     * created once and reused on later calls. On older versions, NotificationCompat ignores the
     * channel id.
     */
    private void createChannel() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                manager.getNotificationChannel("default") == null) {
            manager.createNotificationChannel(new NotificationChannel("default", getString(R.string.notifications), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    private Bitmap loadBitmap(String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return null;
        }
        // Requests the image as a 64dp square converted to pixels, and blocks the calling thread
        // for up to five seconds.
        final int size = UiUtils.dpToPx(this, 64);
        Uri uri = Uri.parse(imageUrl);
        FutureTarget<Bitmap> future = GlideRequests.with(this).asBitmap().load(uri).submit(size, size);
        Bitmap bitmap;
        try {
            bitmap = future.get(5, TimeUnit.SECONDS);
        } catch (Exception ex) {
            bitmap = null;
            Logger.warn("Failed to load picture: %s", imageUrl);
        }
        return bitmap;
    }

    /**
     * Returns true as soon as any listed type is enabled. "ltnk" holds comma-separated types.
     * FRIEND, SUB and GROUP each map to a settings switch that defaults to on, and unknown types
     * count as disabled. For example, "FRIEND,GROUP" with friends off and groups on returns true
     * at the second entry.
     */
    private boolean isStreamerEnabled(String streamerTypes) {
        if (TextUtils.isEmpty(streamerTypes)) {
            Logger.warn("Streamer type is empty");
            return false;
        }

        for (String streamerType : streamerTypes.split(",")) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            boolean isEnabled;
            switch (streamerType) {
                case "FRIEND":
                    isEnabled = prefs.getBoolean(getString(R.string.pref_notifications_friends), true);
                    break;
                case "SUB":
                    isEnabled = prefs.getBoolean(getString(R.string.pref_notifications_subscriptions), true);
                    break;
                case "GROUP":
                    isEnabled = prefs.getBoolean(getString(R.string.pref_notifications_groups), true);
                    break;
                default:
                    Logger.warn("Unknown Streamer type: %s", streamerTypes);
                    isEnabled = false;
                    break;
            }
            if (isEnabled) {
                return true;
            }
        }

        return false;
    }
}
