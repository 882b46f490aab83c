package ru.ok.streamer.list;

/**
 * Separates the main-thread scheduler from the io scheduler behind one interface.
 */
public interface SchedulerProvider {
    c.c.a_2 mainScheduler();

    c.c.a_2 ioScheduler();
}
