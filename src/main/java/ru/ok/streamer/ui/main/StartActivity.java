/*
 * Entry gate that sends a logged-in user to MainActivity with the original intent's extras, data
 * and action. Otherwise it opens session creation first and forwards that same intent only on
 * RESULT_OK. It finishes itself once MainActivity is started or the login flow ends.
 */
package ru.ok.streamer.ui.main;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.account.SessionLauncher;

public class StartActivity extends AppCompatActivity {

    public static void start(Context context, Uri data) {
        Intent i = new Intent(context, StartActivity.class);
        i.setData(data);
        // NEW_TASK allows starting from a non-activity context; CLEAR_TASK drops the existing task
        // so this activity becomes its root.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AccountUtils.isLoggedIn(getApplicationContext())) {
            // Request code 42 ties the login result to onActivityResult.
            SessionLauncher.startSessionCreateForResult(this, false, 42);
            return;
        }
        Intent intent = getIntent();
        Uri data = intent.getData();
        MainActivity.start(this, intent.getExtras(), data, intent.getAction());
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 42) {
            if (resultCode == RESULT_OK) {
                Intent intent = getIntent();
                Uri uri = intent.getData();
                MainActivity.start(this, intent.getExtras(), uri, intent.getAction());
            }
            // Finishes even when login is cancelled, so backing out of login closes this screen.
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
