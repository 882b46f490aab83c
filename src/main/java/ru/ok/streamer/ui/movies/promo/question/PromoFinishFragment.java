/*
 * Shows the closing screen of the promo question flow: inflates its layout and, once the view
 * exists, fills the title and description with the success texts from PromoStreams.PromoTexts.
 */
package ru.ok.streamer.ui.movies.promo.question;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.ok.live.R;
import ru.ok.streamer.ui.movies.promo.PromoStreams;

public class PromoFinishFragment extends androidx.fragment.app.Fragment {

	public static PromoFinishFragment newInstance() {
		return new PromoFinishFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_promo_question_finish, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bindText(view);
	}

	/**
	 * Skips binding when the fragment has no activity, because the texts are resolved with the
	 * activity as context; the views then keep their layout text.
	 */
	protected void bindText(View view) {
		androidx.fragment.app.FragmentActivity activity = getActivity();
		if (activity == null) {
			return;
		}

		TextView title = view.findViewById(R.id.title);
		title.setText(PromoStreams.PromoTexts.getSuccessTitle(activity));

		TextView text = view.findViewById(R.id.description);
		text.setText(PromoStreams.PromoTexts.getSuccessDescription(activity));
	}
}
