/*
 * Base view for poll-result annotations. It reports itself as POLL_RESULT and, on request, builds
 * a bottom sheet that lists the poll's options with their results. Subclasses supply the sheet
 * title. The poll's maximum number of choices serves as the log parameter for click tracking. As a
 * ResultAdapter.OnItemClickListener, it turns a row tap into a tracked click followed by the
 * configured click action.
 */
package ru.ok.video.annotations.ux.pollresult;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import ru.ok.video.annotations.model.AnnotationType;
import ru.ok.video.annotations.item.poll.Poll;
import ru.ok.video.annotations.item.poll.PollResult;
import ru.ok.video.annotations.ux.result.AnnotationResultView;
import ru.ok.video.annotations.ux.annotation.answer.ResultAdapter;
import ru.ok.video.annotations.ux.answer.option.PollOptionAdapter;
import ru.ok.video.annotations.ux.sheet.AnswerAdapter;
import ru.ok.video.annotations.ux.sheet.AnswerViewHolder;
import ru.ok.video.annotations.ux.sheet.BaseAnnotationSheet;

public abstract class PollResultView extends AnnotationResultView<PollResult> implements ResultAdapter.OnItemClickListener {

	public PollResultView(Context context) {
		super(context);
	}

	@Override
	protected AnnotationType getAnnotationType() {
		return AnnotationType.POLL_RESULT;
	}

	@Override
	protected BottomSheetDialog createBottomSheet() {
		// No answer listener is passed, so the sheet reports no selections.
		final BottomSheet bottomSheet = new BottomSheet(getContext(), null, getBottomSheetTitle());
		bottomSheet.bind(getAnnotation().getPoll(), getAnnotation());
		return bottomSheet;
	}

	protected abstract int getBottomSheetTitle();

	@Override
	protected String getLogParam() {
		return String.valueOf(getAnnotation().getPoll().getMaxChoices());
	}

	@Override
	public void onItemClick(View v) {
		trackClick(getLogParam());
		final View.OnClickListener clickAction = getClickAction();
		if (clickAction != null) {
			// The click action receives this view as its source, not the tapped row.
			clickAction.onClick(this);
		}
	}

	public static class BottomSheet extends BaseAnnotationSheet {

		private int title;

		BottomSheet(Context context, AnswerAdapter.OnAnswerSelectedListener itemClickListener, int title) {
			super(context, -1L, itemClickListener);
			this.title = title;
		}

		@Override
		protected RecyclerView.Adapter<AnswerViewHolder> createAdapter() {
			// Single-choice mode stops PollOptionAdapter from casting votes, and mode 0 always
			// shows the vote shares.
			return new PollOptionAdapter(getItem(), null, true, 0);
		}

		@Override
		protected RecyclerView.LayoutManager createLayoutManager() {
			return new LinearLayoutManager(getContext());
		}

		@Override
		protected void setupItem(Poll item) {
			super.setupItem(item);
			setTitle(title);
		}
	}

}
