/*
 * Gives subclasses the app bar found by id after creation; getAppBar returns null before
 * onPostCreate or when the layout has no such view.
 */
package ru.ok.streamer.ui.main;

import android.os.Bundle;

import com.google.android.material.appbar.AppBarLayout;

import ru.ok.live.R;

public abstract class AppBarActivity extends BaseActivity {
    private AppBarLayout appBar;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        appBar = findViewById(R.id.app_bar);
    }

    public AppBarLayout getAppBar() {
        return appBar;
    }
}
