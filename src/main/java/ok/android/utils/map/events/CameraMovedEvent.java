package ok.android.utils.map.events;

import ok.android.utils.map.MapController;
import ru.ok.video.geo.GeoRectangle;

/**
 * The visible region after a camera move, with the map view's size in pixels.
 */
public class CameraMovedEvent implements MapController.MapEvent {
    private final GeoRectangle region;
    private final int width;
    private final int height;

    public CameraMovedEvent(GeoRectangle region, int width, int height) {
        this.region = region;
        this.width = width;
        this.height = height;
    }

    public GeoRectangle getRegion() {
        return region;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
