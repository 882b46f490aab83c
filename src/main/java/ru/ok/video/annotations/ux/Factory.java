package ru.ok.video.annotations.ux;

/**
 * Supplies values of T on demand.
 */
public interface Factory<T> {

    T create();
}
