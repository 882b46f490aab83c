/*
 * Row holder that keeps the poll and option it was last bound to; both are null before the first
 * bind and are replaced when the row is reused.
 */
package ru.ok.video.annotations.ux.sheet;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import ru.ok.video.annotations.item.poll.Poll;
import ru.ok.video.annotations.item.poll.PollOption;

public class AnswerViewHolder extends RecyclerView.ViewHolder {

    private Poll item;
    private PollOption answer;

    public AnswerViewHolder(View itemView) {
        super(itemView);
    }

    public void bind(Poll item, PollOption answer) {
        this.item = item;
        this.answer = answer;
    }


    public Poll getItem() {
        return item;
    }

    public PollOption getAnswer() {
        return answer;
    }
}
