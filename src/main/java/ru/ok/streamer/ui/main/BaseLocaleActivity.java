/*
 * Applies the app's configured locale to every activity by wrapping its base context before it is
 * attached. On Android N and later it also refreshes resources when the configuration changes.
 */
package ru.ok.streamer.ui.main;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import ru.ok.streamer.utils.ConfigurationHelper;

public abstract class BaseLocaleActivity extends AppCompatActivity {
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(ConfigurationHelper.getInstance().wrapContext(newBase));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Older versions rely on the wrapped context alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConfigurationHelper.getInstance().updateResources(this);
        }
    }
}
