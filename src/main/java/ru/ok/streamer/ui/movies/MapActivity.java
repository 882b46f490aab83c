/*
 * Shows a map screen with a list of videos. launch places the given Coordinates in the intent
 * under the key "Location". onCreate sets up the toolbar so that up-navigation finishes the
 * activity. On first creation only, it adds a TopMapFragment for those coordinates, adds a
 * MapMoviesListFragment if none exists yet, and makes that list the map's presenter.
 */
package ru.ok.streamer.ui.movies;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.ok.live.R;
import ru.ok.places.place.Coordinates;
import ru.ok.streamer.ui.main.AppBarActivity;
import ru.ok.streamer.ui.movies.list.MapMoviesListFragment;
import ru.ok.streamer.ui.FragmentUtils;

public class MapActivity extends AppBarActivity {

    public static void launch(Context context, Coordinates coordinates) {
        Intent intent = new Intent(context, MapActivity.class);
        Bundle b = new Bundle();
        // Read back under the same key in onCreate.
        b.putParcelable("Location", coordinates);
        intent.putExtras(b);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_maps);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Navigation-icon clicks finish the activity.
        toolbar.setNavigationOnClickListener(v -> onNavigationClick(v));

        // Zero elevation removes the app bar's shadow.
        ViewCompat.setElevation(findViewById(R.id.app_bar), 0F);
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        // On re-creation the fragment manager restores the fragments itself, and setPresenter is
        // not called again here.
        if (savedInstanceState == null) {
            Bundle b = getIntent().getExtras();
            // Stays null when the activity was started without extras, and the map fragment then
            // receives null.
            Coordinates coordinates = null;

            if (b != null) {
                coordinates = b.getParcelable("Location");
            }

            FragmentManager fm = getSupportFragmentManager();
            TopMapFragment mapFragment = TopMapFragment.newInstance(coordinates);
            fm.beginTransaction()
                    .add(R.id.content, mapFragment)
                    .commit();

            // An existing list fragment is looked for first, so it is not added twice.
            MapMoviesListFragment fragment = FragmentUtils.findFragment(this, MapMoviesListFragment.class);
            if (fragment == null) {
                FragmentTransaction ft = fm.beginTransaction();
                fragment = FragmentUtils.addFragmentTo(ft, MapMoviesListFragment.newInstance());
                ft.commit();
            }
            // commit() runs asynchronously, so this links the two fragment objects before their
            // transactions have executed.
            mapFragment.setPresenter(fragment);
        }
    }

    private void onNavigationClick(View view) {
        finish();
    }
}
