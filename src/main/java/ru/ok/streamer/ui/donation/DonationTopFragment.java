/*
 * Shows a dialog ranking donors for a video over a selectable period (day, month or all time),
 * with paging, pull-to-refresh and a pinned row for the current user. All data comes from one
 * loader with id 0. reload and onRefresh replace it with a fresh loader, while the endless scroll
 * listener calls forceLoad on the existing one so that it appends the next page to its previous
 * result. The shared loading flag keeps these paths from starting overlapping loads and is cleared
 * in onLoadFinished. When a donation source is found, each new donation triggers a reload through
 * a callback registered in onViewCreated and removed in onDestroyView.
 */
package ru.ok.streamer.ui.donation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.Locale;

import ok.android.api.loader.CachedLoader;
import ok.android.utils.EndlessScrollListener;
import ok.android.utils.LoadMoreAdapter;
import ru.ok.live.R;
import ru.ok.model.donate.Period;
import ru.ok.streamer.chat.donate.Donate;
import ru.ok.streamer.chat.PlayerDataManager;
import ru.ok.streamer.ui.profile.user.UserProfileFragment;
import ru.ok.streamer.ui.widget.DividerDecoration;
import ru.ok.streamer.window.overlay.live.PublisherListenerAdapter;

public final class DonationTopFragment
    extends DialogFragment
    implements LoaderManager.LoaderCallbacks<DonationTopLoader.LoadResult>, SwipeRefreshLayout.OnRefreshListener, DonationTopAdapter.ItemClickListener{

    /**
     * Argument keys written by newInstance and read back by getVid and getTopTypeArg.
     */
    private static final String KEY_VID = "vid";
    private static final String KEY_TOP_TYPE = "topType";

    /**
     * Period currently shown. It defaults to DAY when absent from the arguments and changes on
     * menu selection; onCreateLoader reads it each time a new loader is built.
     */
    private Period topType;
    /**
     * True from the start of a load until onLoadFinished or onLoaderReset; onRefresh and
     * loadNextPage check it so a new request never overlaps a running load.
     */
    private boolean loading;
    /**
     * Built lazily by getTopTypeItems: maps a menu item id to its Period and to the string
     * resource used as the title.
     */
    private SparseArray<Pair<Period, Integer>> topTypeItems;

    private RecyclerView recyclerView;
    private View progressBar;
    private SwipeRefreshLayout refreshLayout;
    private TextView topTypeTitle;
    private View topTypeContainer;
    private EndlessScrollListener scrollListener;
    private DonationTopAdapter adapter;
    private LoadMoreAdapter wrapperAdapter;
    /**
     * Pinned row under the list showing the current user's own entry, hidden when the result has
     * none.
     */
    private DonationTopViewHolder myScoreHolder;
    /**
     * Created in onCreate only if a donation source exists then; null means donation updates are
     * not watched.
     */
    private PlayerDataManager.PlayerCallback balanceListener;

    private NumberFormat numberFormat;
    private DecimalFormat decimalFormat;

    /**
     * Packs the video id and, when not null, the period into the arguments so they survive
     * re-creation; a missing period later falls back to DAY.
     */
    public static DonationTopFragment newInstance(String vid, Period topType) {
        Bundle args = new Bundle();
        args.putString(KEY_VID, vid);
        if (topType != null) {
            args.putSerializable(KEY_TOP_TYPE, topType);
        }
        DonationTopFragment fragment = new DonationTopFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static void show(FragmentManager manager, String vid, Period topType) {

        // The fixed tag makes a call while the dialog is already added do nothing instead of
        // stacking a second copy.
        if (manager.findFragmentByTag(DonationTopFragment.class.getSimpleName()) == null) {
            DonationTopFragment fragment = newInstance(vid, topType);
            fragment.show(manager, DonationTopFragment.class.getSimpleName());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // numberFormat formats subscriber counts in the device locale, while decimalFormat groups
        // donation amounts with a space, so with grouping by three 1234567 shows as 1 234 567.
        numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
        decimalFormat = new DecimalFormat();
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator(' ');
        decimalFormat.setDecimalFormatSymbols(symbols);

        topType = getTopTypeArg();
        if (topType == null) {
            topType = Period.DAY;
        }

        // Fires when the list nears its end; after the base bookkeeping it asks the loader for the
        // next page, which loadNextPage skips while another load runs.
        scrollListener = new EndlessScrollListener() {
            @Override
            public void onLoadMore(int page) {
                super.onLoadMore(page);
                loadNextPage();
            }
        };

        // The listener is only built here; it is registered with the source in onViewCreated and
        // removed in onDestroyView, because reload needs the views.
        PlayerDataManager donationPlayer = DonationPanel.findDonationSource(getContext());
        if (donationPlayer != null) {
            balanceListener = new PublisherListenerAdapter() {
                @Override
                public void onDonate(Donate track, boolean update) {
                    reload();
                }
            };
        }
    }

    @Override
    public void onDestroy() {
        balanceListener = null;
        scrollListener = null;
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_donation_top, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Context context = getContext();

        topTypeContainer = view.findViewById(R.id.top_type_container);
        topTypeTitle = (TextView) topTypeContainer.findViewById(R.id.top_type_title);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        recyclerView.setHasFixedSize(true);
        DividerDecoration divider = new DividerDecoration(context, ContextCompat.getColor(context, R.color.donation_top_item_sep),
                context.getResources().getDimensionPixelSize(R.dimen.donation_top_item_sep_left_margin));
        recyclerView.addItemDecoration(divider);
        // Single-column grid; the scroll listener below calls
        // findFirstCompletelyVisibleItemPosition on this manager.
        final GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.colorAccent));
        refreshLayout.setNestedScrollingEnabled(true);
        refreshLayout.setOnRefreshListener(this);

        // Paging listener, removed again in onDestroyView because the fragment keeps it longer
        // than the view.
        recyclerView.addOnScrollListener(scrollListener);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // While scrolling, pull-to-refresh stays enabled only at the top of the list
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    refreshLayout.setEnabled(layoutManager.findFirstCompletelyVisibleItemPosition() == 0);
                } else {
                    refreshLayout.setEnabled(true);
                }
            }
        });

        adapter = new DonationTopAdapter(this, numberFormat, decimalFormat);
        progressBar = view.findViewById(R.id.progress_bar);

        // The wrapper's loading indicator is hidden when each new load starts and again when a
        // load finishes.
        wrapperAdapter = new LoadMoreAdapter(adapter);
        recyclerView.setAdapter(wrapperAdapter);

        // Reuses the list row binding for the pinned user row, with no click listener; it stays
        // hidden until a result carries the user's own entry.
        myScoreHolder = new DonationTopViewHolder(view.findViewById(R.id.my_score), numberFormat, decimalFormat, null);
        myScoreHolder.itemView.setBackground(ContextCompat.getDrawable(context, R.drawable.list_bg_corners));
        myScoreHolder.itemView.setVisibility(View.GONE);

        topTypeContainer.setOnClickListener((View v) -> showTopTypeMenu(v));
        // Throws IllegalArgumentException if topType is a Period missing from the menu map, since
        // findTopTypeItem has no fallback.
        topTypeTitle.setText(findTopTypeItem(topType).second);

        // Same source lookup as in onCreate; if it now returns null, the callback is not
        // registered.
        if (balanceListener != null) {
            PlayerDataManager donationPlayer = DonationPanel.findDonationSource(getContext());
            if (donationPlayer != null) {
                donationPlayer.addCallback(balanceListener);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The first load happens here, after onViewCreated, because reload does nothing without a
        // view.
        reload();
    }

    @Override
    public void onDestroyView() {
        // Unregisters while the view still exists so the source stops holding this listener;
        // registration is repeated on the next onViewCreated.
        if (balanceListener != null) {
            PlayerDataManager donationPlayer = DonationPanel.findDonationSource(getContext());
            if (donationPlayer != null) {
                donationPlayer.removeCallback(balanceListener);
            }
        }
        recyclerView.removeOnScrollListener(scrollListener);
        super.onDestroyView();
    }

    @Override
    public void onRefresh() {
        // Ignored while a load runs; the swipe spinner then keeps turning until that load's
        // onLoadFinished stops it.
        if (!loading) {
            // The swipe spinner is the indicator here, so the centred progress bar is hidden
            // rather than shown as in reload.
            progressBar.setVisibility(View.INVISIBLE);
            scrollListener.reset();
            wrapperAdapter.hideLoading();
            loading = true;
            // restartLoader builds a new DonationTopLoader through onCreateLoader with the current
            // topType, rather than making the old one fetch its next page.
            this.getLoaderManager().restartLoader(0, null, this);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        Window window = dialog.getWindow();
        if (window != null) {
            // Runs before DialogFragment sets the view as content, which requestFeature requires;
            // the transparent drawable removes the window's default background behind the layout.
            window.requestFeature(Window.FEATURE_NO_TITLE);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        return dialog;
    }

    private void showTopTypeMenu(View view) {
        // The popup gets its own theme and is anchored to the title text.
        ContextThemeWrapper themedContext = new ContextThemeWrapper(getActivity(), R.style.ComplaintDialog);
        PopupMenu popupMenu = new PopupMenu(themedContext, this.topTypeTitle);
        Menu menu = popupMenu.getMenu();
        popupMenu.getMenuInflater().inflate(R.menu.donatin_top, menu);

        SparseArray<Pair<Period, Integer>> items = getTopTypeItems();
        // Menu entries without a mapping are hidden, so only the three mapped periods can be
        // picked and onTopTypeSelected never receives an unmapped id.
        for (int i = 0; i < menu.size(); i++){
            MenuItem item = menu.getItem(i);

            Pair<Period, Integer> menuItem = items.get(item.getItemId());
            if (menuItem == null) {
                item.setVisible(false);
            }
        }
        popupMenu.setOnMenuItemClickListener((MenuItem item) -> {
            return onTopTypeSelected(items, item);
        });

        popupMenu.show();
    }

    /**
     * Switches the period, updates the title and reloads from the first page; returning true marks
     * the click as handled.
     */
    private boolean onTopTypeSelected(SparseArray array, MenuItem item) {
        Pair<Period, Integer> topTypeItem = (Pair<Period, Integer>) array.get(item.getItemId());
        topType = topTypeItem.first;
        topTypeTitle.setText(topTypeItem.second);
        reload();
        return true;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recomputed on rotation because the dialog size depends on the current screen size.
        updateDialogSize();
    }

    @Override
    public void onStart() {
        super.onStart();
        updateDialogSize();
    }

    /**
     * Sizes the dialog to the screen minus a margin on each side: for example, a 1080x1920 screen
     * with 48 px side margins and 96 px top and bottom margins gives 984 x 1728. Does nothing
     * before the view exists or without an activity, and the cast expects the view's parent to be
     * a FrameLayout.
     */
    private void updateDialogSize() {
        View container = getView();
        if (container != null) {
            Activity activity = getActivity();
            WindowManager windowManager = activity != null ? activity.getWindowManager() : null;
            Display display = windowManager != null ? windowManager.getDefaultDisplay() : null;

            if (display != null) {

                Point screenSize = new Point();
                display.getSize(screenSize);

                int leftRightOffset = getResources().getDimensionPixelOffset(R.dimen.donation_top_dialog_left_right_margin);
                int topBottomOffset = getResources().getDimensionPixelOffset(R.dimen.donation_top_dialog_top_bottom_margin);


                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) container.getLayoutParams();
                layoutParams.height = screenSize.y - topBottomOffset * 2;
                layoutParams.width = screenSize.x - leftRightOffset * 2;
                container.setLayoutParams(layoutParams);
            }

        }
    }

    @Override
    public void onItemClick(DonationTopLoader.TopItem item) {
        // Opens the donor's profile, passing whether DonationPanel records a donation from that
        // uid.
        UserProfileFragment f = UserProfileFragment.newInstance(item.uid, item.name, DonationPanel.hasDonation(getContext(), item.uid));
        f.show(getFragmentManager(), "profile");
    }

    @Override
    public Loader<DonationTopLoader.LoadResult> onCreateLoader(int i, Bundle bundle) {
        // The loader is fixed to the current topType and video id, so a changed period only takes
        // effect through a new loader from reload or onRefresh.
        return new DonationTopLoader(getContext(), topType, getVid());
    }

    @Override
    public void onLoadFinished(Loader<DonationTopLoader.LoadResult> loader, DonationTopLoader.LoadResult data) {
        loading = false;
        progressBar.setVisibility(View.INVISIBLE);
        wrapperAdapter.hideLoading();
        refreshLayout.setRefreshing(false);
        // Further paging is enabled only when the loader reports its cache valid; the cast relies
        // on DonationTopLoader extending CachedLoader.
        scrollListener.setEnabled(((CachedLoader)loader).isCacheValid());
        scrollListener.setLoaded();
        // data.items holds every page loaded so far, not just the newest, so the adapter's list is
        // replaced rather than appended to.
        adapter.setItems(data.items);
        if (data.myItem != null) {
            myScoreHolder.itemView.setVisibility(View.VISIBLE);
            // The rank is hidden in the pinned row even though the entry carries one.
            myScoreHolder.rankView.setVisibility(View.INVISIBLE);
            myScoreHolder.bind(data.myItem);
        } else {
            myScoreHolder.itemView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoaderReset(Loader<DonationTopLoader.LoadResult> loader) {
        // Clearing loading here keeps a later reload or refresh from being blocked.
        loading = false;
        scrollListener.reset();
    }

    /**
     * Makes the existing loader fetch again, and DonationTopLoader then appends the next page to
     * its previous result. Skipped while loading or before loader 0 exists.
     */
    private void loadNextPage() {
        if (!loading) {
            Loader loader = this.getLoaderManager().getLoader(0);
            if (loader != null) {
                loading = true;
                loader.forceLoad();
            }
        }
    }

    /**
     * Replaces loader 0 for the current period: destroyLoader drops the old pages and anchor, then
     * initLoader builds and starts a fresh loader. Does nothing without a view, since the steps
     * touch the views.
     */
    private void reload() {
        if (getView() != null) {
            progressBar.setVisibility(View.VISIBLE);
            refreshLayout.setRefreshing(false);
            scrollListener.reset();
            wrapperAdapter.hideLoading();
            loading = true;
            this.getLoaderManager().destroyLoader(0);
            this.getLoaderManager().initLoader(0, null, this);
        }
    }

    private SparseArray<Pair<Period, Integer>> getTopTypeItems() {
        if (topTypeItems == null) {
            topTypeItems = new SparseArray<>();

            topTypeItems.put(R.id.menu_donation_top_day, Pair.create(Period.DAY, R.string.donation_top_day));
            topTypeItems.put(R.id.menu_donation_top_month, Pair.create(Period.MONTH, R.string.donation_top_month));
            topTypeItems.put(R.id.menu_donation_top_all, Pair.create(Period.ALL_TIME, R.string.donation_top_all_time));
        }
        return topTypeItems;
    }

    /**
     * Linear search by Period; throws IllegalArgumentException for any period other than DAY,
     * MONTH and ALL_TIME.
     */
    private Pair<Period, Integer> findTopTypeItem(Period topType) {
        SparseArray<Pair<Period, Integer>> items = getTopTypeItems();
        for (int i = 0; i < items.size(); i++) {
            Pair<Period, Integer> result = items.valueAt(i);
            if (result.first == topType) {
                return result;
            }
        }
        throw new IllegalArgumentException();
    }

    @Override
    public int getTheme() {
        return R.style.Theme_OKTheme_DonationTopDialog;
    }

    /**
     * Returns null when the arguments or the key are missing, and onCreate then uses DAY.
     */
    private Period getTopTypeArg() {
        Period result = null;
        Bundle args = getArguments();
        if (args != null) {
            result = (Period) args.getSerializable(KEY_TOP_TYPE);
        }
        return result;
    }

    private String getVid() {
        String vid = null;
        Bundle args = getArguments();
        if (args != null) {
            vid = args.getString(KEY_VID);
        }
        return vid;
    }
}
