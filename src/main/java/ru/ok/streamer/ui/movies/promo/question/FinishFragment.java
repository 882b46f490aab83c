/*
 * Shows the final screen after a question is sent, inflating its layout and filling the title and
 * description with promo texts from PromoUtils once the view exists.
 */
package ru.ok.streamer.ui.movies.promo.question;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ru.ok.live.R;
import ru.ok.streamer.ui.movies.promo.PromoUtils;

public class FinishFragment extends Fragment {

    public static FinishFragment newInstance() {
        return new FinishFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_promo_question_finish, container, false);
    }

    protected void bindTexts(View root) {
        FragmentActivity activity = getActivity();
        // Texts are set only while attached, because PromoStrings is given the activity; otherwise
        // the layout's own texts remain.
        if (activity != null) {
            TextView title = root.findViewById(R.id.title);
            TextView description = root.findViewById(R.id.description);

            title.setText(PromoUtils.PromoStrings.getSuccessTitle(activity));
            description.setText(PromoUtils.PromoStrings.getSuccessDescription(activity));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        bindTexts(view);
    }
}
