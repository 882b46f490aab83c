/*
 * Runs Command objects that ServiceCommandFactory builds from intent extras and reports each
 * result code through the ResultReceiver stored under RESULT_RECEIVER. When the "arg_fg" extra is
 * true, it enters the foreground before running the command. A command returning 1 is handed to
 * GcmNetworkManager as a one-off task for ApiTaskService, using the same extras, but only when
 * Play services are available and the extras set SCHEDULE. Otherwise code 1 reaches the receiver
 * as 2. When the task is scheduled, no result is sent now.
 */
package ok.android.api.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;

import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.api.command.Command;

public class ApiService extends IntentService {

	/**
	 * Fixed id used by startForeground, so repeated calls reuse one notification slot.
	 */
	private static final int FOREGROUND_NOTIFICATION_ID = 2394242;

	public ApiService() {
		super("Api service");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {

			// Entering the foreground before execute keeps the service in the foreground for the
			// whole command.
			if(intent.getBooleanExtra("arg_fg", false))
				showForegroundNotification();

			Bundle data = intent.getExtras();
			Command c = ServiceCommandFactory.createCommand(data);
			ResultReceiver resultReceiver = data.getParcelable("RESULT_RECEIVER");

			if(c != null) {
				Bundle outBundle = new Bundle();
				// outBundle is filled by the command and is the same bundle later sent to the
				// receiver.
				int resultCode = c.execute(getBaseContext(), data, outBundle);
				// 1: the command asks to be retried later, reported as failure (2) if it can't be scheduled
				if(resultCode == 1) {
					// When the task is scheduled, the receiver gets nothing here; the retry runs
					// later in ApiTaskService.
					if(shouldSchedule(data)) {
						scheduleTask(data);
					} else {
						if(resultReceiver != null) {
							resultReceiver.send(2, outBundle);
						}
					}
				} else {
					if(resultReceiver != null) {
						resultReceiver.send(resultCode, outBundle);
					}
				}
			} else {
				DebugLog.error("processor not found");
			}
		}
	}

	private boolean shouldSchedule(Bundle data) {
		// SCHEDULE defaults to false when absent, so a command only gets retried if its caller
		// opted in.
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS && data.getBoolean("SCHEDULE");
	}

	private void scheduleTask(Bundle commandData) {
		if(GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
			// Runs within 0 to 2 seconds once a network is connected. The tag comes from
			// COMMAND_NAME, and setUpdateCurrent replaces a pending task with the same tag instead
			// of adding a second one.
			final OneoffTask task = new OneoffTask.Builder()
							.setService(ApiTaskService.class)
							.setExecutionWindow(0, 2)
							.setExtras(commandData)
							.setTag(commandData.getString("COMMAND_NAME"))
							.setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
							.setUpdateCurrent(true)
							.build();
			GcmNetworkManager.getInstance(this).schedule(task);
		}
	}

	private void showForegroundNotification() {
		final NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from API 26. Creating a channel with an existing id again does not
		// produce a duplicate.
		if(notificationManager != null && Build.VERSION.SDK_INT >= 26) {
			NotificationChannel channel = new NotificationChannel(BackgroundChannel.getChannelId(), BackgroundChannel.getChannelName(this), NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
		}
		// Below API 26 the channel id passed to the builder is ignored by the platform.
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, BackgroundChannel.getChannelId());
		builder.setSmallIcon(R.drawable.ic_notification_small_icon)
			.setContentTitle(getString(R.string.app_name))
			.setContentText(getString(R.string.bg_tasks))
			.setColor(getResources().getColor(R.color.orange));

		final Notification notification = builder.build();

		startForeground(FOREGROUND_NOTIFICATION_ID, notification);
	}
}
