/*
 * Chooses whether request preparation appends only the application key or also the session key.
 */
package ru.ok.api;

public enum AuthScope {
    APPLICATION,
    SESSION,
}
