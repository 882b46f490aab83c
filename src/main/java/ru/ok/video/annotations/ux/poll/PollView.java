/*
 * Result annotation for a poll set. It labels the inline card by the result's state and, when the
 * base class asks for a sheet, opens a PollResultDialog built from the current annotation. The
 * button found in init hides the sheet and then forwards the tap to the click action from the base
 * class, if one is set. The render factory is kept only to hand to each new dialog.
 */
package ru.ok.video.annotations.ux.poll;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import ru.ok.video.annotations.R2;
import ru.ok.video.annotations.model.AnnotationType;
import ru.ok.video.annotations.item.poll.PollSetResult;
import ru.ok.video.annotations.ux.AnnotationView;
import ru.ok.video.annotations.ux.Factory;
import ru.ok.video.annotations.ux.b.view.compact.RoundedBackgroundDrawable;
import ru.ok.video.annotations.ux.result.AnnotationResultView;

public class PollView extends AnnotationResultView<PollSetResult> implements View.OnClickListener {
    private final Factory<AnnotationView> renderFactory;
    private Button actionButton;

    public PollView(Context context, Factory<AnnotationView> renderFactory) {
        super(context);
        this.renderFactory = renderFactory;
    }

    @Override
    protected void init(Context context) {
        super.init(context);
        actionButton = findViewById(R2.id.poll_result_button);
        actionButton.setOnClickListener(this);
    }

    @Override
    protected String getLogParam() {
        return String.valueOf(getAnnotation().getVotes());
    }

    @Override
    protected int getLayoutId() {
        return R2.layout.annotation_poll_result;
    }

    @Override
    protected void bindAnnotation(PollSetResult annotation) {
        iconView.setImageResource(R2.drawable.ic_poll_result);
        contentView.setBackground(new RoundedBackgroundDrawable(getResources().getColor(R2.color.poll_result_background)));
        // Validity is checked before finished state, so a valid finished result still shows the
        // correct title; anything neither valid nor finished shows the in-progress title.
        if (annotation.getValid())
            titleView.setText(R2.string.poll_result_correct);
        else if (annotation.getFinished())
            titleView.setText(R2.string.poll_result_finished);
        else
            titleView.setText(R2.string.poll_result_in_progress);
    }

    @Override
    protected AnnotationType getAnnotationType() {
        return AnnotationType.POLL_SET_RESULT;
    }

    @Override
    public void onClick(final View v) {
        // The sheet is hidden first, and only then does the optional click action receive the same
        // view.
        hideSheet();
        View.OnClickListener clickAction = getClickAction();
        if (clickAction != null)
            clickAction.onClick(v);
    }

    @Override
    protected BottomSheetDialog createBottomSheet() {
        PollSetResult annotation = getAnnotation();
        // A new dialog is built on each request, bound to whatever annotation is current at that
        // moment.
        return new PollResultDialog(getContext(), annotation, renderFactory);
    }
}
