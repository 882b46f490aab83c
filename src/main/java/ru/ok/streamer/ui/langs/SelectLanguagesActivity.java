/*
 * Hosts LanguagesFragment in a simple content container under a toolbar whose up arrow finishes
 * the activity. Finishing stops the fragment, which is the moment it sends the checked languages.
 */
package ru.ok.streamer.ui.langs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import ru.ok.live.R;
import ru.ok.streamer.ui.main.AppBarActivity;

public class SelectLanguagesActivity extends AppBarActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, SelectLanguagesActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_simple);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigateUp);
        final ActionBar ab = getSupportActionBar();
        // ab comes from the toolbar installed just above, so it is present here.
        ab.setDisplayHomeAsUpEnabled((true));
        ab.setDisplayShowHomeEnabled(true);

        // replace leaves a single fragment in the container, even when the activity is recreated
        // and the earlier fragment has been restored.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, LanguagesFragment.newInstance()).commit();
    }

    private void onNavigateUp(View v) {
        finish();
    }
}
