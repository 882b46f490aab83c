/*
 * Screen that hosts TopStreamersFragment under a toolbar with an up arrow and the top streamers
 * title. start launches it from the given context. The toolbar's navigation click simply finishes
 * the activity.
 */
package ru.ok.streamer.ui.top;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import ru.ok.live.R;
import ru.ok.streamer.ui.main.AppBarActivity;

public class TopStreamersActivity extends AppBarActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, TopStreamersActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_simple);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        final ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar is non-null here because setSupportActionBar was just called with
        // the toolbar.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle(R.string.top_streamers);

        // After recreation the fragment manager restores the fragment that was already added.
        // Adding it only on a fresh start keeps a single copy in R.id.content.
        if (savedInstanceState == null) {
            showStreamersFragment();
        }
    }

    private void onNavigationClick(final View v) {
        finish();
    }

    private void showStreamersFragment() {
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.content, TopStreamersFragment.newInstance());
        fragmentTransaction.commit();
    }


}
