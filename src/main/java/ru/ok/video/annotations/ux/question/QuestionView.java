/*
 * Question variant of the shared question and poll view, reporting the QUESTION type to the base
 * class and adjusting two base hooks. The answer dialog gets a question title in one case only.
 * The default timer state is restyled with the question label, the selected answer as hint, a
 * question icon and a question background.
 */
package ru.ok.video.annotations.ux.question;

import android.content.Context;
import android.view.View;

import ru.ok.video.annotations.R2;
import ru.ok.video.annotations.item.poll.Poll;
import ru.ok.video.annotations.item.poll.PollOption;
import ru.ok.video.annotations.ux.BaseQuestionPollView;
import ru.ok.video.annotations.ux.b.view.compact.RoundedBackgroundDrawable;
import ru.ok.video.annotations.ux.sheet.BaseAnnotationSheet;

public class QuestionView extends BaseQuestionPollView implements View.OnClickListener {

    public QuestionView(final Context context) {
        super(context);
    }

    @Override
    protected Poll.PollType getQuestionType() {
        return Poll.PollType.QUESTION;
    }

    @Override
    protected BaseAnnotationSheet createAnswerDialog(final Poll item) {
        BaseAnnotationSheet quDialog = super.createAnswerDialog(item);
        // Only a single-choice poll that is still open gets the question title; multiple-choice or
        // finished polls keep the base dialog's title.
        if (!item.getMultiple() && !item.getFinished())
            quDialog.setTitle(R2.string.question_dialog_title);
        return quDialog;
    }

    @Override
    protected void showTimerDefault(final Poll poll, final boolean visible ) {
        super.showTimerDefault(poll, visible);
        questionView.setVisibility(VISIBLE);
        questionView.setText(R2.string.question_label);
        PollOption selectedOption = poll.getSelectedOption();
        // With no selected option, the hint keeps whatever text it already had, yet it is still
        // made visible below.
        if (selectedOption != null)
            hintView.setText(selectedOption.getText());
        hintView.setVisibility(VISIBLE);
        imageView.setVisibility(VISIBLE);
        container.setBackground(new RoundedBackgroundDrawable(getResources().getColor(R2.color.question_background)));
        imageView.setImageResource(R2.drawable.ic_question);
        questionMarkView.setVisibility(View.GONE);
    }
}
