/*
 * Runs commands scheduled by ApiService for retry. The command is rebuilt from the task extras and
 * given a fresh output bundle that is then discarded, so no ResultReceiver hears about retries.
 * The command's int is returned to GcmNetworkManager, where 0 means success, 1 means reschedule
 * and 2 means failure.
 */
package ok.android.api.service;

import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

import ru.ok.json2.DebugLog;
import ru.ok.streamer.api.command.Command;

public class ApiTaskService extends GcmTaskService {
  @Override
  public void onInitializeTasks() {
    super.onInitializeTasks();
  }

  @Override
  public int onRunTask(TaskParams taskParams) {
    DebugLog.debug("onRunTask");
    Bundle data = taskParams.getExtras();
    Command c = ServiceCommandFactory.createCommand(data);
    // A command that returns 1 again is rescheduled by GcmNetworkManager.
    if(c != null)
      return c.execute(getBaseContext(), data, new Bundle());
    DebugLog.error("processor not found");
    // Failure code, so an unknown command is not retried.
    return 2;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    return super.onStartCommand(intent, flags, startId);
  }
}
