/*
 * A MapEvent that holds the PendingMovie passed at construction; its getter returns that same
 * instance to the handler.
 */
package ok.android.utils.map.events;

import ok.android.utils.map.MapController;
import ru.ok.streamer.ui.movies.list.PendingMovie;

public class MarkerSelectedEvent implements MapController.MapEvent {
    private final PendingMovie item;

    public MarkerSelectedEvent(PendingMovie item) {
        this.item = item;
    }

    public PendingMovie getItem() {
        return item;
    }
}
