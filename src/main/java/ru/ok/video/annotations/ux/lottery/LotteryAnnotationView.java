/*
 * Shows a lottery-type poll annotation as either a join button or a status label. bindQuestion
 * hides the question, puts the poll description in the hint and wires the button. It then chooses
 * a state from the finished flag of currentAnnotation's poll: open gives the button, finished
 * gives the label. Pressing the button answers with the poll's first option through the listener;
 * if onAnswer returns true, the poll is marked finished and attached and handed to
 * refreshAnnotation. The label then shows an accent-coloured text with a tinted icon when
 * attached, or a plain inactive text when not.
 */
package ru.ok.video.annotations.ux.lottery;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ru.ok.video.annotations.R2;
import ru.ok.video.annotations.item.poll.Poll;
import ru.ok.video.annotations.item.poll.PollAnnotation;
import ru.ok.video.annotations.ux.BaseQuestionPollView;
import ru.ok.video.annotations.ux.b.view.compact.RoundedBackgroundDrawable;

public class LotteryAnnotationView extends BaseQuestionPollView {

    /**
     * The button and the label are never both visible: showQuestion shows the button and hides the
     * label, and showTimerDefault does the opposite.
     */
    private Button button;
    private TextView label;

    public LotteryAnnotationView(Context context) {
        super(context);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        button = findViewById(R2.id.lottery_button);
        label = findViewById(R2.id.lottery_status);
        // getCompoundDrawables returns the start, top, end and bottom drawables in that order, so
        // index 0 is the leading icon from the layout; it is null when the layout sets none, hence
        // the check.
        Drawable icon = label.getCompoundDrawables()[0];
        if (icon != null)
            icon.setColorFilter(new PorterDuffColorFilter(context.getResources().getColor(R2.color.lottery_accent), PorterDuff.Mode.SRC_IN));
    }

    @Override
    protected View.OnClickListener createClickListener() {
        // clicks on the view itself are ignored
        return LotteryAnnotationView::handleClick;
    }

    @Override
    protected int getLayoutId() {
        return R2.layout.lottery_annotation_view;
    }

    @Override
    protected Poll.PollType getQuestionType() {
        return Poll.PollType.LOTTERY;
    }

    @Override
    protected void showQuestion(@NonNull Poll poll, boolean updated) {
        // Unlike showTimerDefault, this override does not call the superclass version, so the
        // whole open-state look is set here.
        button.setVisibility(VISIBLE);

        button.setBackgroundResource(R2.drawable.lottery_button_background);
        button.setText(R2.string.lottery_button_text);
        button.setTextColor(Color.WHITE);

        label.setVisibility(GONE);
    }

    @Override
    protected void bindQuestion(Poll poll, boolean updated) {
        // Lottery polls show no question text; the description goes into the hint instead.
        questionView.setVisibility(GONE);
        hintView.setText(poll.getDescription());
        button.setOnClickListener(createItemClickListener());

        Drawable bg = new RoundedBackgroundDrawable(getResources().getColor(R2.color.annotation_background));
        container.setBackground(bg);
        imageView.setImageResource(R2.drawable.lottery_image);
        imageView.setVisibility(VISIBLE);

        // The state is chosen from currentAnnotation's poll, not from the poll parameter.
        bindAnnotation(currentAnnotation.getPoll());
    }

    private OnClickListener createItemClickListener() {
        return this::onItemClick;
    }

    private void onItemClick(View v) {
        // The checks run in order, so the listener is asked only when one exists and the option
        // list is non-empty; with zero options nothing happens and get(0) is never reached. Local
        // state changes only if onAnswer returns true.
        if (getListener() != null && currentAnnotation.getPoll().getOptions().size() != 0
                && getListener().onAnswer(this, currentAnnotation.getPoll(), currentAnnotation.getPoll().getOptions().get(0))) {
            PollAnnotation annotation = (PollAnnotation) getAnnotation();
            // Setting both flags makes the next pass through bindAnnotation take the finished
            // branch and showTimerDefault take the attached branch.
            annotation.getPoll().setFinished(true);
            annotation.getPoll().setAttached(true);
            refreshAnnotation(annotation);
        }
    }

    private void bindAnnotation(Poll poll) {
        if (poll.getFinished()) {
            showTimerDefault(poll, false);
        } else {
            showQuestion(poll, false);
        }
    }

    @Override
    protected void showTimerDefault(@NonNull Poll poll, boolean updated) {
        super.showTimerDefault(poll, updated);

        // A poll finished without being attached shows the inactive colour and clears every
        // compound drawable by passing 0 ids.
        if (!poll.getAttached()) {
            label.setTextColor(getResources().getColor(R2.color.lottery_inactive_text));
            label.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            label.setText(R2.string.lottery_not_attached);
        } else {
            label.setTextColor(getResources().getColor(R2.color.lottery_accent));
            label.setText(R2.string.lottery_attached);
            label.setCompoundDrawablesWithIntrinsicBounds(R2.drawable.lottery_attached_icon, 0, 0, 0);
            // A drawable freshly loaded from the resource id does not carry the colour filter set
            // in init, so it is tinted again here.
            Drawable icon = label.getCompoundDrawables()[0];
            if (icon != null)
                icon.setColorFilter(new PorterDuffColorFilter(getContext().getResources().getColor(R2.color.lottery_accent), PorterDuff.Mode.SRC_IN));
        }

        button.setVisibility(GONE);
        label.setVisibility(VISIBLE);
    }

    private static void handleClick(View v) {

    }
}
