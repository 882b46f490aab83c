/*
 * Lists a poll's options as clickable text items, one OptionViewHolder per option. Binding sets
 * each option's text and selected state, and attaches a click handler only while the poll is
 * unfinished. A click on an open poll marks the poll finished, selects the option, notifies the
 * listener and refreshes every row, so each row rebinds without a click handler.
 * createOptionHolder is public so ComposedAdapter can build option rows too.
 */
package ru.ok.video.annotations.ux.options;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ru.ok.video.annotations.R2;
import ru.ok.video.annotations.item.poll.Poll;
import ru.ok.video.annotations.item.poll.PollOption;
import ru.ok.video.annotations.ux.sheet.AnswerAdapter;
import ru.ok.video.annotations.ux.sheet.AnswerViewHolder;

public class OptionsAdapter extends AnswerAdapter {

    @Override
    public AnswerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createOptionHolder(parent, viewType);
    }

    public OptionsAdapter(Poll item, OnAnswerSelectedListener listener) {
        super(item, listener);
    }

    public AnswerViewHolder createOptionHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R2.layout.digital_option_item, parent, false);
        return new OptionViewHolder(view);
    }

    class OptionViewHolder extends AnswerViewHolder implements View.OnClickListener {

        private TextView label;

        public OptionViewHolder(View itemView) {
            super(itemView);
            // The inflated item layout's root must be a TextView, or this cast fails.
            label = (TextView) itemView;
        }

        @Override
        public void bind(Poll item, PollOption option) {
            super.bind(item, option);
            label.setText(option.getText());
            label.setSelected(option.getSelected());
            // Reads the finished flag from the holder's poll, so after one answer every rebind
            // drops the handler.
            if (getItem().getFinished()) {
                this.itemView.setOnClickListener(null);
            } else {
                this.itemView.setOnClickListener(this);
            }
        }

        private void select(PollOption answer, @NonNull Poll item) {
            // The guard makes any tap after the first a no-op, even before the rows rebind.
            if (!item.getFinished()) {
                item.setFinished(true);
                answer.select();
                // Marked directly so the tapped row shows as selected before the refresh.
                label.setSelected(true);

                notifyAnswerSelected(answer);
                // The full refresh rebinds every row so all of them lose their click handlers.
                notifyDataSetChanged();
            }
        }

        @Override
        public void onClick(View v) {
            select(getAnswer(), getItem());
        }
    }
}
