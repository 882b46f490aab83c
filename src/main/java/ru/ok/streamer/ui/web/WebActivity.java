/*
 * Screen that shows one web page. start puts the url in the intent under "URL", and onCreate sets
 * up the toolbar with an up arrow that finishes the activity. On a fresh launch it adds a
 * UrlWebFragment for that url into the content container.
 */
package ru.ok.streamer.ui.web;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import ru.ok.live.R;
import ru.ok.streamer.ui.main.AppBarActivity;

public class WebActivity extends AppBarActivity {
    public static void start(Context context, String url) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("URL", url);
        context.startActivity(intent);
    }

    public String getUrl() {
        return getIntent().getStringExtra("URL");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_simple);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        final ActionBar bar = getSupportActionBar();
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        // On recreation the fragment manager restores the existing fragment, so adding one here
        // would stack a second WebView over it.
        if (savedInstanceState == null) {
            showContent();
        }
    }

    private void onBackClicked(View view) {
        finish();
    }

    private void showContent() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        String url = getUrl();
        transaction.add(R.id.content, UrlWebFragment.newInstance(url));
        transaction.commit();
    }
}
