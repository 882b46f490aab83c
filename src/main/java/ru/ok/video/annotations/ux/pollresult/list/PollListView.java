/*
 * Lists every option of a poll with its vote percentage in a vertical RecyclerView inside the
 * annotation view. init sets up a ResultAdapter whose row taps come back to this view's
 * onItemClick. bindAnnotation loads the poll's options into that adapter.
 */
package ru.ok.video.annotations.ux.pollresult.list;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.ok.video.annotations.R;
import ru.ok.video.annotations.item.poll.Poll;
import ru.ok.video.annotations.item.poll.PollResult;
import ru.ok.video.annotations.ux.annotation.answer.ResultAdapter;
import ru.ok.video.annotations.ux.pollresult.PollResultView;

public class PollListView extends PollResultView {

	private ResultAdapter adapter;
	private RecyclerView resultList;

	@Override
	protected int getLayoutId() {
		return R.layout.pollListLayout;
	}

	public PollListView(Context context) {
		super(context);
	}

	@Override
	protected int getBottomSheetTitle() {
		return R.string.listTitle;
	}

	@Override
	protected void init(Context context) {
		super.init(context);
		resultList = findViewById(R.id.resultList);
		final LinearLayoutManager layoutManager = new LinearLayoutManager(context, RecyclerView.VERTICAL, false);
		resultList.setLayoutManager(layoutManager);
		adapter = new ResultAdapter(context);
		adapter.setOnItemClickListener(this);
		resultList.setAdapter(adapter);
	}

	@Override
	protected void bindAnnotation(PollResult annotation) {
		final Poll poll = annotation.getPoll();
		// Without a poll, the rows from the previous binding stay on screen.
		if (poll != null) {
			adapter.setItems(poll.getOptions());
			// setItems does not notify the adapter, so this refresh is needed before the new rows
			// and totals appear.
			adapter.notifyDataSetChanged();
		}
	}
}
