/*
 * Shows the feedback feed as a paged list built on ScrollPagingFragment, with a FeedbackAdapter
 * that reports clicks back to this fragment and data from FeedbackActorsLoader. After each load it
 * turns paging on only when the loader's cache is valid, wires up the empty view, and attaches a
 * scroll listener. That listener refreshes once the list is at the top while MainActivity shows a
 * feedback badge. Adapter clicks open a user profile, the player or the comments screen.
 * scrollToTopAndRefresh is the shared refresh path: scroll to the first item, reload through the
 * base class, and zero the badge.
 */
package ru.ok.streamer.ui.feedback;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ok.android.api.a.feedback.FeedbackActorsLoader;
import ok.android.api.a.movies.ListResult;

import ru.ok.live.R;
import ru.ok.feed.channelevent.ChannelEvent;
import ru.ok.comments.model.Comment;
import ru.ok.comments.model.DiscussionInfo;
import ru.ok.model.User;
import ru.ok.api.video.model.Video;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.list.ScrollPagingFragment;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.stats.ScrollListener;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.comments.comments.CommentsActivity;
import ru.ok.streamer.ui.feeds.FeedRefreshListener;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.player.PlayerActivity;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.widget.EmptyViewPresets;
import ru.ok.streamer.ui.widget.MovieItemDecoration;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

public class FeedbackFragment extends ScrollPagingFragment implements FeedbackAdapter.FeedbackListener, FeedRefreshListener {

	/**
	 * Static, so all instances share one tracker. onViewCreated attaches it and onDestroyView
	 * detaches it.
	 */
	private static final ScrollListener feedbackTracker = new ScrollListener(VideoSource.feedback.name());

	private final RecyclerView.OnScrollListener topRefreshListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			super.onScrolled(recyclerView, dx, dy);
			// scrollToTopAndRefresh sets the badge to 0, so hasBadge turns false and later scrolls
			// do not refresh again.
			if (isAtTop() && hasBadge()) {
				scrollToTopAndRefresh();
			}
		}
	};



	public static FeedbackFragment newInstance() {
		return new FeedbackFragment();
	}

	@Override
	protected RecyclerView.Adapter createAdapter() {
		return createFeedbackAdapter();
	}

	@NonNull
	protected FeedbackAdapter createFeedbackAdapter() {
		FeedbackAdapter adapter = new FeedbackAdapter();
		adapter.setListener(this);
		return adapter;
	}

	@Override
	protected Loader<ListResult<ChannelEvent>> createLoader(Bundle bundle) {
		// The bundle is not used; every load builds a fresh FeedbackActorsLoader.
		return new FeedbackActorsLoader(getActivity());
	}



	@Override
	protected int getLayoutResId() {
		return R.layout.fragment_base_recycle_empty_match_parent;
	}

	@Override
	protected boolean isRefreshEnabled() {
		return true;
	}

	@Override
	public void onLoadFinished(Loader loader, ListResult data) {
		super.onLoadFinished(loader, data);

		FeedbackActorsLoader actorsLoader = (FeedbackActorsLoader) loader;
		// The cast relies on createLoader returning FeedbackActorsLoader. Paging stays off while
		// the loader's cache is not valid.
		scrollListener.setEnabled(actorsLoader.isCacheValid());

		emptyView.setHighlightButton(isHighlightTab());
		emptyView.setImageClickListener(this::onImageClicked);

		// Removing before adding keeps repeated loads from stacking copies of the same listener.
		recyclerView.removeOnScrollListener(topRefreshListener);
		recyclerView.addOnScrollListener(topRefreshListener);
	}

	private void onImageClicked(View view) {
		scrollToTopAndRefresh();
	}

	private boolean hasBadge() {
		FragmentActivity activity = getActivity();
		// Only a MainActivity host has a badge; any other host returns false, so the list never
		// refreshes itself on scroll.
		return activity instanceof MainActivity && ((MainActivity) activity).getFeedbackBadge().getBadgeNumber() > 0;
	}

	@Override
	protected void onEmptyViewButtonClick() {
		// When the empty view shows this fragment's own preset, the button clears MainActivity's
		// promo data instead of running the base behavior.
		if (isHighlightTab()) {
			FragmentActivity activity = getActivity();
			if (activity instanceof MainActivity) {
				((MainActivity) activity).clearPromoData();
			}
		} else {
			super.onEmptyViewButtonClick();
		}
	}

	private boolean isHighlightTab() {
		return emptyView != null && emptyView.getType() == getEmptyViewType();
	}

	@Override
	protected SmartEmptyViewAnimated.ViewType getEmptyViewType() {
		return EmptyViewPresets.feedbacksNotFound;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		recyclerView.addItemDecoration(new MovieItemDecoration(getActivity()));

		if (getActivity() instanceof MainActivity) {
			// Bottom padding is the bar height minus its shadow; for example, a 60 px bar with a 4
			// px shadow gives 56 px. With clipToPadding off, rows scroll into that space, so the
			// last item can rise above the bottom bar.
			int extraPadding = getResources().getDimensionPixelSize(R.dimen.bottom_bar_full_height) -
					getResources().getDimensionPixelSize(R.dimen.bottom_bar_shadow_height);
			recyclerView.setPadding(0, 0, 0, extraPadding);
			recyclerView.setClipToPadding(false);
		}

		recyclerView.addOnScrollListener(feedbackTracker);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Detaching here keeps the shared static tracker from staying on the destroyed view's
		// RecyclerView.
		recyclerView.removeOnScrollListener(feedbackTracker);
	}

	@Override
	public void openUser(User user) {
		ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.open_user_profile_full, VideoSource.feedback);
		// Logs the click before opening the profile; openVideo does no such logging.
		UserProfileActivity.start(getActivity(), user.uid, user, false);
	}

	@Override
	public void openVideo(Video video) {
		new PlayerActivity.Builder(video.id, VideoSource.feedback.name())
				.setMovieBackground(video.getTag(UiUtils.createOptions(getContext())))
				.start(getActivity());
	}

	@Override
	public void openComments(DiscussionInfo discussion, Comment comment) {
		ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.feedback_comment, VideoSource.feedback);
		// The comments screen opens on the given discussion with the tapped comment's id.
		CommentsActivity.start(getActivity(), discussion.id, discussion.type, comment.id);
	}

	@Override
	public void onRefresh() {
		// Every refresh goes through scrollToTopAndRefresh. The reload itself is super.onRefresh
		// there, because calling this.onRefresh would recurse.
		scrollToTopAndRefresh();
	}

	public void scrollToTopAndRefresh() {
		// Does nothing while the fragment has no RecyclerView.
		if (recyclerView != null) {
			recyclerView.smoothScrollToPosition(0);
			super.onRefresh();
			FragmentActivity activity = getActivity();
			if (activity instanceof MainActivity) {
				((MainActivity) activity).getFeedbackBadge().setBadgeNumber(0);
			}
		}
	}


	public boolean isAtTop() {
		// Assumes a LinearLayoutManager. A result of 0 means the first item is at least partly on
		// screen.
		return ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition() == 0;
	}


}
