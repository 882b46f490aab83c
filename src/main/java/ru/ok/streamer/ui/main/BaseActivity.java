/*
 * Base for screens that need a logged-in user: without a login it redirects to StartActivity with
 * the same data and finishes, otherwise it sets up the window and later hands the stored session
 * to onSessionLoaded. onStart and onStop move a shared session counter up and down.
 */
package ru.ok.streamer.ui.main;

import android.os.Bundle;

import ru.ok.sdk.auth.session.model.UserInfo;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.appsession.AppSessionTracker;
import ru.ok.streamer.ui.UiUtils;

public abstract class BaseActivity extends BaseLocaleActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AccountUtils.isLoggedIn(getApplicationContext())) {
            UiUtils.setupWindow(this);
            return;
        }
        // Passing the application context works because StartActivity.start adds
        // FLAG_ACTIVITY_NEW_TASK.
        StartActivity.start(getApplicationContext(), getIntent().getData());
        finish();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (AccountUtils.isLoggedIn(getApplicationContext())) {
            onSessionLoaded(AccountUtils.loadSession(getApplicationContext()));
        }
    }

    /**
     * Hook for subclasses; it runs in onPostCreate, after onCreate has set up the views.
     */
    protected void onSessionLoaded(UserInfo session) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with the decrement in onStop, so the tracker counts started activities.
        AppSessionTracker.getInstance().increment();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppSessionTracker.getInstance().decrement();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
