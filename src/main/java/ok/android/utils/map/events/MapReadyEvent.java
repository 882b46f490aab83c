/*
 * A MapEvent that carries one PaddingCallback, stored at construction and returned unchanged by
 * its getter, so the event's handler can use it.
 */
package ok.android.utils.map.events;

import ok.android.utils.map.MapController;
import ok.android.utils.map.PaddingCallback;

/**
 * The map is ready; the callback sets its padding.
 */
public class MapReadyEvent implements MapController.MapEvent {
    private final PaddingCallback paddingCallback;

    public MapReadyEvent(PaddingCallback paddingCallback) {
        this.paddingCallback = paddingCallback;
    }

    public PaddingCallback getPaddingCallback() {
        return paddingCallback;
    }
}
