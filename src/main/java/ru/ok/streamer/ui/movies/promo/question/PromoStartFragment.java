/*
 * Presents the choice between a text and a video question, filling its labels from
 * PromoStreams.PromoTexts. Each option's click goes to the host through PromoStartListener, which
 * the activity implements to switch the screen. The video option is forwarded only on Lollipop and
 * later.
 */
package ru.ok.streamer.ui.movies.promo.question;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import ru.ok.live.R;
import ru.ok.streamer.ui.movies.promo.PromoStreams;

public class PromoStartFragment extends androidx.fragment.app.Fragment {

	/**
	 * Set in onAttach only when the host implements the interface; while it is null, clicks on the
	 * options do nothing.
	 */
	private PromoStartListener listener;

	public static PromoStartFragment newInstance() {
		return new PromoStartFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_promo_question_start, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		bindTexts(view);
		View videoQuestion = view.findViewById(R.id.video_question);
		View textQuestion = view.findViewById(R.id.text_question);
		videoQuestion.setOnClickListener(this::onVideoQuestionClick);
		textQuestion.setOnClickListener(this::onTextQuestionClick);
	}

	private void onVideoQuestionClick(View v) {
		openVideoQuestion();
	}

	private void onTextQuestionClick(View v) {
		openTextQuestion();
	}

	/**
	 * Needs the activity as context for the texts; with no activity the layout's own texts remain.
	 */
	private void bindTexts(View view) {
		androidx.fragment.app.FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		TextView description = view.findViewById(R.id.description);
		description.setText(PromoStreams.PromoTexts.getChooseTypeDescription(activity));

		TextView textQuestionTitle = view.findViewById(R.id.text_question_title);
		textQuestionTitle.setText(PromoStreams.PromoTexts.getTextQuestionTitle(activity));

		TextView videoQuestionTitle = view.findViewById(R.id.video_question_title);
		videoQuestionTitle.setText(PromoStreams.PromoTexts.getVideoTitle(activity));

		TextView textQuestionDescription = view.findViewById(R.id.text_question_description);
		textQuestionDescription.setText(PromoStreams.PromoTexts.getTextDescription(activity));

		TextView videoQuestionDescription = view.findViewById(R.id.video_question_description);
		videoQuestionDescription.setText(PromoStreams.PromoTexts.getVideoHint(activity));
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof PromoStartListener) {
			listener = (PromoStartListener) context;
		}
	}

	private void openVideoQuestion() {
		// Below Lollipop no callback is made and the user only sees a toast, which matches the
		// activity skipping this screen on those versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			if (listener != null) {
				listener.onVideoQuestionSelected();
			}
		} else {
			Toast.makeText(getActivity(), R.string.error_version_camera, Toast.LENGTH_SHORT).show();
		}
	}

	private void openTextQuestion() {
		if (listener != null) {
			listener.onTextQuestionSelected();
		}
	}

	/**
	 * Implemented by the host: choosing video leads to permission checks and capture, choosing
	 * text leads to the text form.
	 */
	public interface PromoStartListener {
		void onVideoQuestionSelected();

		void onTextQuestionSelected();
	}

}
