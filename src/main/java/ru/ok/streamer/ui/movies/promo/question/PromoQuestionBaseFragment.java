/*
 * Holds the shared user-form logic for the promo question screens. Creating the view disables the
 * send button and starts a loader whose PromoUserInfo prefills UserView. A click validates the
 * form and hands the field values to the subclass's onFormReady, which calls sendMessage.
 * sendMessage starts ApiService with a bundle carrying an AppResultReceiver and shows a progress
 * dialog; onReceiveResult hides the dialog and, on success, tells the host through
 * OnMessageSentListener. Subclasses supply the layout, which must contain user_view and
 * send_button.
 */
package ru.ok.streamer.ui.movies.promo.question;

import android.app.Activity;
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

import com.google.android.material.textfield.TextInputLayout;

import ok.android.ProgressDialogFragment;
import ok.android.api.promo.SendPromoMessageCommand;
import ok.android.api.service.ApiService;
import ok.android.utils.error.ErrorUtils;

import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.ui.movies.promo.PromoStreams;

/**
 * Base fragment with the user form for sending a promo message
 */
abstract class PromoQuestionBaseFragment extends androidx.fragment.app.Fragment
		implements androidx.loader.app.LoaderManager.LoaderCallbacks<PromoUserInfo>, AppResultReceiver.ResultListener {

	/**
	 * Shared with subclasses, which toggle it; it stays disabled until a subclass enables it.
	 */
	protected Button sendButton;
	private UserView userView;

	/**
	 * Created in onCreate and passed inside the service bundle, so the service's answer comes back
	 * to onReceiveResult through the handler made on that thread.
	 */
	private AppResultReceiver resultReceiver;
	private OnMessageSentListener messageSentListener;

	protected void bindSendButton(View view) {
		androidx.fragment.app.FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}
		Button text = view.findViewById(R.id.send_button);
		text.setText(PromoStreams.PromoTexts.getSendButtonText(activity));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getLayoutId(), container, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resultReceiver = new AppResultReceiver(new Handler());
		resultReceiver.setListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Detaching the listener keeps results that arrive after destruction from reaching this
		// fragment.
		resultReceiver.clearListener();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		userView = view.findViewById(R.id.user_view);
		sendButton = view.findViewById(R.id.send_button);

		sendButton.setEnabled(false);
		sendButton.setOnClickListener(this::onSendClick);
		bindSendButton(view);
		// init user info loader
		getLoaderManager().initLoader(0, null, this);
	}

	private void onSendClick(View view) {
		// Subclasses see the values only when validation passes; a failed check leaves error text
		// on the offending fields and sends nothing.
		if (isFormValid()) {
			onFormReady(userView.getFirstName(), userView.getLastName(), userView.getMiddleName(), userView.getPhone(), userView.getAddress());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// The listener is the host only if the host implements the interface; otherwise success is
		// reported to no one.
		if (context instanceof OnMessageSentListener) {
			messageSentListener = (OnMessageSentListener) context;
		}
	}

	protected abstract int getLayoutId();

	protected boolean isFormValid() {
		return userView.validate();
	}

	protected void onFormReady(Editable firstName, Editable lastName, Editable surName,
	                           Editable phone, Editable address) {
	}

	/**
	 * Shows the shared empty-field error on the layout when the text is null or empty, and clears
	 * any earlier error otherwise.
	 */
	protected boolean checkNotEmpty(Editable text, TextInputLayout layout) {
		if (TextUtils.isEmpty(text)) {
			layout.setError(getString(R.string.empty_text_error));
			return false;
		}
		layout.setError(null);
		return true;
	}

	protected void sendMessage(String firstName, String lastName, String surName, String phone,
	                           String location, String text, String videoUri) {
		Activity activity = getActivity();
		if (activity == null) {
			return;
		}
		// The location slot of the bundle is filled with the city id from UserView, which is null
		// when no city was picked or prefilled.
		Bundle data = SendPromoMessageCommand.createPromoMessageBundle(firstName, lastName, surName,
				userView.getSelectCityLocationId(), phone, text, videoUri, resultReceiver);
		Intent intent = new Intent(activity, ApiService.class);
		intent.putExtras(data);
		activity.startService(intent);
		showProgress();
	}

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		androidx.fragment.app.FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		// Code 0 counts as success and moves the flow on; code 2 shows the error carried in
		// resultData as a toast; any other code only closes the progress dialog.
		switch (resultCode) {
			case 0:
				DebugLog.debug("Send message Ok");
				notifyMessageSent();
				break;
			case 2:
				DebugLog.debug("Failure");
				ErrorUtils.showErrorToast(activity, resultData);
				break;
			default:
				break;
		}
		hideProgress();
	}

	@Override
	public androidx.loader.content.Loader<PromoUserInfo> onCreateLoader(int id, Bundle args) {
		return new PromoUserLoader(getActivity());
	}

	@Override
	public void onLoadFinished(androidx.loader.content.Loader<PromoUserInfo> loader, PromoUserInfo userInfo) {
		// A null result or a missing profile leaves the form empty for manual entry.
		if (userInfo != null && userInfo.profile != null) {
			userView.fillForm(userInfo.profile, userInfo.location, userInfo.phone);
		}
	}

	@Override
	public void onLoaderReset(androidx.loader.content.Loader<PromoUserInfo> loader) {
	}

	protected void notifyMessageSent() {
		if (messageSentListener != null) {
			messageSentListener.onMessageSent();
		}
	}

	protected void showProgress() {
		// Shown under the same tag that hideProgress uses to find and dismiss it.
		ProgressDialogFragment.newInstance(R.string.loading_text).show(getFragmentManager(), "progress_tag");
	}

	protected void hideProgress() {
		ProgressDialogFragment progress = (ProgressDialogFragment) getFragmentManager().findFragmentByTag("progress_tag");
		if (progress != null) {
			progress.dismiss();
		}
	}

	public interface OnMessageSentListener {
		void onMessageSent();
	}
}
