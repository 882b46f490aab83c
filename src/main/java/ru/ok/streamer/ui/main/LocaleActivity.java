/*
 * Base activity that applies ConfigurationHelper's settings to every subclass. The base context is
 * wrapped before it is attached, and resources are updated again after each configuration change.
 */
package ru.ok.streamer.ui.main;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import ru.ok.streamer.utils.ConfigurationHelper;

public abstract class LocaleActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context baseContext) {
        super.attachBaseContext(ConfigurationHelper.getInstance().wrapContext(baseContext));
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Before N, only the wrapping done at attach time takes effect.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConfigurationHelper.getInstance().updateResources(this);
        }
    }
}
