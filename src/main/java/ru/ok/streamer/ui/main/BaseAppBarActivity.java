/*
 * Base activity that finds the view with id app_bar in onPostCreate, after subclass content is
 * set, and hands it out through getAppBar, which returns null before then.
 */
package ru.ok.streamer.ui.main;

import android.os.Bundle;
import com.google.android.material.appbar.AppBarLayout;

import ru.ok.live.R;

public abstract class BaseAppBarActivity extends BaseActivity {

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
