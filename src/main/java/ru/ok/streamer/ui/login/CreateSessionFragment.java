/*
 * Shows the entry screen for starting a session, with buttons for login, an anonymous session, SMS
 * registration and Google sign-in. Each click goes through a private helper that forwards to the
 * matching SessionCreateActivity method only when the host is that activity, so under any other
 * host a click does nothing. The Google button's visibility is decided once in onCreate and
 * applied when the view is built. Returning false from isActionBarEnabled makes the base class
 * hide the activity's action bar while this screen is started.
 */
package ru.ok.streamer.ui.login;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import ru.ok.live.R;
import ru.ok.streamer.app.pms.PMS;

public final class CreateSessionFragment extends ActionBarFragment {

    private boolean googleButtonEnabled;

    public static Fragment newInstance() {
        return new CreateSessionFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Play services availability is checked against the host activity; any result other than
        // SUCCESS keeps the Google button from being shown.
        final int gmsAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(getActivity());
        // Both the PMS flag (false when unset) and available Play services are required for the
        // Google button.
        googleButtonEnabled = PMS.getBoolean("authentication.social.google.button", false)
                && gmsAvailable == ConnectionResult.SUCCESS;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_create_session, container, false);

        ((ImageButton) root.findViewById(R.id.button_create_session_Ok)).setOnClickListener(
                (v) -> onCreateSessionClicked(v));

        ((Button) root.findViewById(R.id.button_create_session_Anonim)).setOnClickListener(
                (v) -> onAnonymousClicked(v));

        ((Button) root.findViewById(R.id.button_registers)).setOnClickListener(
                (v) -> onRegisterClicked(v));

        final ImageButton googleButton = (ImageButton) root.findViewById(R.id.sign_in_google_button);
        // The listener is attached even when the button stays hidden.
        googleButton.setOnClickListener(v -> CreateSessionFragment.this.onGoogleSignInClicked(v));

        // Only ever set to VISIBLE; when disabled the button keeps whatever visibility the layout
        // gives it.
        if (googleButtonEnabled) {
            googleButton.setVisibility(View.VISIBLE);
        }

        return root;
    }

    private void onCreateSessionClicked(View view) {
        openLoginPage();
    }

    private void onAnonymousClicked(View view) {
        startAnonymousSession();
    }

    private void onRegisterClicked(View view) {
        openSmsRegistration();
    }

    private void onGoogleSignInClicked(View view) {
        startGoogleSignIn();
    }

    private void openLoginPage() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            ((SessionCreateActivity) activity).showLoginPage();
        }
    }

    private void startAnonymousSession() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            ((SessionCreateActivity) activity).startApiService();
        }
    }

    private void openSmsRegistration() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            ((SessionCreateActivity) activity).startSmsRegistration();
        }
    }

    private void startGoogleSignIn() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof SessionCreateActivity) {
            ((SessionCreateActivity) activity).startGoogleSignIn();
        }
    }

    @Override
    protected boolean isActionBarEnabled() {
        // ActionBarFragment passes this to toggleActionBar in onStart and restores the previous
        // state in onStop.
        return false;
    }

    /**
     * Nothing is written to outState, so googleButtonEnabled is recomputed in onCreate on
     * re-creation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

    }
}
