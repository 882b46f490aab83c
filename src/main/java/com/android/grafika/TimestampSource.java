/*
 * Supplies millisecond frame timestamps when manual timing is off.
 */
package com.android.grafika;

public interface TimestampSource {
    long getTimestamp();
}
