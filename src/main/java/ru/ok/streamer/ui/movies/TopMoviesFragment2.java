/*
 * Shows the top-streams list as a paged movie grid with a promo header and a row of top streamers
 * above it. The streamer row is loaded separately through loader id 100. wrapAdapter chains
 * TopStreamersAdapter over PromoHeaderAdapter over the base wrapped adapter, so streamer items
 * come before the paged movies. For that reason, preview callbacks put streamer logins first and
 * shift positions. Each batch delivered to addItems is remembered and triggers a redraw of stored
 * promos and scheduling of future promo pushes. Between onResume and onPause, live-stream counter
 * changes and regained connectivity can trigger a refresh.
 */
package ru.ok.streamer.ui.movies;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.util.Pair;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import ok.android.api.loader.LoadError;
import ok.android.api.channels.ChannelMovieLists;
import ok.android.api.channels.ChannelMovieResult;
import ok.android.api.channels.PromoLoader;
import ok.android.api.channels.TopStreamsLoader;
import ok.android.api.a.movies.ListResult;
import ok.android.counters.CounterManager;
import ok.android.counters.CounterType;
import ok.android.truetime.TrueTimeManager;

import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.model.User;
import ru.ok.api.video.model.MovieTag;
import ru.ok.api.video.model.Video;
import ru.ok.api.video.model.channel.GroupItem;
import ru.ok.api.video.model.channel.StreamerGroup;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.account.SessionLauncher;
import ru.ok.streamer.app.NetworkChangeReceiver;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.stats.ClickStats;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.stats.ScrollListener;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.main.MainActivity;
import ru.ok.streamer.ui.movies.adapters.MovieListAdapter;
import ru.ok.streamer.ui.movies.promo.PromoAlarmScheduler;
import ru.ok.streamer.ui.movies.promo.PromoHeaderAdapter;
import ru.ok.streamer.ui.movies.promo.PromoInfoActivity;
import ru.ok.streamer.ui.movies.promo.model.Promo;
import ru.ok.streamer.ui.movies.promo.model.PromoPush;
import ru.ok.streamer.ui.movies.promo.model.PromoResponse;
import ru.ok.streamer.ui.movies.promo.question.PromoQuestionActivity;
import ru.ok.streamer.ui.movies.promo.data.PromoStorage;
import ru.ok.streamer.ui.movies.list.TopMovieAdapter;
import ru.ok.streamer.ui.movies.list.TopStreamersAdapter;
import ru.ok.streamer.ui.player.PlayerActivity;
import ru.ok.streamer.ui.profile.group.GroupProfileActivity;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.top.TopStreamersActivity;
import ru.ok.streamer.ui.widget.EmptyViewPresets;
import ru.ok.streamer.ui.widget.MovieItemDecoration;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;
import ru.ok.streamer.utils.ResourceCache;

public final class TopMoviesFragment2 extends PagedMoviesFragment
        implements CounterManager.CounterListener, NetworkChangeReceiver.ConnectivityListener, TopStreamersAdapter.TopStreamersListener,
        PromoHeaderAdapter.PromoClickListener {

    /**
     * Static, so a single tracker tagged with the top source name is shared by every instance of
     * this fragment. onViewCreated adds it to each new recycler view, and onDestroyView removes it
     * again.
     */
    private static final ScrollListener topScrollTracker = new ScrollListener(VideoSource.top.name());
    /**
     * Both adapter fields are assigned only in wrapAdapter and are null before it runs, which is
     * why the callbacks below check them. The TopStreamersAdapter field is unrelated to the local
     * variable of the same name in createMovieListAdapter.
     */
    private PromoHeaderAdapter promoAdapter;
    private TopStreamersAdapter movieAdapter;

    /**
     * Holds the movies from the last addItems. onAvatarClick appends their ids after the
     * streamer logins.
     */
    private List<Video> promoItems = new ArrayList<>();
    /**
     * Registered in onResume and unregistered in onPause, so onConnectivityChanged fires only
     * while the fragment is resumed.
     */
    private NetworkChangeReceiver networkReceiver = new NetworkChangeReceiver();

    /**
     * Callbacks for the streamer-row loader. The paged grid below it gets its data from
     * createLoader instead.
     */
    private final LoaderManager.LoaderCallbacks<ChannelMovieResult> channelMoviesCallbacks = new LoaderManager.LoaderCallbacks<ChannelMovieResult>() {
        @Override
        public Loader<ChannelMovieResult> onCreateLoader(int id, Bundle args) {
            // The row size comes from PMS key main.top.count and defaults to 15. The same value is
            // passed as both numeric arguments of PromoLoader.
            final int count = PMS.getInt("main.top.count", 15);
            return new PromoLoader(getActivity(), count, count);
        }

        @Override
        public void onLoadFinished(Loader<ChannelMovieResult> loader, ChannelMovieResult data) {
            // An error result switches the screen to the error state and leaves the streamer row
            // as it was. A success shows the list and hands the lists to the streamer adapter.
            if(data.hasError()) {
                LoadError loadError = data.getError();
                DebugLog.debugFormat("Failed to load data: %s", loadError.getType());
                showError(loadError);
            } else {
                DebugLog.debug("Data successfully loaded");
                showList();
                showLoadResult(data);
            }
        }

        @Override
        public void onLoaderReset(Loader<ChannelMovieResult> loader) {}
    };

    public static TopMoviesFragment2 newInstance() {
        return new TopMoviesFragment2();
    }

    @Override
    protected RecyclerView.Adapter createAdapter() {
        return createMovieListAdapter();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        int bottomBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_bar_full_height);
        recyclerView.setPadding(0, 0, 0, bottomBarHeight);
        recyclerView.setClipToPadding(false);
        recyclerView.addOnScrollListener(topScrollTracker);
    }

    @Override
    protected MovieItemDecoration createItemDecoration() {
        return new MovieItemDecoration(getActivity(), 2);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps promoItems and the listener registrations across
        // configuration changes, while the view and adapters are rebuilt.
        setRetainInstance(true);
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This call and the one in onRefresh() use the same id 100 and the same callbacks. Change them
        // together.
        getLoaderManager().initLoader(100, null, channelMoviesCallbacks);
    }

    @Override
    public void onRefresh() {
        super.onRefresh();
        // initLoader in onActivityCreated reuses an existing loader and its last result.
        // restartLoader here forces a fresh streamer-row load next to the base refresh.
        getLoaderManager().restartLoader(100, null, channelMoviesCallbacks);
    }
    
    protected MovieListAdapter createMovieListAdapter() {
        TopMovieAdapter movieAdapter = new TopMovieAdapter(getContext());
        // This fragment is the click listener, so grid previews arrive in onMoviePreview below,
        // which prepends the streamer logins.
        movieAdapter.setClickListener(this);
        return movieAdapter;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears every scroll listener, including the static topScrollTracker. Otherwise
        // onViewCreated would attach it again on top of the existing one.
        recyclerView.clearOnScrollListeners();
    }

    @Override
    public void onPause() {
        super.onPause();
        CounterManager.getInstance().removeListener(this);
        networkReceiver.unregister(getActivity());
    }

    @Override
    public void onResume() {
        super.onResume();
        CounterManager.getInstance().addListener(this, false);
        networkReceiver.register(getActivity(), this);
    }

    @Override
    protected final RecyclerView.Adapter wrapAdapter(RecyclerView.Adapter adapter) {
        // Wrap order matters: the base wrapper goes innermost, then the promo header, then the
        // streamer row outermost. The outermost adapter is the one returned to the recycler view.
        promoAdapter = new PromoHeaderAdapter(super.wrapAdapter(adapter), getContext());
        promoAdapter.setListener(this);
        movieAdapter = new TopStreamersAdapter(promoAdapter);
        movieAdapter.setListener(this);
        return movieAdapter;
    }

    public void openTopStreamers() {
        FragmentActivity activity = getActivity();
        // Does nothing while detached. The click is logged only after the activity has been
        // started.
        if(activity != null) {
            TopStreamersActivity.start(activity);
            ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.top_all, VideoSource.top_streamers);
        }
    }

    @Override
    public void onUserClick(StreamerGroup streamerGroup) {
        ClickStats.logClick(OneLog.LogCategory.COLLECTOR, ClickStats.ClickParam.open_user_profile_full, VideoSource.top_streamers);
        UserProfileActivity.startWithoutSubscribers(getActivity(), streamerGroup.getUser().uid, streamerGroup.getUser());
    }

    @Override
    public void onAvatarClick(View sourceView, int position) {
        // Builds the same combined list as onMoviePreview, with logins first and then promo movie
        // ids, but passes position unchanged because it already indexes the streamer row. For
        // logins [a, b], movie ids [m1, m2] and position 1, the preview opens at b in [a, b, m1,
        // m2].
        Pair<List<String>, HashMap<String, MovieTag>> promoResult = toNamesAndCovers(getContext(), promoItems);
        List<String> names = new ArrayList<>();
        names.addAll(movieAdapter.getLogins());
        names.addAll(promoResult.first);
        super.onMoviePreview(sourceView, names, promoResult.second, position);
    }

    @Override
    public void onMoviePreview(View sourceView, List names, HashMap covers, int position) {
        // Top streamers come first in the combined list, so the position is shifted by their count
        List<String> streams = movieAdapter.getLogins();
        int streamsCount = streams.size();

        List<String> resultNames = new ArrayList<>();
        resultNames.addAll(streams);
        resultNames.addAll(names);

        // With three streamer logins and grid position 1, the preview opens at index 4 of the
        // combined list.
        super.onMoviePreview(sourceView, resultNames, covers, position + streamsCount);
    }

    @Override
    public void onHeaderMoreClick() {
        openTopStreamers();
    }

    @Override
    public void onGroupClick(GroupItem group) {
        // Opens the player only when the channel is online and has a live movie id. Otherwise it
        // opens the group profile.
        if (group.channel.online && group.channel.liveMovieId != null) {
            new PlayerActivity.Builder(group.channel.liveMovieId, VideoSource.top_streamers.name()).start(getActivity());
        } else {
            GroupProfileActivity.open(getActivity(), group.getGroup().uid);
        }
    }

    private void showLoadResult(ChannelMovieResult load) {
        ChannelMovieLists lists = load.getValue();
        // If either the adapter or the lists are null, the result is dropped and the row keeps its
        // previous content.
        if (movieAdapter != null && lists != null) {
            movieAdapter.setStreamers(lists.movies, lists.moreMovies);
        }
    }

    @Override
    public void onCounterChanged(CounterType type, int old, int value, long timestamp) {
        // Refreshes only when attached, when the LiveStreams counter actually changed, and when
        // the grid's first item is fully visible. A user scrolled further down is therefore never
        // refreshed under their finger.
        if (getActivity() != null && type == CounterType.LiveStreams && value != old && isAtTop()) {
            onRefresh();
        }
    }

    @Override
    protected void addItems(Collection movies) {
        promoItems.clear();
        promoItems.addAll(movies);
        // The base class adds the items before promos are redrawn, so promos follow each new
        // batch.
        super.addItems(movies);
        showPromos(getActivity());
    }

    private void showPromos(Context context) {
        PromoResponse promoResponse = PromoStorage.loadPromos();
        // With no stored promos or no attached activity, neither the header nor the push
        // scheduling runs.
        if (promoResponse == null || getActivity() == null) {
            return;
        }
        // The promo header is updated only when a cached user record exists, because visibility
        // filtering needs it. Pushes are scheduled whether or not a user record exists.
        User user = ResourceCache.load(context, AccountUtils.getUserId(getContext()));
        if (promoAdapter != null && user != null) {
            List<Promo> promoList = PromoStorage.filterVisible(promoResponse.promos, user);
            promoAdapter.setItems(promoList);
        }
        // Only pushes whose time is still ahead get scheduled
        for (PromoPush promoPush: promoResponse.pushes) {
            long expireTime = promoPush == null ? 0L : promoPush.start;
            // Compares against TrueTimeManager rather than the device clock, and skips null
            // entries.
            if (promoPush != null && expireTime > TrueTimeManager.getInstance().getTrueTime()) {
                PromoAlarmScheduler.schedule(context, promoPush);
            }
        }
    }

    private boolean isAtTop() {
        RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
        // True only for a GridLayoutManager whose findFirstCompletelyVisibleItemPosition() returns 0. Any other layout manager counts
        // as not at the top.
        return lm != null && lm instanceof GridLayoutManager
                && ((GridLayoutManager)lm).findFirstCompletelyVisibleItemPosition() == 0;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_base_recycle_empty_match_parent;
    }

    @Override
    protected String getListType() {
        return VideoSource.top.name();
    }

    @Override
    protected Loader<ListResult<Video>> createLoader() {
        // Feeds the paged grid, separately from the PromoLoader used for the streamer row.
        return new TopStreamsLoader(getActivity());
    }

    @Override
    protected SmartEmptyViewAnimated.ViewType getEmptyViewType() {
        return EmptyViewPresets.topEmpty;
    }

    @Override
    public void onPromoClick(Promo promo) {
        FragmentActivity activity = getActivity();
        // Only a MainActivity host receives the promo. Other hosts ignore the click.
        if (activity != null && activity instanceof MainActivity) {
            ((MainActivity) activity).setPromo(promo);
        }
    }

    @Override
    public void onPromoInfo(Promo promo) {
        // A signed-out user is sent to session creation with request code 442. onActivityResult
        // then continues with promoAdapter.getCurrentPromo(), not with this promo argument.
        if (AccountUtils.isAuthTokenEmpty(getContext())) {
            SessionLauncher.startSessionCreateForResult(getActivity(), true, 442);
        } else if (promo != null) {
            Uri uri = Uri.parse(promo.link.localize().trim());
            if ("okYOUR_APP_ID".equals(uri.getScheme())) {
                Intent intent = new Intent(getContext(), MainActivity.class);
                intent.setData(uri);
                startActivity(intent);
            } else if (promo.link.localize().trim().equals("open://putin")) {
                PromoQuestionActivity.start(getContext());
            } else {
                PromoInfoActivity.start(getContext(), promo);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (promoAdapter != null) {
            // Continue with the promo that required signing in
            if (requestCode == 442 && resultCode == Activity.RESULT_OK) {
                Promo promo = promoAdapter.getCurrentPromo();
                if(promo != null){
                    if (promo.link != null){
                        // Unlike onPromoInfo, there is no scheme branch here, so an app-scheme
                        // link opens PromoInfoActivity after sign-in.
                        if (promo.link.localize().trim().equals("open://putin")) {
                            PromoQuestionActivity.start(getActivity());
                        } else {
                            PromoInfoActivity.start(getActivity(), promo);
                        }
                    }
                }
            }
        }
        if (movieAdapter != null) {
            // A successful result for request code 443 only redraws the streamer row; nothing is
            // reloaded.
            if (requestCode == 443 && resultCode == Activity.RESULT_OK) {
                movieAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Returns ids in input order, each mapped to its tag sized for the display width. An empty
     * list gives an empty pair. A repeated id appears twice in the list but once in the map, where
     * the later video's tag wins.
     */
    public static Pair<List<String>, HashMap<String, MovieTag>> toNamesAndCovers(Context context, List<Video> movies) {
        Pair<List<String>, HashMap<String, MovieTag>> result = new Pair<>(new ArrayList<String>(), new HashMap<String, MovieTag>());
        for (Video v : movies) {
            result.first.add(v.id);
            result.second.put(v.id, v.getTag(UiUtils.getDisplayWidth(context)));
        }
        return result;
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        // Refreshes only when the connection came back and the base class reports a pending
        // reload.
        if (connected && needsReload())
            onRefresh();
    }
}
