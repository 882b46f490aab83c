/*
 * Callback interface through which orientation messages are delivered to onOrientation.
 */
package ru.ok.streamer.chat;

import ru.ok.streamer.chat.message.OrientationMessage;

public interface OrientationListener {
    void onOrientation(OrientationMessage message);
}
