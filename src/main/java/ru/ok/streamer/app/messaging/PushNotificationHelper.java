/*
 * Keeps the push token and its server-registration flag in preferences, and turns incoming push
 * data into system notifications. storePushToken clears the flag, registerIfNeeded queues
 * RegisterPushTokenService while the flag is unset, and that job calls markRegistered on success.
 * handleMessage hands every message to the verification library first. It then acts only when the
 * "c" field equals the current user id, choosing a live, promo or social notification by "type",
 * or cancelling one for "Delete". Every builder posts to the "default" channel, which
 * createChannel creates when missing.
 */
package ru.ok.streamer.app.messaging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.libverify.api.VerificationFactory;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.utils.PrefsHelper;
import ok.android.counters.CounterManager;

public final class PushNotificationHelper {

	public static void storePushToken(final Context context, final String token) {
		DebugLog.debug(token);
		// Saving the token together with a false flag makes any later registerIfNeeded call queue
		// a job that sends this token.
		PrefsHelper.getEditor(context)
				.putString("push-token", token)
				.putBoolean("push-registered", false)
				.apply();
	}

	public static String loadPushToken(final Context context) {
		return PrefsHelper.getStringPref(context, "push-token");
	}

	public static boolean isRegistered(final Context context) {
		return PrefsHelper.getBooleanPref(context, "push-registered");
	}

	public static void markRegistered(final Context context) {
		PrefsHelper.getEditor(context)
				.putBoolean("push-registered", true)
				.apply();
	}

	public static void resetRegistration(final Context context) {
		PrefsHelper.getEditor(context)
				.remove("push-registered")
				.apply();
		// Called from onNewToken right after storePushToken, so any job queued here reads the
		// freshly stored token.
		registerIfNeeded(context);
	}

	public static void registerIfNeeded(final Context context) {
		if (!isRegistered(context)) {
			DebugLog.debug("Start service");
			RegisterPushTokenService.enqueueTokenRegistration(context);
		} else {
			DebugLog.debug("Already registered");
		}
	}

	public void handleMessage(final Context context, final String sender, final Map<String, String> data) {
		DebugLog.debugFormat("%s", data);
		// Every message reaches the verification library, including ones for another user or of an
		// unknown type.
		VerificationFactory.deliverGcmMessageIntent(context, sender, data);
		final String userId = data.get("c");
		final String currentUserId = AccountUtils.getUserId(context.getApplicationContext());
		// A missing "c" field never matches, so such pushes fall through to the "another user"
		// log.
		if (userId != null && TextUtils.equals(userId, currentUserId)) {
			final String type = data.get("type");
			if (TextUtils.isEmpty(type)) {
				DebugLog.warn("Type is absent");
				return;
			}
			switch (type) {
				case "VideoNewLive":
					showLiveNotification(context, data);
					break;
				case "VideoPromo":
					showPromoNotification(context, data);
					break;
				case "Comment":
				case "CommentLike":
				case "CommentReply":
				case "General-feedbackV2-MOVIE-LIKE":
				case "General-feedbackV2-VIDEO_ALBUM-SUBSCRIPTION":
					showSocialNotification(context, data);
					break;
				case "Delete":
					final String delTag = data.get("mergeKey");
					if (delTag == null) {
						return;
					}
					// Cancels only a notification posted with this tag and id 239, which is how
					// showLiveNotification posts when given a mergeKey; promos with a mergeKey use
					// id 240 and are not reached here.
					NotificationManagerCompat.from(context).cancel(delTag, 239);
					break;
				default:
					DebugLog.debugFormat("Unknown push type: %s", type);
			}
		} else {
			DebugLog.warnFormat("Push for another user: %s - %s", userId, currentUserId);
		}
	}

	private void showSocialNotification(final Context context, final Map<String, String> data) {
		// Social notifications are dropped entirely while CounterManager reports any listener.
		if (hasActiveStream()) {
			return;
		}
		createChannel(context);

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
		final Intent notificationIntent = MainActivity.createFeedbacksIntent(context);
		final PendingIntent pendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// FLAG_IMMUTABLE exists only from API 23, so older devices get just
			// FLAG_UPDATE_CURRENT. Request code 0 makes all social notifications share one
			// PendingIntent, which is updated in place.
			pendingIntent = PendingIntent.getActivity(
					context,
					0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			pendingIntent = PendingIntent.getActivity(
					context,
					0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}

		final Bitmap bitmap = loadBitmap(context, data.get("imageUrl"));
		String userName = data.get("userName");
		String text = data.get("msg");
		// Strips a leading copy of the user name from the text: userName "Anna" and msg "Anna
		// liked your video" give "liked your video". A msg shorter than the name throws inside
		// substring; the exception is logged and the text is left unchanged.
		if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(text)) {
			final int len = userName.length();
			try {
				if (text.substring(0, len).equals(userName)) {
					text = text.substring(len).trim();
				}
			} catch (StringIndexOutOfBoundsException ex) {
				DebugLog.error(ex);
			}
		}
		builder.setSmallIcon(R.drawable.ic_notification_small_icon)
				.setLargeIcon(bitmap)
				.setContentTitle(userName)
				.setContentText(text)
				.setAutoCancel(true)
				.setColor(context.getResources().getColor(R.color.orange))
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setContentIntent(pendingIntent);
		final NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		try {
			// Id 0 with no tag means each social notification replaces the previous one. On a
			// RuntimeException the same builder is posted to the main thread and tried once more,
			// without a catch there.
			nm.notify(0, builder.build());
		} catch (RuntimeException ignored) {
			// retry on the main thread
			ThreadUtil.getMainHandler().post(() -> postNotification(nm, builder));
		}
	}

	private static void postNotification(final NotificationManagerCompat nm, final NotificationCompat.Builder builder) {
		nm.notify(0, builder.build());
	}

	private void showPromoNotification(final Context context, final Map<String, String> data) {
		final String uri = data.get("uri");
		final String message = data.get("msg");
		final String pictureUrl = data.get("imageUrl");
		final String collapseKey = data.get("mergeKey");

		final Bitmap bitmap = loadBitmap(context, pictureUrl);
		// The same uri gives the same request code, so promos for one link share a PendingIntent
		// and, without a mergeKey, also share one notification slot.
		final int requestCode = uri.hashCode();
		createChannel(context);

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
		final Intent notificationIntent = MainActivity.createIntent(context, new Bundle(), Uri.parse(uri));
		final PendingIntent pendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingIntent = PendingIntent.getActivity(
					context,
					requestCode, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			pendingIntent = PendingIntent.getActivity(
					context,
					requestCode, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}

		builder.setSmallIcon(R.drawable.ic_notification_small_icon)
				.setLargeIcon(bitmap)
				.setContentTitle(message)
				.setAutoCancel(true)
				.setColor(context.getResources().getColor(R.color.orange))
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setContentIntent(pendingIntent);
		final Notification notification = builder.build();
		final NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		final String tag;
		final int id;
		// With a mergeKey, the key becomes the tag and the id is fixed at 240, so promos with the
		// same key replace each other; otherwise the tag is "VideoPromo" and the id is the uri
		// hash.
		if (collapseKey == null) {
			tag = "VideoPromo";
			id = requestCode;
		} else {
			tag = collapseKey;
			id = 240;
		}
		try {
			nm.notify(tag, id, notification);
		} catch (RuntimeException ignored) {
			// retry on the main thread
			ThreadUtil.getMainHandler().post(() -> postPromoNotification(nm, tag, id, notification));
		}
	}

	private static void postPromoNotification(NotificationManagerCompat nm, String tag, int id, Notification notification) {
		nm.notify(tag, id, notification);
	}

	private boolean hasActiveStream() {
		return CounterManager.getInstance().listenerCount() > 0;
	}

	private void showLiveNotification(final Context context, final Map<String, String> data) {
		final String liveType = data.get("vcid");
		final String videoId = data.get("vdid");
		final String streamType = data.get("ltnk");
		// A missing video id, or a stream type disabled in settings, drops the notification before
		// any image is loaded.
		if (TextUtils.isEmpty(videoId)) {
			DebugLog.warn("videoId is empty");
			return;
		}

		if (!isStreamEnabled(context, streamType)) {
			DebugLog.debug("Do not show notification by settings");
			return;
		}

		// The "vcid" hash serves as the PendingIntent request code and, without mergeKey, as the
		// notification id. Without "vcid" the "vdid" hash is used.
		final int requestCode = liveType != null ? liveType.hashCode() : videoId.hashCode();

		final String message = data.get("msg");
		final String userName = data.get("title");
		final String pictureUrl = data.get("imageUrl");
		final String collapseKey = data.get("mergeKey");

		final Bitmap bitmap = loadBitmap(context, pictureUrl);

		createChannel(context);

		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default");
		final Intent notificationIntent = MainActivity.createVideoIntent(context, videoId);
		final PendingIntent pendingIntent;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		} else {
			pendingIntent = PendingIntent.getActivity(context, requestCode, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
		}

		builder.setSmallIcon(R.drawable.ic_notification_small_icon)
				.setLargeIcon(bitmap)
				.setContentTitle(message)
				.setContentText(userName)
				.setAutoCancel(true)
				.setColor(context.getResources().getColor(R.color.orange))
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
				.setContentIntent(pendingIntent);

		final NotificationManagerCompat nm = NotificationManagerCompat.from(context);
		final Notification notification = builder.build();
		final String tag;
		final int id;

		// Follows the promo scheme but uses id 239, the pair that a "Delete" push cancels with its
		// mergeKey.
		if (collapseKey == null) {
			tag = "VideoNewLive";
			id = requestCode;
		} else {
			tag = collapseKey;
			id = 239;
		}
		try {
			nm.notify(tag, id, notification);
		} catch (RuntimeException ignored) {
			// retry on the main thread
			ThreadUtil.getMainHandler().post(() -> postLiveNotification(nm, tag, id, notification));
		}
		// Runs after every live notification that got this far, including when notify fell back to
		// the main-thread retry.
		CounterManager.getInstance().requestRefresh();
	}

	private static void postLiveNotification(NotificationManagerCompat nm, String tag, int id, Notification notification) {
		nm.notify(tag, id, notification);
	}

	private void createChannel(final Context context) {
		final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O, and the lookup means the "default" channel is
		// created once and then reused.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel("default") == null) {
			final NotificationChannel channel = new NotificationChannel("default", context.getString(R.string.notifications), NotificationManager.IMPORTANCE_DEFAULT);
			nm.createNotificationChannel(channel);
		}
	}

	private Bitmap loadBitmap(final Context context, final String url) {
		if (!TextUtils.isEmpty(url)) {
			final int size = UiUtils.dpToPx(context, 64);
			// Requests a 64dp square bitmap and blocks the calling thread for up to five seconds.
			// Any failure or timeout is logged and returns null, which leaves the notification
			// without a large icon.
			final FutureTarget<Bitmap> promise = Glide.with(context).asBitmap().load(Uri.parse(url)).submit(size, size);
			try {
				final Bitmap loaded = promise.get(5, TimeUnit.SECONDS);
				// The copy outlives the clear() in finally, which releases the loaded bitmap back
				// to Glide.
				return loaded.copy(loaded.getConfig(), false);
			} catch (Exception e) {
				DebugLog.warnFormat("Failed to load picture: %s", url);
			} finally {
				Glide.with(context).clear(promise);
			}
		}
		return null;
	}

	private boolean isStreamEnabled(Context context, String streamerType) {
		if (TextUtils.isEmpty(streamerType)) {
			DebugLog.warn("Streamer type is empty");
			return false;
		}
		// The stream type is a comma-separated list, and the first listed type whose setting is on
		// (default on) enables the notification. For example, "FRIEND,SUB" with friends off and
		// subscriptions on returns true. Unknown entries are logged and skipped, and a list with
		// no enabled known type returns false.
		final String[] parts = streamerType.split(",");
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		for (String type : parts) {
			switch (type) {
				case "FRIEND":
					if (prefs.getBoolean(context.getString(R.string.pref_notifications_friends), true)) {
						return true;
					}
					break;
				case "GROUP":
					if (prefs.getBoolean(context.getString(R.string.pref_notifications_groups), true)) {
						return true;
					}
					break;
				case "SUB":
					if (prefs.getBoolean(context.getString(R.string.pref_notifications_subscriptions), true)) {
						return true;
					}
					break;
				default:
					DebugLog.warnFormat("Unknown Streamer type: %s", streamerType);
			}
		}
		return false;
	}
}
