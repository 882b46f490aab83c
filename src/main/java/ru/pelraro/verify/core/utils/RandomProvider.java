package ru.pelraro.verify.core.utils;

import dagger.internal.Factory;

/**
 * Dagger factory: each get() builds a new HelperUtils.
 */
public final class RandomProvider implements Factory<HelperUtils> {

    private static final RandomProvider INSTANCE = new RandomProvider();

    public static RandomProvider create() {
        return INSTANCE;
    }

    @Override
    public HelperUtils get() {
        return new HelperUtils();
    }
}
