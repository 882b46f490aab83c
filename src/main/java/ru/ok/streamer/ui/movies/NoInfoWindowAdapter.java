package ru.ok.streamer.ui.movies;

import android.content.Context;
import android.view.View;

import ru.ok.live.R;

/**
 * Inflates R.layout.no_info_window for a marker on every call and returns null from the other
 * method.
 */
public class NoInfoWindowAdapter implements com.google.android.gms.maps.c_2.b_2 {
    private Context context = null;

    public NoInfoWindowAdapter(Context context) {
        this.context = context;
    }

    @Override
    public View a(com.google.android.gms.maps.model.c_2 marker) {
        return View.inflate(context, R.layout.no_info_window, null);
    }

    @Override
    public View b(com.google.android.gms.maps.model.c_2 marker) {
        return null;
    }
}
