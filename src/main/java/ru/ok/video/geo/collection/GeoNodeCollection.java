/*
 * A serializable holder of online and offline ServerFilterItem lists. forEachNode passes every
 * online item to the consumer first, then every offline item.
 */
package ru.ok.video.geo.collection;

import androidx.core.util.Consumer;

import java.io.Serializable;
import java.util.List;

public class GeoNodeCollection implements Serializable {
    public List<ServerFilterItem> onlineNodes;
    public List<ServerFilterItem> offlineNodes;

    public void forEachNode(Consumer<ServerFilterItem> action) {
        // Both lists must be set before this call; a null list makes its loop throw
        // NullPointerException.
        for (ServerFilterItem node : onlineNodes) {
            action.accept(node);
        }
        for (ServerFilterItem node : offlineNodes) {
            action.accept(node);
        }
    }
}
