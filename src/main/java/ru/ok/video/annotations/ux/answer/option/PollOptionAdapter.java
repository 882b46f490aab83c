/*
 * Renders a poll's options as rows with a title, a selection mark, a progress bar and a
 * percentage, and lets a tap cast a vote. bind chooses one of two paths. bindVoted colours rows by
 * correct and wrong answers. bindUnvoted shows vote shares only when isRevealed allows. Both paths
 * end in bindProgress or setProgressState. A tap goes through onClick to handleVote, which marks
 * the poll finished, selects the option, notifies the listener and rebinds every row; the finished
 * flag must change before that refresh so the rows show results.
 */
package ru.ok.video.annotations.ux.answer.option;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import ru.ok.video.annotations.R;
import ru.ok.video.annotations.item.poll.Poll;
import ru.ok.video.annotations.item.poll.PollOption;
import ru.ok.video.annotations.ux.sheet.AnswerAdapter;
import ru.ok.video.annotations.ux.sheet.AnswerAdapter.OnAnswerSelectedListener;
import ru.ok.video.annotations.ux.sheet.AnswerViewHolder;
import ru.ok.video.annotations.ux.util.TimeFormatUtils;

public class PollOptionAdapter extends AnswerAdapter {

    /**
     * When true, handleVote never casts a vote, and DIGITAL or QUESTION polls are drawn with
     * correct and wrong markings.
     */
    private final boolean singleChoice;
    private final int mode;

    // mode 0 always shows the results, mode 2 only once the poll is finished
    private boolean isRevealed() {
        return mode==0 || (mode==2 && getItem().getFinished());
    }

    private boolean isDigitalInput() {
        return singleChoice &&
                (getItem().getType()== Poll.PollType.DIGITAL ||
                        getItem().getType()== Poll.PollType.QUESTION);
    }


    public PollOptionAdapter(Poll item, OnAnswerSelectedListener listener, boolean singleChoice, int mode) {
        super(item, listener);
        this.singleChoice = singleChoice;
        this.mode = mode;
    }


    @Override
    public OptionHolder onCreateViewHolder(ViewGroup container, int type) {
        final View view = LayoutInflater.from(container.getContext()).inflate(R.layout.pollOptionLayout, container, false);
        return new OptionHolder(view);
    }

    class OptionHolder extends AnswerViewHolder implements View.OnClickListener {

        private TextView titleView;
        private ProgressBar progressBar;
        private TextView percentView;
        private ImageView imageView;

        public OptionHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            titleView = view.findViewById(R.id.titleView);
            progressBar = view.findViewById(R.id.progressBar);
            percentView = view.findViewById(R.id.percentView);
            imageView = view.findViewById(R.id.imageView);

            final Poll poll = getItem();
            // Rows lose their default background in single-choice adapters or in polls with
            // multiple answers; the null check covers a poll that is not yet available.
            if (singleChoice || poll != null && poll.getMultiple()) {
                view.setBackground(null);
            }
        }

        @Override
        public void bind(Poll poll, PollOption option) {
            super.bind(poll, option);
            titleView.setText(option.getText());

            imageView.setVisibility(option.getSelected() ? View.VISIBLE : View.GONE);

            // The percentage is hidden only on the bindUnvoted path while results are unrevealed;
            // bindProgress makes it visible again whenever it runs.
            if (!isDigitalInput() && !isRevealed()) {
                percentView.setVisibility(View.GONE);
            } else {
                percentView.setVisibility(View.VISIBLE);
            }
            if (isDigitalInput()) {
                bindVoted(option, poll.getVoteCount());
            } else {
                bindUnvoted(option, poll.getVoteCount());
            }
        }

        private void bindVoted(PollOption option, int voteCount) {
            // A correct option is marked as correct even when it was not selected, so the right
            // answer stays visible next to a wrong pick.
            if (option.getCorrect()) {
                applyColors(R.drawable.correctIcon, R.color.selectedColor);
            } else if (option.getSelected()) {
                applyColors(R.drawable.wrongIcon, R.color.selectedColor);
            } else {
                applyColors(R.drawable.defaultIcon, R.color.defaultColor);
            }
            bindProgress(option, voteCount);
        }

        private void bindUnvoted(PollOption option, int voteCount) {
            if (option.getSelected()) {
                applyColors(R.drawable.selectedIcon, R.color.selectedColor);
            } else {
                applyColors(R.drawable.defaultIcon, R.color.defaultColor);
            }
            if (isRevealed()) {
                bindProgress(option, voteCount);
            } else {
                // While results are hidden, the bar shows only selection: its max is 1, full for
                // the selected option and empty for the others.
                setProgressState(option.getSelected());
            }
        }


        private void applyColors(int drawableRes, int colorRes) {
            progressBar.setProgressDrawable(getProgressDrawable(drawableRes));
            int selectedColor = itemView.getContext().getResources().getColor(colorRes);
            titleView.setTextColor(selectedColor);
            percentView.setTextColor(selectedColor);
        }

        private Drawable getProgressDrawable(int drawableRes) {
            return itemView.getContext().getResources().getDrawable(drawableRes);
        }

        private void setProgressState(boolean selected) {
            progressBar.setMax(1);
            if (selected) {
                setProgressValue(1);
            } else {
                setProgressValue(0);
            }
        }

        private void bindProgress(PollOption option, int voteCount) {
            int votes = option.getVotes();
            // The bar's range is the poll's total vote count, so 1 vote out of 4 fills a quarter
            // and shows 25%. With no votes the text falls back to "0" to avoid dividing by zero.
            progressBar.setMax(voteCount);
            setProgressValue(votes);
            percentView.setVisibility(View.VISIBLE);
            final String percentText = voteCount == 0 ? "0" : TimeFormatUtils.formatDecimal(votes / (double) voteCount * 100.0);
            percentView.setText(percentText + "%");
        }

        private void setProgressValue(int value) {
            // Animated progress exists only from API 24 (N); older devices set the value without
            // animation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                progressBar.setProgress(value, true);
            } else {
                progressBar.setProgress(value);
            }
        }

        private void handleVote(PollOption option, Poll poll) {
            // Only an unfinished poll in an adapter that is not single-choice takes a vote.
            // Setting finished first means a second tap is ignored, and with mode 2 the refresh
            // reveals the results.
            if (!poll.getFinished() && !singleChoice) {
                poll.setFinished(true);
                option.select();
                notifyAnswerSelected(option);
                // Refreshes all rows, not just this one, because the finished flag changes what
                // isRevealed returns for every option.
                notifyDataSetChanged();
            }
        }

        @Override
        public void onClick(View v) {
            // Taps count only for polls that allow multiple answers; for other polls the click is
            // ignored.
            if (getItem()!=null && getItem().getMultiple()) {
                handleVote(getAnswer(), getItem());
            }
        }
    }

}
