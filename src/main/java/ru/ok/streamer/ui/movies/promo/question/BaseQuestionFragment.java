/*
 * Base screen for sending a promo question. It inflates a subclass layout and runs a loader whose
 * result prefills the user form. On a send click it validates the form and passes the fields to
 * the subclass's submit, which calls sendQuestion. sendQuestion starts ApiService with a
 * ResultCallbackReceiver and shows a progress dialog. The service's answer arrives in onResult,
 * which hides the dialog and either reports completion to the host activity or shows an error
 * toast. The receiver is created in onCreate, so it exists before any send can happen.
 */
package ru.ok.streamer.ui.movies.promo.question;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.android.material.textfield.TextInputLayout;

import app.ui.base.TextDialogFragment;
import ui.common.error.ErrorMessages;

import ok.android.api.service.ApiService;

import app.task.promo.SendPromoMessageTask;
import ru.ok.live.R;
import ru.ok.streamer.app.ResultCallbackReceiver;
import ru.ok.streamer.ui.movies.promo.PromoUtils;

abstract class BaseQuestionFragment extends Fragment implements LoaderManager.LoaderCallbacks<PromoQuestionData>, ResultCallbackReceiver.ResultListener {
    /**
     * Set in onAttach only when the host activity implements OnFinishListener; otherwise it stays
     * null and completion is not reported.
     */
    private OnFinishListener listener;

    /**
     * Passed inside the task arguments so the service's answer comes back to onResult; its
     * listener is set in onCreate and cleared in onDestroy.
     */
    private ResultCallbackReceiver resultReceiver;

    private UserView userView;
    /**
     * Starts disabled in onViewCreated; subclasses decide when it becomes enabled.
     */
    protected Button sendButton;

    public interface OnFinishListener {
        void onFinish();
    }

    protected abstract void submit(Editable firstName,
                                   Editable lastName,
                                   Editable patronymic,
                                   Editable phone,
                                   Editable address);

    protected abstract int getLayoutId();

    protected void notifyFinished() {
        if (listener != null) {
            listener.onFinish();
        }
    }

    /**
     * Shown under the same tag that hideProgress looks up, so the two must stay in step.
     */
    protected void showProgress() {
        TextDialogFragment.newInstance(R.string.loading_text).show(getChildFragmentManager(), "progress_tag");
    }

    protected boolean isValid() {
        return userView.validate();
    }

    /**
     * Code 0 reports completion to the listener and code 2 shows a toast built from data; any
     * other code only hides the progress dialog. Nothing at all runs once the fragment is detached
     * from its activity.
     */
    @Override
    public void onResult(int resultCode, Bundle data) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            switch (resultCode) {
                case 0:
                    notifyFinished();
                    break;
                case 2:
                    ErrorMessages.showToast(activity, data);
                    break;
            }
            hideProgress();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the listener set in onCreate so results that arrive after destruction no longer
        // call back into this fragment.
        resultReceiver.clearListener();
    }

    protected void bindSendButton(View root) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Button sendButton = root.findViewById(R.id.send_button);
            sendButton.setText(PromoUtils.PromoStrings.getSendQuestionText(activity));
        }
    }

    protected void hideProgress() {
        FragmentManager fm = getChildFragmentManager();
        TextDialogFragment dialog = (TextDialogFragment)fm.findFragmentByTag("progress_tag");
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getLayoutId(), container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        this.userView = view.findViewById(R.id.user_view);
        this.sendButton = view.findViewById(R.id.send_button);
        // Stays disabled until a subclass enables it, for example when a message is typed.
        this.sendButton.setEnabled(false);
        this.sendButton.setOnClickListener(v -> {
            // submit gets the form fields only when isValid passes, and subclasses may add their
            // own checks by overriding isValid.
            if (isValid()) {
                submit(userView.getFirstName(), userView.getLastName(), userView.getMiddleName(), userView.getPhone(), userView.getAddress());
            }
        });
        bindSendButton(view);
        LoaderManager loaderManager = getLoaderManager();
        // Loader id 0 with no arguments; onCreateLoader ignores both and always builds a
        // PromoQuestionLoader, whose result reaches onLoadFinished.
        loaderManager.initLoader(0, null, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resultReceiver = new ResultCallbackReceiver(new Handler());
        resultReceiver.setListener(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFinishListener) {
            listener = (OnFinishListener)context;
        }
    }

    /**
     * Shows the empty-text error on layout and returns false when text is empty; otherwise clears
     * any earlier error, so a corrected field loses its message.
     */
    protected boolean validateNotEmpty(Editable text, TextInputLayout layout) {
        if (TextUtils.isEmpty(text)) {
            layout.setError(getString(R.string.empty_text_error));
            return false;
        } else {
            layout.setError(null);
            return true;
        }
    }

    protected void sendQuestion(String firstName, String lastName, String patronymic,
                                String phone, String address, String message, String video) {
        // Returns without sending or showing progress when detached, since the Intent and
        // startService both need the activity.
        if (getActivity() == null) return;
        // The city goes out as the selected location id, not as the typed address
        Bundle args = SendPromoMessageTask.createArgs(
                firstName, lastName, patronymic, userView.getSelectCityLocationId(), phone, message, video,
                resultReceiver);

        Intent intent = new Intent(getActivity(), ApiService.class);
        intent.putExtras(args);
        getActivity().startService(intent);

        // The dialog stays until onResult hides it.
        showProgress();
    }

    @Override
    public Loader<PromoQuestionData> onCreateLoader(int id, Bundle args) {
        return new PromoQuestionLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<PromoQuestionData> loader, PromoQuestionData data) {
        // When the load fails, the form keeps its blank state; phone and location can still be
        // null when the user is present.
        if (data != null && data.userInfo != null) {
            userView.bind(data.userInfo, data.location, data.phone);
        }
    }

    @Override
    public void onLoaderReset(Loader<PromoQuestionData> loader) {}
}
