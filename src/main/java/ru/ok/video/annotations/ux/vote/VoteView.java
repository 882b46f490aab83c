/*
 * Vote variant of the shared question and poll view, listing the poll's options in a vertical
 * RecyclerView through a ResultAdapter. showQuestion shows a placeholder and hides the list;
 * showTimerDefault hides the placeholder and fills the list with the poll's options. Taps on the
 * placeholder and on any list item both reach onClick with this view. Question updates are
 * subscribed to while the view is attached and dropped on detach, and an answer chosen in the
 * dialog goes to handleAnswer.
 */
package ru.ok.video.annotations.ux.vote;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;

import ru.ok.video.annotations.R2;
import ru.ok.video.annotations.manager.ObserverRegistry;
import ru.ok.video.annotations.item.poll.Poll;
import ru.ok.video.annotations.item.poll.PollOption;
import ru.ok.video.annotations.ux.BaseQuestionPollView;
import ru.ok.video.annotations.ux.sheet.BaseAnnotationSheet;
import ru.ok.video.annotations.ux.annotation.answer.ResultAdapter;

public class VoteView extends BaseQuestionPollView implements View.OnClickListener, ResultAdapter.OnItemClickListener {
    private View placeholderView;
    private ResultAdapter adapter;

    public VoteView(Context context, ObserverRegistry registry) {
        super(context, registry);
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        placeholderView = findViewById(R2.id.vote_placeholder);
        placeholderView.setOnClickListener(this);
        LinearLayoutManager lm = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        answersList.setLayoutManager(lm);
        adapter = new ResultAdapter(context);
        adapter.setOnItemClickListener(this);
        answersList.setAdapter(adapter);
        // The subscription is made both here and on every re-attach to a window.
        subscribeToQuestions();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        subscribeToQuestions();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unsubscribing on detach stops a removed view from receiving question updates.
        unsubscribeFromQuestions();
    }

    @Override
    protected Poll.PollType getQuestionType() {
        return Poll.PollType.VOTE;
    }

    @Override
    protected void showTimerDefault(final Poll poll, final boolean visible) {
        super.showTimerDefault(poll, visible);
        placeholderView.setVisibility(View.GONE);
        answersList.setVisibility(View.VISIBLE);
        // Each call replaces the adapter's items and redraws the whole list with
        // notifyDataSetChanged.
        adapter.setItems(poll.getOptions());
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void showQuestion(Poll poll, boolean visible) {
        super.showQuestion(poll, visible);
        placeholderView.setVisibility(View.VISIBLE);
        answersList.setVisibility(View.GONE);
    }

    @Override
    public void onItemClick(View view) {
        // Item taps are routed through onClick with this view as the source, so they take the same
        // path as a placeholder tap.
        onClick(this);
    }

    @Override
    protected BaseAnnotationSheet createAnswerDialog(Poll poll) {
        // The selection callback captures the poll passed here, so a chosen option is handled
        // against the poll this dialog was opened for.
        BaseAnnotationSheet dialog = new QuestionAnswerDialog(getContext(), -1L, pollOption -> onAnswerSelected(poll, pollOption), 2);
        dialog.bind(poll, getAnnotation());
        return dialog;
    }

    private void onAnswerSelected(final Poll poll, PollOption answer) {
        handleAnswer(answer, poll);
    }
}
