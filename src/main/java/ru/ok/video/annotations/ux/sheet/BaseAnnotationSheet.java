/*
 * Bottom sheet dialog showing one poll: the constructor inflates the layout from getLayoutId and
 * looks up its optional views, then bind stores the annotation and poll, and setupItem fills the
 * question, attaches the subclass's adapter and hides the timer. startCountDown either runs the
 * timer from elapsedTime up to the poll's duration or turns it off; the poll's multiple flag is
 * then cleared and the answers refreshed, at once when skipped or when the timer ends while
 * showing.
 */
package ru.ok.video.annotations.ux.sheet;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import ru.ok.video.annotations.R2;
import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.item.poll.Poll;
import ru.ok.video.annotations.ux.widgets.AnnotationCountDownTimerView;
import ru.ok.video.annotations.ux.widgets.ConstraintLayoutSizeListenable;

public abstract class BaseAnnotationSheet extends BottomSheetDialog {

    /**
     * Fixed at construction; used as the countdown's starting point.
     */
    private final long elapsedTime;

    private final View closeView;
    private final TextView questionView;
    private final RecyclerView answersView;
    private final TextView titleView;
    private final ConstraintLayoutSizeListenable sizeLayout;
    private final TextView counterView;
    private final AnnotationCountDownTimerView timerView;

    /**
     * Set by bind; getDuration reads it when the poll has no end time.
     */
    private Annotation timerSource;
    protected AnswerAdapter.OnAnswerSelectedListener listener;
    /**
     * Kept so resetItem can refresh the rows after a reset.
     */
    private RecyclerView.Adapter adapter;
    private Poll item;

    public BaseAnnotationSheet(Context context, long elapsedTime, AnswerAdapter.OnAnswerSelectedListener listener) {
        super(context);
        this.elapsedTime = elapsedTime;
        // getLayoutId runs here, during construction and before a subclass's own fields are
        // initialized, so an override must not rely on them.
        setContentView(getLayoutId());
        this.closeView = findViewById(R2.id.close);
        this.questionView = findViewById(R2.id.question);
        this.answersView = findViewById(R2.id.answers);
        this.titleView = findViewById(R2.id.title);
        this.sizeLayout = findViewById(R2.id.sheet_layout);
        this.counterView = findViewById(R2.id.counter);
        this.timerView = findViewById(R2.id.timer);
        // Views checked for null here may be missing from a layout, but setTitle, setCounterText,
        // startCountDown and postOnUi use theirs without a check.
        if (timerView != null) {
            timerView.setProgressDrawable(R2.drawable.timer_progress);
        }
        if (sizeLayout != null) {
            sizeLayout.setOnSizeChangedListener(this::onInsetsChanged);
        }
        this.listener = listener;
    }

    public void bind(Poll item, Annotation annotation) {
        this.timerSource = annotation;
        this.item = item;
        setupItem(item);
    }

    protected void setupItem(Poll item) {
        this.item = item;
        if (closeView != null) {
            closeView.setOnClickListener(this::onCloseClicked);
        }
        if (questionView != null) {
            questionView.setText(item.getDescription());
        }
        if (answersView != null) {
            answersView.setLayoutManager(createLayoutManager());
            final RecyclerView.ItemDecoration decoration = createItemDecoration();
            if (decoration != null) {
                answersView.addItemDecoration(decoration);
            }
            adapter = createAdapter();
            answersView.setAdapter(adapter);
        }
        if (timerView != null) {
            // Hidden on every setup; only startCountDown shows it.
            timerView.setVisibility(View.GONE);
        }
    }

    private void onCloseClicked(View v) {
        // hide keeps the dialog for later use rather than dismissing it.
        hide();
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    protected void setCounterText(int current, int total) {
        // For example, 2 and 5 are passed as the two format arguments of the counter string.
        counterView.setText(getContext().getResources().getString(R2.string.answers_counter, current, total));
    }

    /**
     * The timer runs only when duration exceeds elapsedTime. For example, 30 against 10 shows it,
     * while 10 against 10 resets the item at once. Both values are narrowed to int for the view.
     * The skip path resets the stored item, not the argument.
     */
    protected void startCountDown(Poll item) {
        final long duration = getDuration(item);
        if (duration - elapsedTime > 0) {
            timerView.setVisibility(View.VISIBLE);
            timerView.setListener(() -> onTimerFinished(item));
            timerView.startCountDown((int) duration, (int) elapsedTime);
        } else {
            skipTimer(this.item);
        }
    }

    /**
     * Does nothing once the sheet is no longer showing, so a timer ending after close leaves the
     * poll unchanged.
     */
    private void onTimerFinished(Poll item) {
        if (isShowing()) {
            timerView.reset();
            resetItem(item);
        }
    }

    // An end time of -1 means the item has none of its own, so the annotation's duration is used.
    private long getDuration(Poll item) {
        // timerSource is null until bind, so this needs bind to have run.
        return item.getEndTime() == -1 ? timerSource.getDuration() : item.getEndTime();
    }

    private void resetItem(Poll item) {
        // Clears the poll's multiple flag, then rebinds every row so the change shows.
        item.setMultiple(false);
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void skipTimer(Poll item) {
        timerView.setVisibility(View.GONE);
        resetItem(item);
    }

    protected int getLayoutId() {
        return R2.layout.annotation_sheet;
    }

    protected final void postOnUi(Runnable action) {
        // Queues the action on the UI thread through the size-listening layout, so that layout
        // must exist.
        sizeLayout.post(action);
    }

    public Poll getItem() {
        return item;
    }

    /**
     * Hook fed by the layout's size-change listener; does nothing here.
     */
    protected void onInsetsChanged(int l, int t, int r, int b) {
    }

    protected abstract RecyclerView.Adapter createAdapter();

    protected abstract RecyclerView.LayoutManager createLayoutManager();

    /**
     * Returning null, the default, adds no decoration.
     */
    protected RecyclerView.ItemDecoration createItemDecoration() {
        return null;
    }
}
