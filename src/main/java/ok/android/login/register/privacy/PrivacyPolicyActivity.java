package ok.android.login.register.privacy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.d_2;
import androidx.fragment.app.v;

import ru.ok.live.R;
import ru.ok.streamer.ui.main.BaseLocaleActivity;

public class PrivacyPolicyActivity extends BaseLocaleActivity {

    /**
     * Starts this activity from the given caller.
     */
    public static void start(d_2 f) {
        f.a(new Intent(f.o(), PrivacyPolicyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Navigation click closes the screen.
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        // Relies on the toolbar set just above. A null action bar here would throw.
        androidx.appcompat.app.a_2 ab = getSupportActionBar();
        ab.a(true);
        ab.c(true);

        showPolicyFragment();
    }

    private void onNavigationClick(View v) {
        finish();
    }

    private void showPolicyFragment() {
        v t = getSupportFragmentManager().a();
        // This address is only the fallback; the fragment asks the server for the policy link
        // first.
        t.a(R.id.content, PrivacyPolicyFragment.newInstance("https://ok.ru/regulations"));
        t.c();
    }
}
