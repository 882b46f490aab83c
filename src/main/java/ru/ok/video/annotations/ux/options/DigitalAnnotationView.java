/*
 * Shows a digital-type poll annotation whose answer is picked from a bottom sheet. While the poll
 * is open, the question text shows the description. Once showTimerDefault runs with a selected
 * option, the image is replaced by that option's text in the question-mark view on a rounded
 * background. createAnswerDialog builds an OptionsPanel that lists the options in a grid. The grid
 * gains a logo footer when the annotation source's params hold a non-empty "imageUrl", and a
 * chosen option goes to handleAnswer.
 */
package ru.ok.video.annotations.ux.options;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.ok.video.annotations.R2;
import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.model.AnnotationInfo;
import ru.ok.video.annotations.item.poll.Poll;
import ru.ok.video.annotations.item.poll.PollOption;
import ru.ok.video.annotations.ux.AnnotationView;
import ru.ok.video.annotations.ux.BaseQuestionPollView;
import ru.ok.video.annotations.ux.Factory;
import ru.ok.video.annotations.ux.sheet.AnswerAdapter;
import ru.ok.video.annotations.ux.sheet.BaseAnnotationSheet;
import ru.ok.video.annotations.ux.util.ViewUtils;
import ru.ok.video.annotations.ux.b.view.compact.RoundedBackgroundDrawable;

public class DigitalAnnotationView extends BaseQuestionPollView {

    /**
     * Passed on to every OptionsPanel, which gives it to ComposedAdapter to render the logo
     * footer.
     */
    private Factory<AnnotationView> factory;

    public DigitalAnnotationView(Context context, Factory<AnnotationView> factory) {
        super(context);
        this.factory = factory;
        // The hint stays hidden; showQuestion puts the description in questionView instead.
        hintView.setVisibility(GONE);
    }

    @Override
    protected Poll.PollType getQuestionType() {
        return Poll.PollType.DIGITAL;
    }

    @Override
    protected void showQuestion(@NonNull Poll poll, boolean showFinishActionView) {
        super.showQuestion(poll, showFinishActionView);
        questionView.setVisibility(VISIBLE);
        questionView.setText(poll.getDescription());
    }

    @Override
    protected void showTimerDefault(@NonNull Poll poll, boolean showFinishActionView) {
        super.showTimerDefault(poll, showFinishActionView);
        PollOption option = poll.getSelectedOption();
        // With no selected option, the superclass result is left as is.
        if (option != null) {
            imageView.setVisibility(GONE);
            questionMarkView.setVisibility(VISIBLE);
            questionView.setVisibility(VISIBLE);
            questionMarkView.setText(option.getText());
            Drawable bg = new RoundedBackgroundDrawable(getResources().getColor(R2.color.annotation_background));
            container.setBackground(bg);
            questionView.setText(poll.getDescription());
        }
    }

    @NonNull
    @Override
    protected BaseAnnotationSheet createAnswerDialog(@NonNull final Poll item) {
        String logo = getLogo();
        // The logo and elapsed time are read when the dialog is created; a selection is routed
        // back with the poll captured here.
        BaseAnnotationSheet panel = new OptionsPanel(getContext(), getElapsedTime(), logo, option -> onAnswerSelected(item, option), factory);
        panel.bind(item, getAnnotation());
        return panel;
    }

    private void onAnswerSelected(@NonNull Poll poll, @NonNull PollOption option) {
        handleAnswer(option, poll);
    }

    @Nullable
    private String getLogo() {
        Annotation annotation = getAnnotation();
        if (annotation != null) {
            AnnotationInfo info = annotation.getSource();
            if (info != null) {
                // A missing key yields null, and the sheet then shows no footer; a non-String
                // value would make this cast throw ClassCastException.
                return (String) info.getParams().get("imageUrl");
            }
        }
        return null;
    }

    private static class OptionsPanel extends BaseAnnotationSheet {

        /**
         * Kept so onInsetsChanged can change the column count later.
         */
        private GridLayoutManager layoutManager;
        private String logo;
        private Factory<AnnotationView> factory;

        @Override
        protected int getLayoutId() {
            return R2.layout.digital_options_sheet;
        }

        OptionsPanel(Context context, long elapsedTime, @Nullable String logo, AnswerAdapter.OnAnswerSelectedListener listener, Factory<AnnotationView> factory) {
            super(context, elapsedTime, listener);
            this.logo = logo;
            this.factory = factory;
        }

        @Override
        protected RecyclerView.Adapter createAdapter() {
            OptionsAdapter adapter = new OptionsAdapter(getItem(), listener);
            // TextUtils.isEmpty treats both null and "" as empty, so either one gives the plain
            // adapter without a footer.
            if (!TextUtils.isEmpty(logo)) {
                return new ComposedAdapter(logo, adapter, factory);
            }
            return adapter;
        }

        @Override
        protected void onInsetsChanged(int left, int top, int right, int bottom) {
            super.onInsetsChanged(left, top, right, bottom);

            // The left inset, converted to dp, is the measure compared against the threshold. For
            // example, 455 gives four columns and 456 gives six.
            final int available = (int) ViewUtils.pxToDp(getContext(), left);

            // six columns from 456dp on, four below
            if (available < 456) {
                postOnUi(this::setSmallSpan);
            } else {
                postOnUi(this::setLargeSpan);
            }
        }

        private void setLargeSpan() {
            layoutManager.setSpanCount(6);
        }

        private void setSmallSpan() {
            layoutManager.setSpanCount(4);
        }

        @Override
        protected RecyclerView.LayoutManager createLayoutManager() {
            // Starts with four columns, the small layout, until insets report otherwise.
            layoutManager = new GridLayoutManager(getContext(), 4);
            return layoutManager;
        }

        @Override
        protected RecyclerView.ItemDecoration createItemDecoration() {
            // 12 dp is converted to pixels here; SpacingDecoration gives half of it to each side,
            // so neighbouring options end up 12 dp apart.
            return new SpacingDecoration(4, ViewUtils.dpToPx(getContext(), 12.0f));
        }

        @Override
        protected void setupItem(Poll item) {
            super.setupItem(item);
            // The sheet title switches once the poll is finished.
            if (item.getFinished()) {
                setTitle(R2.string.digital_sheet_title_finished);
            } else {
                setTitle(R2.string.digital_sheet_title);
            }
        }
    }
}
