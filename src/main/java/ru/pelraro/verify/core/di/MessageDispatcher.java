/*
 * Contract for a dispatcher with a start/stop lifecycle, plugin host registration, handling or
 * posting Android Messages, and access to its executor and task scheduler.
 */
package ru.pelraro.verify.core.di;

import android.os.Message;

import java.util.concurrent.ExecutorService;

import ru.pelraro.verify.core.utils.concurrency.TaskScheduler;

public interface MessageDispatcher {

    void start();

    void stop();

    void registerHost(PluginHost host);

    void handleMessage(Message message);

    void postMessage(Message message);

    ExecutorService getExecutor();

    TaskScheduler getTaskScheduler();
}
