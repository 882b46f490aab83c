/*
 * Base activity for profile screens. onCreate creates an AppResultReceiver with this activity as
 * its listener, and onDestroy clears it. onPostCreate sets up the toolbar and a subscribe button
 * that stays hidden until a subclass calls showSubscribeButton. After each configuration change, a
 * one-shot global-layout listener calls the subclass's onLayoutReady once the collapsing toolbar
 * has been laid out again. Result code 0 goes to onRequestOk, 2 goes to onRequestFailed, and any
 * other code is ignored.
 */
package ru.ok.streamer.ui.profile;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import ru.ok.live.R;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.ui.main.AppBarActivity;
import ok.android.utils.error.ErrorUtils;
import ru.ok.json2.DebugLog;

public abstract class BaseProfileActivity extends AppBarActivity implements
        ViewTreeObserver.OnGlobalLayoutListener,
        AppResultReceiver.ResultListener {

    protected CollapsingToolbarLayout collapsingToolbar;
    protected View subscribeContainer;
    protected TextView subscribeText;
    protected ImageView subscribeIcon;
    protected AppResultReceiver resultReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // new Handler() binds to the looper of the calling thread, which is the UI thread in
        // onCreate.
        resultReceiver = new AppResultReceiver(new Handler());
        resultReceiver.setListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with setListener in onCreate.
        resultReceiver.clearListener();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            ActionBar ab = getSupportActionBar();
            if (ab != null) {
                ab.setDisplayHomeAsUpEnabled(true);
                ab.setTitle(null);
            }
        }

        subscribeContainer = findViewById(R.id.subscribe_container);
        // The layout must contain subscribe_container, or these lookups throw
        // NullPointerException.
        subscribeText = subscribeContainer.findViewById(R.id.subscribe);
        subscribeIcon = (android.widget.ImageView) subscribeContainer.findViewById(R.id.subscribe_icon);
        subscribeContainer.setOnClickListener(this::onSubscribeClicked);
        // Hidden until showSubscribeButton is called.
        subscribeContainer.setVisibility(View.GONE);

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout);
    }

    private void onSubscribeClicked(View v) {
        onSubscribeAction();
    }

    protected abstract void onSubscribeAction();

    protected void showSubscribeButton(boolean isSubscribed) {
        // Does nothing once the activity is finishing.
        if (isFinishing()) return;
        if (subscribeContainer != null) {
            subscribeContainer.setVisibility(View.VISIBLE);
        }
        // Subscribe state sets the button's text and icon through BaseProfileFragment's shared
        // helper.
        BaseProfileFragment.updateSubscribeButton(subscribeContainer, subscribeText, subscribeIcon, isSubscribed);
    }

    protected void markSubscribed() {
        showSubscribeButton(true);
    }

    protected void markUnsubscribed() {
        showSubscribeButton(false);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Registered on every change and removed on the first layout pass, so onLayoutReady runs
        // once per change, after the new dimensions are known.
        collapsingToolbar.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        // Unregisters first, so later layout passes do not call onLayoutReady again.
        collapsingToolbar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        onLayoutReady();
    }

    protected abstract void onLayoutReady();

    protected abstract void shareProfile();

    protected abstract void openProfile();

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case 0:
                onRequestOk(resultCode, resultData);
                break;
            case 2:
                onRequestFailed(resultCode, resultData);
                break;
        }
    }

    protected void onRequestFailed(int resultCode, Bundle resultData) {
        DebugLog.debug("Failure");
        // The failure bundle is handed to ErrorUtils to build the toast message.
        ErrorUtils.showErrorToast(this, resultData);
    }

    protected void onRequestOk(int resultCode, Bundle resultData) {
        DebugLog.debug("result ok");
    }
}
