/*
 * Requires a logged-in account for every subclass screen and counts started activities. When
 * logged in, onCreate sets up the window. Otherwise it hands the launching intent's data URI to
 * StartActivity and finishes. onPostCreate then passes the stored session to the loadTrack hook,
 * again only when logged in. onStart and onStop increment and decrement a shared
 * AppSessionTracker, so each start is matched by one stop.
 */
package ru.ok.streamer.ui.main;

import android.os.Bundle;

import ru.ok.api.Session;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.appsession.AppSessionTracker;
import ru.ok.streamer.ui.UiUtils;

public abstract class BaseSessionActivity extends BaseLocaleActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (AccountUtils.isLoggedIn(getApplicationContext())) {
            UiUtils.setupWindow(this);
        } else {
            StartActivity.start(getApplicationContext(), getIntent().getData());
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (AccountUtils.isLoggedIn(getApplicationContext())) {
            loadTrack(AccountUtils.getSession(getApplicationContext()));
        }
    }

    /**
     * Does nothing by default; subclasses override it to act on the session, and it runs only for
     * a logged-in account.
     */
    protected void loadTrack(Session session) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        AppSessionTracker.getInstance().increment();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AppSessionTracker.getInstance().decrement();
    }
}
