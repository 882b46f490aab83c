/*
 * Bridges alarm wake-ups and beacon sightings to the Tracker supplied through setTracker, which is
 * held only weakly. From API 26 both paths schedule an immediate JobScheduler job that the
 * JobHandler engine runs, with id 911 to subscribe and 614 to track a payload. Below 26 they start
 * this service with an action that onStartCommand reads. The work runs on
 * CommandExecutor.executor. After a successful subscription, subscribe re-arms the WorkReceiver
 * alarm, which closes the periodic loop.
 */
package com.my.tracker.work;

import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobServiceEngine;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.my.tracker.Tracker;
import com.my.tracker.TrackerLogger;
import com.my.tracker.TrackerParams;
import com.my.tracker.async.commands.CommandExecutor;

import java.lang.ref.WeakReference;

public final class WorkService extends Service {

	public static byte[] decodeBase64(String data) {
		return Base64.decode(data, Base64.DEFAULT);
	}

	/**
	 * Weak, so this class does not keep the Tracker alive. While the reference is cleared, every
	 * subscribe and track request ends early.
	 */
	static WeakReference<Tracker> trackerRef = new WeakReference<>(null);

	public static void setTracker(Tracker tracker) {
		trackerRef = new WeakReference<>(tracker);
	}

	public static void scheduleSubscribe(final Context context) {
		try {
			if (Build.VERSION.SDK_INT >= 26) {
				JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
				if (jobScheduler == null) return;
				// Onstartjob maps job id 911 to subscribing. An override deadline of 0 asks for it
				// to run right away, and scheduling the same id again replaces a pending job.
				JobInfo job = new JobInfo.Builder(911, new ComponentName(context, WorkService.class))
						.setOverrideDeadline(0)
						.build();
				jobScheduler.schedule(job);
			} else {
				context.startService(
						new Intent(context, WorkService.class)
								.setAction("com.my.tracker.work.WorkService.SUBSCRIBE")
				);
			}
		} catch (Throwable ignored) {}
	}

	public static void handleMessage(final byte[] payload, final Context context) {
		try {
			if (Build.VERSION.SDK_INT >= 26) {
				TrackerLogger.debug("WorkService: attempt to handle message by onStartJob");
				JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
				if (jobScheduler == null) return;
				Bundle extras = new Bundle();
				// Transient extras carry the raw bytes because a PersistableBundle cannot hold a
				// byte array. onStartJob reads them back under the same DATA key.
				extras.putByteArray("DATA", payload);
				JobInfo job = new JobInfo.Builder(614, new ComponentName(context, WorkService.class))
						.setOverrideDeadline(0)
						.setTransientExtras(extras)
						.build();
				jobScheduler.schedule(job);
			} else {
				TrackerLogger.debug("WorkService: attempt to handle message by onStartCommand");
				context.startService(
						new Intent(context, WorkService.class)
								.setAction("com.my.tracker.work.WorkService.TRACK")
								.putExtra("message", payload)
				);
			}
		} catch (Throwable th) {
			TrackerLogger.debug("WorkService: error occurred while transact: ", th);
		}
	}

	/**
	 * Accepts only 20-byte payloads and passes them Base64-encoded to trackBeaconEvent along with
	 * jobFinished. On a missing tracker, a null or wrong-length payload, or an exception, it runs
	 * jobFinished itself so the job is released. On the pre-26 path jobFinished is null.
	 */
	static void trackMessage(final byte[] payload, final Runnable jobFinished) {
		try {
			TrackerLogger.debug("WorkService: trackMessage");
			Tracker tracker = trackerRef.get();
			if (tracker == null) {
				TrackerLogger.debug("WorkService: tracker reference is null");
				if (jobFinished != null) jobFinished.run();
				return;
			}
			if (payload == null || payload.length != 20) {
				TrackerLogger.debug("WorkService: content is null or wrong lenght");
				if (jobFinished != null) jobFinished.run();
				return;
			}
			tracker.trackBeaconEvent(Base64.encodeToString(payload, Base64.DEFAULT), jobFinished);
		} catch (Exception e) {
			TrackerLogger.debug("MessageReceiver: error occurred while accessing message content", e);
			if (jobFinished != null) jobFinished.run();
		}
	}

	private JobServiceEngine jobEngine;

	@Override
	public void onCreate() {
		super.onCreate();
		// The engine exists only from API 26, where JobServiceEngine is available. onBind returns
		// its binder so JobScheduler can deliver jobs to this plain Service.
		if (Build.VERSION.SDK_INT >= 26) jobEngine = new JobHandler();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			TrackerLogger.debug("WorkService: onStartCommand with action " + intent.getAction());
			// The work is moved off the main thread because subscribing blocks on Tasks.await. A
			// failed subscribe stops the service for this start id.
			CommandExecutor.executor.execute(new Runnable() {
				@Override
				public void run() {
					String action = intent.getAction();
					if ("com.my.tracker.work.WorkService.SUBSCRIBE".equals(action)) {
						if (!subscribe()) stopSelf(startId);
					} else if ("com.my.tracker.work.WorkService.TRACK".equals(action)) {
						byte[] payload = intent.getByteArrayExtra("message");
						WorkService.trackMessage(payload, null);
					}
				}
			});
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(final Intent intent) {
		if (Build.VERSION.SDK_INT >= 26) {
			JobServiceEngine je = jobEngine;
			return je != null ? je.getBinder() : null;
		} else {
			return null;
		}
	}

	final class JobHandler extends JobServiceEngine {

		JobHandler() {
			super(WorkService.this);
		}

		@Override
		public boolean onStartJob(final JobParameters params) {
			// Dispatches by job id. Both known ids return true because their work finishes later
			// on the executor and then calls jobFinished without rescheduling. An unknown id
			// returns false, meaning nothing is pending.
			int code = params.getJobId();
			TrackerLogger.debug("WorkService: onStartJob with code " + code);
			switch (code) {
				case 911:
					CommandExecutor.executor.execute(new Runnable() {
						@Override
						public void run() {
							WorkService.this.subscribe();
							jobFinished(params, false);
						}
					});
					return true;
				case 614:
					CommandExecutor.executor.execute(new Runnable() {
						@Override
						public void run() {
							byte[] payload = params.getTransientExtras().getByteArray("DATA");
							WorkService.trackMessage(payload, new Runnable() {
								@Override
								public void run() {
									jobFinished(params, false);
								}
							});
						}
					});
					return true;
			}
			return false;
		}

		@Override
		public boolean onStopJob(final JobParameters params) {
			// Returning true asks JobScheduler to reschedule a job that was stopped before it
			// finished.
			return true;
		}
	}

	/**
	 * Subscribes only with a live tracker, non-null params and tracking enabled; when tracking is
	 * disabled it unsubscribes instead. The next alarm is scheduled only after
	 * MessageReceiver.subscribe returns true. Any false return therefore ends the periodic loop
	 * until something calls scheduleSubscribe again.
	 */
	boolean subscribe() {
		Tracker tracker = trackerRef.get();
		if (tracker == null) {
			TrackerLogger.debug("WorkService: tracker reference is NULL");
			return false;
		}
		TrackerParams params = tracker.getParams();
		if (params == null) {
			TrackerLogger.debug("WorkService: trackerParams is NULL");
			return false;
		}
		if (!params.isTrackingEnabled()) {
			TrackerLogger.debug("WorkService: tracking is disabled");
			MessageReceiver.unsubscribe(this);
			return false;
		}
		TrackerLogger.debug("WorkService: subscribe");
		if (!MessageReceiver.subscribe(this)) {
			TrackerLogger.debug("WorkService: tracking is unsupported");
			return false;
		}
		WorkReceiver.schedule(this);
		return true;
	}
}
