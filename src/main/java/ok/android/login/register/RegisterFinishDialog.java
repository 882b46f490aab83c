package ok.android.login.register;

import android.app.Activity;

import ok.android.api.registration.NewUserFragment;
import ok.android.ui.dialog.BaseConfirmDialog;

import ru.ok.live.R;
import ru.ok.streamer.ui.login.SessionCreateActivity;

public class RegisterFinishDialog extends BaseConfirmDialog {

    public RegisterFinishDialog () {
    }

    @Override
    protected String getTitle() {
        return getActivity().getString(R.string.register_finish_dialog_title);
    }

    @Override
    protected String getMessage() {
        return getActivity().getString(R.string.register_finish_dialog_message);
    }

    @Override
    protected void onConfirmed() {
        // If getParentFragment() returns a NewUserFragment, that fragment finishes the login flow. Otherwise login
        // success goes to the host, but only when the host is a SessionCreateActivity.
        if (getParentFragment() instanceof NewUserFragment) {
            ((NewUserFragment)getParentFragment()).finishLoginFlow();
        }
        else {
            final Activity activity = getActivity();
            if (activity instanceof SessionCreateActivity) {
                ((SessionCreateActivity) activity).onLoginSuccess();
            }
        }
    }
}
