/*
 * Screen that shows PrivacyPolicyFragment below a toolbar whose back arrow finishes the activity.
 * The fragment is given a fixed fallback URL to open when the server reports no policy.
 */
package ok.android.login.register.privacy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import ru.ok.live.R;
import ru.ok.streamer.ui.main.BaseLocaleActivity;

public class PrivacyPolicyActivity extends BaseLocaleActivity {

    public static void start(Fragment f) {
        f.startActivity(new Intent(f.getContext(), PrivacyPolicyActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        androidx.appcompat.app.ActionBar ab = getSupportActionBar();
        // getSupportActionBar is non-null here because a toolbar was set as the action bar just
        // above.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setDisplayShowHomeEnabled(true);

        // Runs only on first creation. After recreation the fragment manager restores the fragment
        // it already holds, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            showPolicyFragment();
        }
    }

    private void onNavigationClick(View v) {
        finish();
    }

    private void showPolicyFragment() {
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.add(R.id.content, PrivacyPolicyFragment.newInstance("https://ok.ru/regulations"));
        t.commit();
    }
}
