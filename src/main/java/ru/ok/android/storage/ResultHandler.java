package ru.ok.android.storage;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * Runs tasks on a Handler's thread; the trace drainers run here.
 */
class ResultHandler implements Executor {
  private final Handler handler;

  ResultHandler(Handler handler) {
    this.handler = handler;
  }

  @Override
  public void execute(Runnable task) {
    handler.post(task);
  }
}
