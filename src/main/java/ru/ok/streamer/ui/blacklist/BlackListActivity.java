/*
 * Hosts the black list screen. start opens it from any context. onCreate installs the toolbar as
 * the action bar with an up arrow that finishes the activity, then puts a BlackListFragment into
 * the content container.
 */
package ru.ok.streamer.ui.blacklist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import ru.ok.live.R;
import ru.ok.streamer.ui.main.AppBarActivity;

public final class BlackListActivity extends AppBarActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, BlackListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_content_simple);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClicked);

        ActionBar supportActionBar = getSupportActionBar();
        // These calls must follow setSupportActionBar, or getSupportActionBar returns null here.
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);

        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, BlackListFragment.newInstance())
                .commit();
    }

    private void onBackClicked(View view) {
        finish();
    }
}
