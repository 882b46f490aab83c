/*
 * Shows a poll's selected option as a single card. The title depends on whether the poll is
 * finished and anonymous. The subtitle is the option's text. The background and icon turn positive
 * or negative depending on whether that option is correct. The same title logic feeds both the
 * card and the bottom sheet.
 */
package ru.ok.video.annotations.ux.pollresult.detail;

import android.content.Context;
import android.view.View;

import ru.ok.video.annotations.R;
import ru.ok.video.annotations.item.poll.Poll;
import ru.ok.video.annotations.item.poll.PollOption;
import ru.ok.video.annotations.item.poll.PollResult;
import ru.ok.video.annotations.ux.pollresult.PollResultView;
import ru.ok.video.annotations.ux.b.view.compact.RoundedBackgroundDrawable;

public class PollDetailView extends PollResultView {

	public PollDetailView(Context context) {
		super(context);
	}

	@Override
	protected int getBottomSheetTitle() {
		return resolveTitle(getAnnotation());
	}

	private int resolveTitle(PollResult annotation) {
		final Poll poll = annotation.getPoll();
		// A missing poll counts as active; a finished poll takes either the anonymous or the
		// normal finished title.
		if (poll != null && poll.getFinished()) {
			return poll.getAnonymous() ? R.string.finishedAnonymousTitle : R.string.finishedTitle;
		} else {
			return R.string.activeTitle;
		}
	}

	@Override
	protected void bindAnnotation(PollResult result) {

		final Poll poll = result.getPoll();
		iconView.setVisibility(View.VISIBLE);
		titleView.setText(resolveTitle(result));

		// With no poll, only the title and the icon's visibility change, and the earlier
		// background stays.
		if (poll != null) {
			final PollOption option = poll.getSelectedOption();
			if (option != null) {
				if (option.getCorrect()) {
					showPositiveState(poll);
				} else {
					showNegativeState(poll);
				}
				subtitleView.setText(option.getText());
			} else {
				// Having no selected option counts as negative and leaves the subtitle as it was.
				showNegativeState(poll);
			}
		}
	}

	private void showPositiveState(Poll poll) {
		final RoundedBackgroundDrawable drawable = new RoundedBackgroundDrawable(getResources().getColor(R.color.positiveColor));
		contentView.setBackground(drawable);
		iconView.setVisibility(View.VISIBLE);
		iconView.setImageResource(R.drawable.positiveIcon);
	}

	private void showNegativeState(Poll poll) {
		contentView.setBackground(new RoundedBackgroundDrawable(getResources().getColor(R.color.negativeColor)));
		iconView.setImageResource(R.drawable.negativeIcon);
		iconView.setVisibility(View.VISIBLE);
	}
}
