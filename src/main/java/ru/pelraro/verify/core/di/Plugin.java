/*
 * A unit with an initialize hook; hosts hand plugins out as Lazy entries.
 */
package ru.pelraro.verify.core.di;

public interface Plugin {

    void initialize();
}
