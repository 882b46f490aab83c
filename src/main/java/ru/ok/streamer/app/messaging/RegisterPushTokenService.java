/*
 * Background job that sends the stored push token to the API and sets the registered flag when the
 * server reports success. enqueueTokenRegistration queues onHandleWork, which relies on
 * resolveToken to decide whether there is anything to send.
 */
package ru.ok.streamer.app.messaging;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import ok.android.client.ApiClient;
import ru.ok.push.request.PushSubscribeRequest;
import ru.ok.response.SuccessUtils;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.account.AccountUtils;

public final class RegisterPushTokenService extends JobIntentService {

	public static void enqueueTokenRegistration(final Context context) {
		// JobIntentService requires every enqueue of this class to use the same job id.
		enqueueWork(context, RegisterPushTokenService.class, 456, new Intent(context, RegisterPushTokenService.class));
	}

	@Override
	protected void onHandleWork(Intent intent) {
		DebugLog.debug("");
		// Without an auth token nothing is sent and the flag stays unset, so a later
		// registerIfNeeded queues another attempt.
		if (AccountUtils.isAuthTokenEmpty(getApplicationContext())) {
			DebugLog.debug("Account is anonim");
			return;
		}
		try {
			final PushSubscribeRequest pr = resolveToken(this, true);
			if (pr == null) {
				return;
			}

			// A failed response or any exception leaves the flag unset, so the token is sent again
			// on the next attempt.
			final boolean registered = SuccessUtils.isSuccess(ApiClient.getInstance().send(pr));
			DebugLog.debugFormat("Push token registered: %s", registered);

			if (registered) {
				PushNotificationHelper.markRegistered(this);
			}

		} catch (Exception e) {
			DebugLog.error(e);
		}
	}

	public static PushSubscribeRequest resolveToken(final Context context, boolean skipRegisteredTokens) {
		// Returns null when skipping is requested and the flag is set, or when no token is stored.
		// Passing false builds a request even for a token that is already registered.
		if (skipRegisteredTokens && PushNotificationHelper.isRegistered(context)) {
			DebugLog.debug("Token already registered");
			return null;
		}
		final String token = readStoredToken(context);
        DebugLog.debugFormat("Token: %s", token);
		if (TextUtils.isEmpty(token)) {
			DebugLog.warn("Token empty");
			return null;
		}
		return new PushSubscribeRequest(token, "1.6.46", "gcm");
	}

	private static String readStoredToken(final Context context) {
		return PushNotificationHelper.loadPushToken(context);
	}
}
