package ru.pelraro.verify.core.clock;

/**
 * WallClock implements clock, using UTC system values.
 */
public class WallClock implements Clock {

    /**
     * static instance of this class.
     */
    private static WallClock instance;

    /**
     * Private, so instances come only from getInstance.
     */
    private WallClock() {
    }

    /**
     * Returns instance of this clock when called.
     * Instance is created when called first time.
     *
     * @return instance of this clock when called.
     */
    public static WallClock getInstance() {
        // Created on first call. Later calls return the same object.
        if (instance == null) {
            instance = new WallClock();
        }
        return instance;
    }

    @Override
    public long now() {
        // Wall time, which can jump when the system clock is changed.
        return System.currentTimeMillis();
    }

}
