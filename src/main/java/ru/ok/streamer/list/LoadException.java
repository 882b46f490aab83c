/*
 * Checked exception carrying an optional LoadError; the no-argument constructor leaves error null.
 */
package ru.ok.streamer.list;

import ok.android.api.loader.LoadError;

public class LoadException extends Exception {
    public final LoadError error;

    public LoadException() {
        this(null);
    }

    public LoadException(LoadError error) {
        this.error = error;
    }
}
