/*
 * First screen of the promo question flow, where the user chooses between a text and a video
 * question. It fills its texts from PromoUtils, wires the two option views to click handlers, and
 * forwards each choice to the host activity through StartListener, picked up in onAttach. The
 * video choice needs Android 5.0 (API 21) or later; older devices get a toast instead.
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ru.ok.live.R;
import ru.ok.streamer.ui.movies.promo.PromoUtils;

public class StartFragment extends Fragment {
    /**
     * Null unless the host activity implements StartListener; in that case clicks do nothing
     * beyond the version toast.
     */
    private StartListener listener;

    public interface StartListener {
        void onTextQuestion();
        void onVideoQuestion();
    }

    private void onVideoClick(){
        // On API 21 and above the choice goes to the listener; below that a camera version error
        // toast is shown and the listener is never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (listener != null) {
                listener.onVideoQuestion();
            }
        } else {
            Toast.makeText(getActivity(), R.string.error_version_camera, Toast.LENGTH_SHORT).show();
        }
    }

    private void bindTexts(View root){
        FragmentActivity activity = getActivity();
        // Runs only while attached, as each string is looked up with the activity.
        if (activity != null) {
            TextView description = root.findViewById(R.id.description);
            TextView textQuestionTitle = root.findViewById(R.id.text_question_title);
            TextView videoQuestionTitle = root.findViewById(R.id.video_question_title);
            TextView textQuestionDescription = root.findViewById(R.id.text_question_description);
            TextView videoQuestionDescription = root.findViewById(R.id.video_question_description);

            description.setText(PromoUtils.PromoStrings.getChooseTypeDescription(activity));
            textQuestionTitle.setText(PromoUtils.PromoStrings.getTextQuestionHeading(activity));
            videoQuestionTitle.setText(PromoUtils.PromoStrings.getVideoQuestionHeading(activity));
            textQuestionDescription.setText(PromoUtils.PromoStrings.getTextQuestionDescription(activity));
            videoQuestionDescription.setText(PromoUtils.PromoStrings.getVideoQuestionDescription(activity));
        }
    }

    public static StartFragment newInstance() {
        return new StartFragment();
    }

    private void onTextClick(){
        if (listener != null) {
            listener.onTextQuestion();
        }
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
        // The handlers read listener at click time, after onAttach has set it when the host
        // supports it.
        videoQuestion.setOnClickListener(v -> onVideoClick());
        textQuestion.setOnClickListener(v -> onTextClick());
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof StartListener) {
            listener = (StartListener)context;
        }
    }
}
