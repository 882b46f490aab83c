/*
 * Lets the user change the password by sending old and new values to ApiService as a
 * ChangePasswordTask, with a progress dialog shown until the reply. When the arguments carry a
 * current password, the old-password field is hidden, a hint naming the phone appears, and the
 * stored value is sent instead of typed text. The reply arrives through a main-looper
 * AppResultReceiver whose listener is attached in onResume and removed in onPause. Code 0 closes
 * ChangePasswordActivity or moves SessionCreateActivity to the new-user screen; any other code
 * shows an error toast.
 */
package ok.android.login.password;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ok.android.ProgressDialogFragment;
import ok.android.api.service.ApiService;
import ok.android.utils.SimpleTextWatcher;
import ok.android.utils.error.ErrorUtils;

import ru.ok.live.R;
import ru.ok.streamer.app.AppResultReceiver;
import ru.pelraro.libverify.controls.Utils;
import ru.ok.streamer.ui.login.SessionCreateActivity;

public class ChangePasswordFragment extends Fragment {

    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private View submitButton;
    private AppResultReceiver.ResultListener resultCallback = this::onChangeResult;
    /**
     * Bound to the main looper, so callbacks are posted to the UI thread whichever thread creates
     * the fragment.
     */
    private AppResultReceiver resultReceiver = new AppResultReceiver(new Handler(Looper.getMainLooper()));

    public ChangePasswordFragment() {

    }

    /**
     * Code 0 is what ChangePasswordTask.run returns after saving the new token; under any other
     * host a success just hides the progress.
     */
    private void onChangeResult(int resultCode, Bundle resultData) {
        hideProgress();
        if (resultCode == 0) {
            FragmentActivity activity = getActivity();
            if (activity instanceof ChangePasswordActivity) {
                activity.finish();
            } else if (activity instanceof SessionCreateActivity) {
                ((SessionCreateActivity) activity).showNewUserScreen();
            }
        } else {
            ErrorUtils.showErrorToast(getContext(), resultData);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_change_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        oldPasswordEdit = view.findViewById(R.id.old_password);
        newPasswordEdit = view.findViewById(R.id.new_password);
        submitButton = view.findViewById(R.id.btn_change_password);
        submitButton.setOnClickListener(this::onSubmitClick);
        // oldPswdVisibility is true when no current password was passed, meaning the user must
        // type the old one.
        boolean oldPswdVisibility = getCurrentPassword() == null;
        if (!oldPswdVisibility) {
            ((View)oldPasswordEdit.getParent()).setVisibility(View.GONE);
            TextView hintHeader = view.findViewById(R.id.your_new_login_hint);
            // Reached only when a current password was found in the arguments, so getPhone has a
            // bundle to read.
            hintHeader.setText(buildHintText(getContext(), getPhone()));
            hintHeader.setVisibility(View.VISIBLE);
        }
        oldPasswordEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitState();
            }
        });
        newPasswordEdit.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitState();
            }
        });

        // Focus and keyboard go to the first field the user has to fill.
        if (getCurrentPassword() == null) {
            Utils.showKeyboard(true, oldPasswordEdit);
        } else {
            Utils.showKeyboard(true, newPasswordEdit);
        }
    }

    private void onSubmitClick(View view) {
        submit();
    }

    /**
     * The phone is wrapped in bold tags before being inserted into the localized string, which
     * Html.fromHtml renders, so the number appears bold in the hint.
     */
    public static Spanned buildHintText(Context context, String phone) {
        return Html.fromHtml(context.getResources().getString(R.string.your_new_login_hint, "<b>" + phone + "</b>"));
    }

    private String getPhone() {
        Bundle args = getArguments();
        return args.getString("arg_phone");
    }

    /**
     * With no stored current password both fields must be non-empty; otherwise only the new one.
     * Length is the only check made here.
     */
    private void updateSubmitState() {
        boolean enabled = false;
        if (getCurrentPassword() == null) {
            enabled = isNotEmpty(newPasswordEdit.getText()) && isNotEmpty(oldPasswordEdit.getText());
        } else {
            enabled = isNotEmpty(newPasswordEdit.getText());
        }
        submitButton.setEnabled(enabled);
    }

    private boolean isNotEmpty(Editable text) {
        return text.length() > 0;
    }

    private void submit() {
        FragmentActivity context = getActivity();
        Intent intent = new Intent(context, ApiService.class);
        String oldPassword = getCurrentPassword();
        // A stored current password wins over the hidden field's text.
        if (oldPassword == null) {
            oldPassword = oldPasswordEdit.getText().toString();
        }
        String newPassword = newPasswordEdit.getText().toString();
        Bundle args = ChangePasswordTask.createArguments(resultReceiver, oldPassword, newPassword);
        intent.putExtras(args);
        context.startService(intent);
        showProgress();
    }

    private void showProgress() {
        ProgressDialogFragment fr = ProgressDialogFragment.newInstance(R.string.loading_text);
        fr.show(getFragmentManager(), "change_password_progress");
    }

    private void hideProgress() {
        // Found by the same tag showProgress used; if the dialog is already gone nothing happens.
        ProgressDialogFragment fr = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("change_password_progress");
        if (fr != null) {
            fr.dismiss();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is attached only while the fragment is resumed.
        resultReceiver.setListener(resultCallback);
    }

    @Override
    public void onPause() {
        super.onPause();
        resultReceiver.clearListener();
    }

    private String getCurrentPassword() {
        Bundle arguments = getArguments();
        if (arguments == null) return null;
        return arguments.getString("arg_current_pass", null);
    }
}
