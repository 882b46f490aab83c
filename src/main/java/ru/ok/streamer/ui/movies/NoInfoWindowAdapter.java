/*
 * Makes every marker's info window the no_info_window layout, inflated anew on each call. Because
 * getInfoWindow always returns a view, the Maps API never consults getInfoContents.
 */
package ru.ok.streamer.ui.movies;

import android.content.Context;
import android.view.View;

import ru.ok.live.R;

public class NoInfoWindowAdapter implements com.google.android.gms.maps.GoogleMap.InfoWindowAdapter {
    private Context context = null;

    public NoInfoWindowAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View getInfoWindow(com.google.android.gms.maps.model.Marker marker) {
        return View.inflate(context, R.layout.no_info_window, null);
    }

    @Override
    public View getInfoContents(com.google.android.gms.maps.model.Marker marker) {
        return null;
    }
}
