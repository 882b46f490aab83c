/*
 * Adapts a GoogleMap to PaddingCallback by passing each setPadding call straight to the map's own
 * padding, given in pixels.
 */
package ok.android.utils.map;

import com.google.android.gms.maps.GoogleMap;

public class MapPaddingSetter implements PaddingCallback {

    private final GoogleMap map;

    public MapPaddingSetter(GoogleMap map) {
        this.map = map;
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        map.setPadding(left, top, right, bottom);
    }
}
