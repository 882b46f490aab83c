/*
 * Shows each poll option as a row with its text and its share of all votes as a percentage.
 * setItems copies the options and sums their votes once. onBindViewHolder then passes that total
 * to ResultViewHolder.bindOption for every row. Row taps go to an optional OnItemClickListener.
 * setItems does not notify the RecyclerView, so the caller must refresh it afterwards.
 */
package ru.ok.video.annotations.ux.annotation.answer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.ok.video.annotations.R;
import ru.ok.video.annotations.item.poll.PollOption;
import ru.ok.video.annotations.ux.util.TimeFormatUtils;

public class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ResultViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View v);
    }

    private final List<PollOption> items = new ArrayList<>();
    private int totalVotes;
    private OnItemClickListener listener;
    /**
     * Read only in onCreateViewHolder, so it decides whether a row gets a click handler at the
     * moment that row's view is created.
     */
    private boolean clickable = true;
    private final LayoutInflater inflater;

    public ResultAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public ResultViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        final View view = inflater.inflate(R.layout.answerLayout, viewGroup, false);
        if (clickable) {
            view.setOnClickListener(v -> onItemClicked(v));
        }
        return new ResultViewHolder(view);
    }

    private void onItemClicked(View view) {
        // With no listener set, a tap on a row does nothing.
        if (listener != null) {
            listener.onItemClick(view);
        }
    }

    @Override
    public void onBindViewHolder(ResultViewHolder viewHolder, int i) {
        viewHolder.bindOption(items.get(i), totalVotes);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setItems(Collection<PollOption> options) {
        items.clear();
        items.addAll(options);
        // The total is rebuilt on each call so it matches the new list; an empty collection leaves
        // it at 0.
        totalVotes = 0;
        for (PollOption option : options) {
            totalVotes += option.getVotes();
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public static class ResultViewHolder extends RecyclerView.ViewHolder {

        private final TextView titleView;
        private final TextView votesView;

        public ResultViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.resultTitleView);
            votesView = itemView.findViewById(R.id.votesView);
        }

        public void bindOption(PollOption option, int totalVotes) {
            titleView.setText(option.getText());
            // share of all votes, in percent
            final String votesText = totalVotes == 0 ? "0" : TimeFormatUtils.formatDecimal(option.getVotes() / (totalVotes / 100.0));
            votesView.setText(votesText);
        }
    }

}
