/*
 * Base adapter for a poll's answers: one row per option, each holder bound with the poll and its
 * option, plus a hook that forwards a chosen option to the listener if one is set. Subclasses
 * create the holders.
 */
package ru.ok.video.annotations.ux.sheet;

import androidx.recyclerview.widget.RecyclerView;

import ru.ok.video.annotations.item.poll.Poll;
import ru.ok.video.annotations.item.poll.PollOption;

public abstract class AnswerAdapter extends RecyclerView.Adapter<AnswerViewHolder> {

    private final Poll item;
    private final OnAnswerSelectedListener listener;

    public AnswerAdapter(Poll item, OnAnswerSelectedListener listener) {
        super();
        this.item = item;
        this.listener = listener;
    }

    protected Poll getItem() {
        return item;
    }

    @Override
    public int getItemCount() {
        // For example, a poll with three options yields positions 0 to 2.
        return getItem().getOptions().size();
    }

    protected void notifyAnswerSelected(PollOption answer) {
        // A null listener is allowed; selections are then dropped.
        if (listener != null) {
            listener.onAnswerSelected(answer);
        }
    }

    @Override
    public void onBindViewHolder(AnswerViewHolder holder, int position) {
        Poll item = getItem();
        holder.bind(item, item.getOptions().get(position));
    }

    public interface OnAnswerSelectedListener {
        void onAnswerSelected(PollOption answer);
    }
}
