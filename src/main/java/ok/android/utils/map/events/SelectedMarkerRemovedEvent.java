/*
 * A MapEvent that carries no data; its type alone is the signal.
 */
package ok.android.utils.map.events;

import ok.android.utils.map.MapController;

public class SelectedMarkerRemovedEvent implements MapController.MapEvent {
}
