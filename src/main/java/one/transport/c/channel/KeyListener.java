/*
 * Contract for an object attached to a selection key: handleKey processes a ready key and returns
 * a status, and onClose reports that the connection ended.
 */
package one.transport.c.channel;

import java.io.IOException;
import java.nio.channels.SelectionKey;

public interface KeyListener {
    boolean handleKey(SelectionKey key) throws IOException;

    void onClose();
}
