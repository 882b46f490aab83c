package ru.ok.android.onelog;

/**
 * Where events are handed to; {@link OneLog#logger} keeps them in the log files and uploads them.
 */
public interface OneLogger {
    void log(OneLogItem item);
}
