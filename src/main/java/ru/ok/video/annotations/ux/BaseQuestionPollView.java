/*
 * Abstract Android view for a poll question annotation, with a question text, a "?" mark, a
 * countdown, and a bottom sheet of answer options. Annotations flow through updateAnnotation,
 * checkAnnotationType, bindAnnotation and bindQuestion, but only polls whose type equals the
 * subclass's getQuestionType are bound. bindQuestion then shows either the active question or the
 * finished timer look. A click or an expand opens a QuestionAnswerDialog, and a picked answer goes
 * through handleAnswer to the OnAnswerListener, whose result selects success or failure. With an
 * ObserverRegistry, matching poll updates published elsewhere rebind this view with updated=true,
 * so a running countdown is not restarted.
 */
package ru.ok.video.annotations.ux;

import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.ok.video.annotations.R;
import ru.ok.video.annotations.manager.ObserverRegistry;
import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.item.poll.Poll;
import ru.ok.video.annotations.item.poll.PollAnnotation;
import ru.ok.video.annotations.item.poll.PollOption;
import ru.ok.video.annotations.ux.answer.option.PollOptionAdapter;
import ru.ok.video.annotations.ux.b.view.compact.RoundedBackgroundDrawable;
import ru.ok.video.annotations.ux.sheet.AnswerAdapter;
import ru.ok.video.annotations.ux.sheet.AnswerViewHolder;
import ru.ok.video.annotations.ux.sheet.BaseAnnotationSheet;
import ru.ok.video.annotations.ux.widgets.AnnotationCountDownTimerView;

public abstract class BaseQuestionPollView extends BaseAnnotationView implements View.OnClickListener {

    protected FrameLayout container;

    protected TextView questionView;

    protected ImageView imageView;

    protected RecyclerView answersList;

    protected AnnotationCountDownTimerView countDownTimerView;

    protected View clickView;

    protected TextView questionMarkView;

    protected TextView hintView;

    /**
     * Set on every bindAnnotation; showQuestion reads its duration when the poll has no end time.
     */
    protected PollAnnotation currentAnnotation;

    private BaseAnnotationSheet answerDialog;

    private OnAnswerListener listener;

    /**
     * Kept so unsubscribeFromQuestions can remove the same lambda instance that was added.
     */
    private ObserverRegistry.Listener questionListener;

    public interface OnAnswerListener {

        /**
         * Return true if the answer was accepted; false leads to onAnswerFailed. A missing
         * listener counts as accepted.
         */
        boolean onAnswer(BaseQuestionPollView view, Poll poll, PollOption pollOption);
    }

    /**
     * Cleared briefly by onHide() so that the sheet it dismisses does not report
     * trackClose.
     */
    private boolean isActive = true;

    /**
     * Lets logExpanded() open the sheet once without trackOpen; later opens do report it.
     */
    private boolean wasShown = false;

    /**
     * Null when built through the one-argument constructor, and then subscribing and unsubscribing
     * do nothing.
     */
    protected final ObserverRegistry eventSource;

    /**
     * Monotonic start time, so getElapsedTime is unaffected by wall-clock changes.
     */
    private final long createdAtMillis;

    public BaseQuestionPollView(Context context) {
        this(context, null);
    }

    public BaseQuestionPollView(Context context, ObserverRegistry observerRegistry) {
        super(context);
        eventSource = observerRegistry;
        createdAtMillis = SystemClock.elapsedRealtime();
    }

    protected int getLayoutId() {
        return R.layout.annotation_question_poll;
    }

    protected void subscribeToQuestions() {
        if (eventSource != null) {
            questionListener = annotation -> onAnnotationUpdated(annotation);
            eventSource.addObserver(questionListener);
        }
    }

    /**
     * Passes an update on only when the annotation type, the poll type and the poll id all equal
     * those of the current annotation. It then rebinds with updated=true, so the countdown keeps
     * running.
     */
    private void onAnnotationUpdated(final Annotation annotation) {
        // accept only the same type of annotation
        if (annotation.getType() == ((PollAnnotation)getAnnotation()).getType()) {
            final PollAnnotation pollAnnotation = (PollAnnotation) annotation;
            if (pollAnnotation.getPoll().getType() == ((PollAnnotation)getAnnotation()).getPoll().getType() && pollAnnotation.getPoll().getId()
                    == ((PollAnnotation)getAnnotation()).getPoll().getId()) {
                setAnnotation(pollAnnotation, true);
            }
        }
    }

    protected void unsubscribeFromQuestions() {
        if (questionListener != null && eventSource != null) {
            eventSource.removeObserver(questionListener);
            questionListener = null;
        }
    }

    /**
     * The countdown is started only on a first bind, when updated is false. An end time of -1
     * falls back to the annotation duration; for example, a duration of 30000 gives
     * startCountDown(30000, 0). The long is cast to int before the call.
     */
    protected void showQuestion(Poll poll, boolean updated) {
        imageView.setVisibility(GONE);
        questionMarkView.setVisibility(VISIBLE);
        questionMarkView.setText("?");
        int color = getResources().getColor(R.color.question_mark_background);
        container.setBackground(new RoundedBackgroundDrawable(color));
        setTimerViewDrawable(R.drawable.timer_progress_active);
        questionView.setText(poll.getDescription());
        hintView.setVisibility(GONE);
        if (!updated) {
            // The lambda passed to the timer hides the timer view.
            countDownTimerView.setListener(() -> hideTimer());
            Poll question = getQuestion();
            if (question != null) {
                long endTime = question.getEndTime()==-1?currentAnnotation.getDuration() : question.getEndTime();
                countDownTimerView.startCountDown((int) endTime, 0);
            }
        }
    }

    private void hideTimer() {
        countDownTimerView.setVisibility(GONE);
    }

    /**
     * The null check lets a layout from an overridden getLayoutId leave out the timer view.
     */
    protected void setTimerViewDrawable(int resId) {
        if (countDownTimerView != null) {
            countDownTimerView.setProgressDrawable(resId);
        }
    }



    /**
     * Used for finished polls: only the timer drawable changes, and the question text and "?" mark
     * are left as they were.
     */
    protected void showTimerDefault(Poll poll, boolean updated) {
        setTimerViewDrawable(R.drawable.timer_progress_finished);
    }

    protected abstract Poll.PollType getQuestionType();


    @Override
    protected void init(Context context) {
        super.init(context);
        // Inflates into this view; any id missing from the layout leaves its field null. clickView
        // is the only one null-checked here.
        inflate(context, getLayoutId(), this);
        hintView = findViewById(R.id.hint);
        countDownTimerView = findViewById(R.id.question_timer);
        questionView = findViewById(R.id.question_textview);
        clickView = findViewById(R.id.click_view);
        imageView = findViewById(R.id.question_imageview);
        questionMarkView = findViewById(R.id.question_mark_view);
        container = findViewById(R.id.question_container);
        answersList = findViewById(R.id.answers_list);
        if (clickView != null) {
            clickView.setOnClickListener(this);
        }
    }

    private Poll getQuestion() {
        final Annotation annotation = getAnnotation();
        return annotation != null ? ((PollAnnotation) annotation).getPoll() : null;
    }


    /**
     * Builds a fresh sheet on each call. The dismiss listener captures this poll, so trackClose
     * reports its id even if the annotation changes later.
     */
    protected void showAnswerDialog() {
        Poll question = getQuestion();
        if (question != null) {
            if (wasShown) {
                trackOpen(String.valueOf(question.getId()));
            }
            answerDialog = createAnswerDialog(question);
            answerDialog.setOnDismissListener(dialog -> onDialogDismissed(question, dialog));
            answerDialog.show();
        }
    }

    private void onDialogDismissed(@NonNull Poll poll, DialogInterface dialog) {
        if (isActive) {
            trackClose(String.valueOf(poll.getId()));
        }
    }

    protected BaseAnnotationSheet createAnswerDialog(@NonNull Poll poll) {
        // Passes the time since this view was created, and mode 1, to the sheet.
        BaseAnnotationSheet sheet = new QuestionAnswerDialog(getContext(), getElapsedTime(),
                answer -> onAnswerSelected(poll, answer),
                1);
        sheet.bind(poll, getAnnotation());
        return sheet;
    }

    private void onAnswerSelected(@NonNull Poll poll, PollOption pollOption) {
        handleAnswer(pollOption, poll);
        // Rebinds with updated=true so the view reflects the answer without restarting the
        // countdown.
        setAnnotation(getAnnotation(), true);
    }


    protected void dismissAnswerDialog() {
        if (answerDialog != null) {
            answerDialog.dismiss();
            answerDialog = null;
        }
    }


    /**
     * The sheet is dismissed before the listener runs, so the outcome is shown with the sheet
     * already closed.
     */
    public void handleAnswer(PollOption answer, Poll poll) {
        dismissAnswerDialog();
        OnAnswerListener listener = getListener();
        if (listener == null || listener.onAnswer(this, poll, answer)) {
            onAnswerSuccess(poll, answer);
        } else {
            onAnswerFailed(poll, answer);
        }
    }

    /**
     * A poll that is not finished gets the active question look; a finished one gets only the
     * finished timer drawable.
     */
    protected void bindQuestion(Poll poll, boolean updated) {
        Log.d("BaseQuestionPollView", "bind poll question:" + poll);
        if (poll.getType() == getQuestionType()) {
            if (poll.getFinished()) {
                showTimerDefault(poll, updated);
            } else {
                showQuestion(poll, updated);
            }
        } else {
            Log.d("BaseQuestionPollView", "do not support this question type");
        }
    }

    protected void onAnswerSuccess(@NonNull Poll poll, @NonNull PollOption answer) {
        Log.d("BaseQuestionPollView", "On answer to question Ok");
        trackClick(poll.getId() + ":" + answer.getId());
        ((PollAnnotation)getAnnotation()).getPoll().setAttached(true);
        // Rebinds with updated=true so the running countdown is kept.
        checkAnnotationType((PollAnnotation)getAnnotation(), true);
    }

    protected void onAnswerFailed(@NonNull Poll poll, @NonNull PollOption answer) {
        Log.d("BaseQuestionPollView", "On answer to question fail");
        Toast.makeText(getContext(), R.string.answer_send_error, Toast.LENGTH_SHORT).show();
    }


    @Override
    protected View.OnClickListener createClickListener() {
        return view -> {
            onItemClick(view);
        };
    }

    private void onItemClick(View view) {
        showAnswerDialog();
    }

    @Override
    protected void updateAnnotation(Annotation annotation, boolean updated) {
        checkAnnotationType((PollAnnotation) annotation, updated);
    }

    protected void checkAnnotationType(PollAnnotation pollAnnotation, boolean updated) {
        if (pollAnnotation.getPoll().getType() == getQuestionType()) {
            bindAnnotation(pollAnnotation, updated);
        } else {
            Log.d("BaseQuestionPollView", "do not support this question type");
        }
    }

    /**
     * The poll type was already checked in checkAnnotationType, so this branch only guards against
     * a null poll.
     */
    protected void bindAnnotation(PollAnnotation annotation, boolean updated) {
        super.bindAnnotation(annotation, updated);
        currentAnnotation = annotation;
        Poll poll = annotation.getPoll();
        if (poll != null) {
            bindQuestion(poll, updated);
        } else {
            Log.d("BaseQuestionPollView", "do not support this question type");
        }
    }

    @Override
    protected void onHide() {
        super.onHide();
        // Cleared before dismissing, so the dismiss listener skips trackClose.
        isActive = false;
        dismissAnswerDialog();
        isActive = true;
    }

    @Override
    public void onClick(View view) {
        // onDetach runs before the click action.
        onDetach();
        final View.OnClickListener listener = getClickAction();
        if (listener != null) {
            listener.onClick(view);
        }
    }

    /**
     * Uses updated=false, so showQuestion installs the timer listener again and restarts the
     * countdown from the poll's end time.
     */
    protected void refreshAnnotation(PollAnnotation currentAnnotation) {
        checkAnnotationType(currentAnnotation, false);
    }

    /**
     * Milliseconds since construction; for example, created at 10000 and read at 25000 gives
     * 15000.
     */
    protected long getElapsedTime() {
        return SystemClock.elapsedRealtime() - createdAtMillis;
    }

    /**
     * Bottom sheet that lists the poll options in a vertical RecyclerView, with the mode passed on
     * to the option adapter.
     */
    public static class QuestionAnswerDialog extends BaseAnnotationSheet {

        private final int mode;

        public QuestionAnswerDialog(@NonNull Context context,
                                    long elapsedTime,
                                    AnswerAdapter.OnAnswerSelectedListener listener, int mode) {
            super(context, elapsedTime, listener);
            this.mode = mode;
        }

        @NonNull
        @Override
        protected RecyclerView.Adapter<AnswerViewHolder> createAdapter() {
            return new PollOptionAdapter(getItem(), listener, false, mode);
        }

        @NonNull
        @Override
        protected RecyclerView.LayoutManager createLayoutManager() {
            return new LinearLayoutManager(getContext());
        }

        @Override
        protected void setupItem(@NonNull Poll poll) {
            super.setupItem(poll);
            // A -1 in either bound gives the single-choice title. Otherwise the multiple-choice
            // title is used, and the counter appears only when both bounds are positive: min 1 and
            // max 3 shows the counter, while min 0 and max 3 does not.
            if (poll.getMaxChoices() == -1 || poll.getMinChoices() == -1) {
                setTitle(R.string.poll_title_single);
            } else {
                setTitle(R.string.poll_title_multiple);
                if (poll.getMaxChoices() > 0 && poll.getMinChoices() > 0) {
                    setCounterText(poll.getMinChoices(), poll.getMaxChoices());
                }
            }
            // Runs after the title and counter are set.
            startCountDown(poll);
        }
    }

    @Override
    protected void logExpanded() {
        // Finished polls skip the sheet on expand, so they show only the finished timer look.
        super.logExpanded();
        Poll poll = getQuestion();
        // Only unfinished polls open the sheet on expand. wasShown is cleared around the call so
        // this open skips trackOpen.
        if (poll != null && !poll.getFinished()) {
            wasShown = false;
            showAnswerDialog();
            wasShown = true;
        }
    }

    public void setListener(OnAnswerListener listener) {
        this.listener = listener;
    }

    public OnAnswerListener getListener() {
        return listener;
    }
}
