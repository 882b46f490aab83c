/*
 * Shows the usage policy from a bundled HTML asset in a WebView. It picks the Russian file when
 * the default locale's language is "ru" and the English file otherwise. launch() starts it from a
 * Context, and the toolbar navigation icon finishes it.
 */
package ru.ok.streamer.ui.settings;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import java.util.Locale;

import ru.ok.live.R;
import ru.ok.streamer.ui.main.AppBarActivity;

public class UsesPolicyActivity extends AppBarActivity {

    public static void launch(Context context){
        context.startActivity(new Intent(context,UsesPolicyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_use_policy);
        // Unlike SettingsActivity, the toolbar is used without a null check, so the layout must
        // contain R.id.toolbar.
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener((view) -> onNavigationClick(view));
        // Zero elevation removes the shadow under the app bar.
        ViewCompat.setElevation(findViewById(R.id.app_bar),0.0F);
        ActionBar actionBar = getSupportActionBar();
        if(actionBar!= null){
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        WebView webView = findViewById(R.id.web_view);
        String lang = Locale.getDefault().getLanguage();
        // Only the language part is compared, so a ru-RU locale gets eula.html and any other
        // language gets eula_eng.html.
        if(lang.equals("ru")){
            webView.loadUrl("file:///android_asset/eula.html");
        } else {
            webView.loadUrl("file:///android_asset/eula_eng.html");
        }
    }

    private void onNavigationClick(View view){
        finish();
    }
}
