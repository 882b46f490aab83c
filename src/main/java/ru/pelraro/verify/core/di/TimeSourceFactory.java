/*
 * Supplies AppModule's TimeSource through the same factory pattern as the sibling providers in
 * this package.
 */
package ru.pelraro.verify.core.di;

import dagger.internal.Factory;
import ru.pelraro.verify.core.utils.TimeSource;

public final class TimeSourceFactory implements Factory {

    private final AppModule module;

    public TimeSourceFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public Object get() {
        return createInstance();
    }

    public static TimeSourceFactory create(AppModule module) {
        return new TimeSourceFactory(module);
    }

    public static TimeSource provideTimeSource(AppModule module) {
        // Unlike the sibling providers there is no null check here, so a null from the module is
        // returned as it is.
        return module.getTimeSource();
    }

    public TimeSource createInstance() {
        return provideTimeSource(module);
    }

}
