package ru.pelraro.verify.core.clock;

/**
 * Clock is an interface for time benchmarks. It reports current time in milliseconds.
 */
public interface Clock {
    /**
     * Current time in ms. It is chosen by that implementation - saved somewhere its nowhere guaranteed.
     *
     * @return current time in ms
     */
    long now();
}
