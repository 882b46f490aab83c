/*
 * Supplies the Rx schedulers for main-thread work and background I/O.
 */
package ru.ok.streamer.list;

import io.reactivex.Scheduler;

public interface SchedulerProvider {
    Scheduler mainScheduler();

    Scheduler ioScheduler();
}
