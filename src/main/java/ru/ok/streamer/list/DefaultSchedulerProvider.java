package ru.ok.streamer.list;

/**
 * Returns fixed schedulers from the static accessors below on every call.
 */
public class DefaultSchedulerProvider implements SchedulerProvider {
    @Override
    public c.c.a_2 mainScheduler() {
        return c.c.a.b.a_2.a();
    }

    @Override
    public c.c.a_2 ioScheduler() {
        return c.c.g.a_2.a();
    }
}
