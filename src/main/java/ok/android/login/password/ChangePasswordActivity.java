/*
 * Hosts ChangePasswordFragment under a toolbar whose up arrow closes the screen, and start
 * launches it from any Context.
 */
package ok.android.login.password;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;

import ru.ok.live.R;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.main.AppBarActivity;

public class ChangePasswordActivity extends AppBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        View root = findViewById(R.id.content);
        UiUtils.applyWindowInsets(root);
        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(tb);
        tb.setNavigationOnClickListener(this::onNavigationClick);
        // Zero elevation removes the app bar's shadow.
        ViewCompat.setElevation(findViewById(R.id.app_bar), 0);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }
        // Added only on first creation; after a recreation the fragment manager restores the
        // existing fragment, and adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            Fragment f = new ChangePasswordFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.content, f).commit();
        }
    }

    private void onNavigationClick(View v) {
        finish();
    }

    /**
     * No extras are passed, so the fragment gets no arguments, getCurrentPassword returns null and
     * both password fields are shown.
     */
    public static void start(Context context) {
        Intent it = new Intent(context, ChangePasswordActivity.class);
        context.startActivity(it);
    }

}
