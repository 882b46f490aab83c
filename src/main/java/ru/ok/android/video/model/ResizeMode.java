/*
 * Names the two resize modes, CROP and FIT, as plain constants.
 */
package ru.ok.android.video.model;

public enum ResizeMode {
    CROP,
    FIT
}
