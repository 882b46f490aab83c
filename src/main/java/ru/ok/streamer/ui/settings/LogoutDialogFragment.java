/*
 * Confirms logout in a dialog that cannot be cancelled, then signs out. Confirming cross-fades the
 * message to a spinner, sends a local broadcast with LogoutReceiver's action and starts Google
 * sign-out, and the dialog closes when that sign-out task completes. The lifecycle fixes the
 * order: onCreate builds the sign-in client, onCreateDialog inflates the views and reads the
 * animation time, and onStart attaches the confirm handler to the created button.
 */
package ru.ok.streamer.ui.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

import ok.android.utils.ViewAnimations;
import ru.ok.live.R;
import ru.ok.streamer.app.LogoutReceiver;
import ru.ok.streamer.ui.login.google.GoogleRegistrationHelper;

/**
 * Logout confirmation. The positive button is built with a null listener and rewired in onStart(). A tap
 * therefore shows the spinner and starts logout instead of AlertDialog closing on its own.
 */
public final class LogoutDialogFragment extends DialogFragment {

    public static LogoutDialogFragment newInstance() {
        return new LogoutDialogFragment();
    }

    /**
     * Built in onCreate with the app's Google sign-in options, and used only by performLogout.
     */
    private GoogleSignInClient signInClient;

    private ProgressBar progressBar;
    private TextView messageView;
    /**
     * Read from the platform's medium animation time in onCreateDialog and passed to the
     * cross-fade.
     */
    private int animationDuration;

    private View createContentView(Context context) {
        final View view = View.inflate(context, R.layout.dialog_logout_content, null);
        messageView = view.findViewById(R.id.text_view);
        progressBar = view.findViewById(R.id.loading_spinner);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GoogleSignInOptions signInOptions = GoogleRegistrationHelper.buildSignInOptions();
        signInClient = GoogleSignIn.getClient(getActivity(), signInOptions);
    }

    @Override
    public void onStart() {
        // super.onStart() shows the dialog, and AlertDialog creates its buttons only then, so
        // getButton must come after it.
        super.onStart();
        ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(this::onConfirmClick);
    }

    private void onConfirmClick(View view) {
        showLoadingIndicator();
        performLogout();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        animationDuration = activity.getResources().getInteger(android.R.integer.config_mediumAnimTime);

        return new AlertDialog.Builder(activity, R.style.AlertDialogCustom_Background)
                .setCancelable(false)
                .setView(createContentView(activity))
                .setTitle(R.string.exit_title_text)
                .setPositiveButton(R.string.exit_positive_text, null) // handled by onConfirmClick
                .setNegativeButton(R.string.cancel, new LogoutClickListener())
                .create();
    }

    private void showLoadingIndicator() {
        // The check prevents the cross-fade from replaying when the spinner is already showing,
        // for example on a second tap.
        if (progressBar.getVisibility() != View.VISIBLE) {
            ViewAnimations.crossFade(progressBar, messageView, animationDuration);
        }
    }

    private void performLogout() {
        // The broadcast goes out right away and does not depend on whether the Google sign-out
        // succeeds.
        sendLogoutBroadcast(getActivity());
        signInClient.signOut()
                .addOnCompleteListener(this::onSignOutComplete);
    }

    /**
     * The task's result is not inspected, so the dialog closes on success and on failure alike.
     */
    private void onSignOutComplete(Task signOutTask) {
        dismiss();
    }

    /**
     * A null activity, as when the caller is detached, sends nothing. SettingsFragment also calls
     * this when the server preference changes.
     */
    public static void sendLogoutBroadcast(Activity activity) {
        if (activity != null) {
            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(LogoutReceiver.RECEIVE));
        }
    }

    /**
     * Because the dialog is not cancelable, this Cancel button is the only way to close it without
     * logging out.
     */
    private class LogoutClickListener implements DialogInterface.OnClickListener{

        @Override
        public void onClick(DialogInterface dialog, int which) {
           dismiss();
        }
    }


}
