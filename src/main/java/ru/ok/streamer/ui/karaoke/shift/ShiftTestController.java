/*
 * Lets the shift-test screen start a test and tear it down when it is destroyed.
 */
package ru.ok.streamer.ui.karaoke.shift;

public interface ShiftTestController {
    void startTest();
    void stopTest();
}
