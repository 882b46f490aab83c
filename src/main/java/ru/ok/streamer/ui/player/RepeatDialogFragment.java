/*
 * Error dialog with repeat and finish buttons, centered on screen at a computed width. newInstance
 * stores the text and makes the fragment non-cancelable. onCreateView inflates the layout,
 * onCreateDialog removes the title and makes the window background transparent, and onStart
 * positions the view. Repeat dismisses and then calls onRetry on the parent fragment, or on the
 * activity when there is no parent, if that object implements RetryListener. Finish closes the
 * activity.
 */
package ru.ok.streamer.ui.player;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.ok.live.R;
import ru.ok.streamer.ui.profile.BaseProfileFragment;

public class RepeatDialogFragment extends DialogFragment {

	public static RepeatDialogFragment newInstance(String text) {
		RepeatDialogFragment fragment = new RepeatDialogFragment();
		// Non-cancelable, so back presses and outside taps do not dismiss it and the user must
		// pick a button.
		fragment.setCancelable(false);
		Bundle args = new Bundle();
		args.putString("text", text);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle args = getArguments();
		String text = args.getString("text");
		View root = inflater.inflate(R.layout.repeat_dialog, container, false);
		TextView message = (TextView) root.findViewById(R.id.message);
		TextView repeat = (TextView) root.findViewById(R.id.repeat);
		TextView close = (TextView) root.findViewById(R.id.close);

		repeat.setText(R.string.repeat);
		repeat.setOnClickListener((v) -> onRepeatClicked(v));

		close.setText(R.string.finish);
		close.setOnClickListener((v) -> onCloseClicked(v));

		message.setText(text);
		return root;
	}

	private void onRepeatClicked(View v) {
		// Prefer the target fragment, otherwise fall back to the host activity
		Object retryListener = getParentFragment();
		// If a parent fragment exists but does not implement RetryListener, the activity is not
		// tried and the retry is dropped.
		if (retryListener==null) retryListener = getActivity();
		dismiss();
		if (retryListener != null && retryListener instanceof RetryListener) {
			((RetryListener) retryListener).onRetry();
		}
	}

	private void onCloseClicked(View v){
		Activity act = getActivity();
		if (act!=null){
			act.finish();
			dismiss();
		}
	}

	@Override
	public int getTheme() {
		return R.style.AlertDialogCustom_NoBackground;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Window window = dialog.getWindow();
		// requestFeature must run before content is set; DialogFragment sets the content view
		// later, so calling it here is in time.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return dialog;
	}

	/**
	 * Adds the fragment with commitAllowingStateLoss instead of the base show, so it can be shown
	 * after state is saved.
	 */
	public void show(FragmentManager mgr, String tag) {
		FragmentTransaction ft = mgr.beginTransaction();
		ft.add(this, tag);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onStart() {
		super.onStart();
		// The view is not null here because onCreateView returns one. The cast requires that the
		// dialog's content frame give FrameLayout parameters.
		FrameLayout.LayoutParams layout = (FrameLayout.LayoutParams) getView().getLayoutParams();
		layout.gravity = Gravity.CENTER;
		layout.width = BaseProfileFragment.calculateDialogWidth(getActivity());

	}

	/**
	 * Implemented by the hosting fragment or activity to restart whatever failed.
	 */
	public interface RetryListener {
		void onRetry();
	}

}
