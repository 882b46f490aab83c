package ru.ok.streamer.app.messaging;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import ru.ok.json2.DebugLog;
import ru.ok.streamer.paging.Function;

public class PushTokenFetcher {

	public void fetchToken(final Context context, final Function<String, Boolean> callback) {
		FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(t -> handleTokenResult(callback, t));
	}

	/**
	 * When t.isSuccessful() is false, the callback gets "" rather than null, so callers must treat "" as no
	 * token. The exception message is logged only if present.
	 */
	private static void handleTokenResult(Function<String, Boolean> callback, Task<InstanceIdResult> t) {
		if (!t.isSuccessful()) {
			if (t.getException() != null && t.getException().getMessage() != null) {
				DebugLog.error(t.getException().getMessage());
			}
			callback.call("");
			return;
		}
		callback.call(t.getResult().getToken());
	}
}
