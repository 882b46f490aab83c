/*
 * Screen for the shift test: it sets up a toolbar whose up arrow closes it, builds a ShiftTester
 * over this activity, and implements the view callbacks that tester calls. Start and restart
 * clicks both go to startTest. The tester turns the start button off while a headset is plugged in
 * or a run is pending, then reports completion, after which the same button closes the screen.
 * onDestroy passes through stopTest so the tester releases what it registered against this
 * activity.
 */
package ru.ok.streamer.ui.karaoke.shift;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import ru.ok.live.R;
import ru.ok.streamer.ui.main.AppBarActivity;

public class ShiftTestActivity extends AppBarActivity implements ShiftTestView {

    private ShiftTestController controller;
    private Button startButton;
    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shift_test);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);
        ViewCompat.setElevation(findViewById(R.id.app_bar), 0.0F);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        // These lookups must come before the controller is built, because ShiftTester's
        // constructor immediately calls setStartEnabled, which uses startButton.
        this.startButton = findViewById(R.id.btn_start_test);
        this.statusView = findViewById(R.id.tv_status);

        findViewById(R.id.tv_start_again).setOnClickListener(this::onRestartClick);
        startButton.setOnClickListener(this::onStartClick);

        // Constructing the tester registers a headset receiver on this activity, sets the music
        // stream to half volume and prepares the audio poller.
        controller = new ShiftTester(this);
        // The hardware volume keys on this screen change the music stream, the same stream the
        // tester sets.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    private void onNavigationClick(View v) {
        finish();
    }

    private void onRestartClick(View v) {
        controller.startTest();
    }

    private void onStartClick(View v) {
        controller.startTest();
    }

    @Override
    public void setStartEnabled(boolean enabled) {
        // Only clickability and the background change; the text and click listener are left as
        // they are.
        startButton.setClickable(enabled);
        startButton.setBackground(getResources().getDrawable(
                enabled
                ? R.drawable.shift_test_button_background
                : R.drawable.shift_test_button_disabled_background
        ));
    }

    @Override
    public void showTestRunning() {
        setStartEnabled(false);
        startButton.setText(getString(R.string.tune_button_active));
    }

    @Override
    public void showTestFinished() {
        startButton.setBackgroundColor(getResources().getColor(R.color.transparent));
        startButton.setText(getString(R.string.tune_button_done));
        startButton.setTextColor(getResources().getColor(R.color.colorAccent));
        statusView.setText(getString(R.string.sound_settings_done));
        // Once the test is done, the start button finishes the activity instead of starting
        // another run.
        startButton.setOnClickListener(this::onDoneClick);
    }

    private void onDoneClick(View view) {
        finish();
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        controller.stopTest();
        super.onDestroy();
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, ShiftTestActivity.class));
    }
}
