/*
 * Hosts the search screen: a text field, a tabbed pager of result types and a
 * QuickSearchController fragment that runs the requests. A Handler delays typed text, so a query
 * is sent 800 ms after the last change. search then either passes the query to the controller with
 * a loading state or, for empty text, clears the results. Results, load-more completions and
 * subscribe actions come back through the listener callbacks, which update
 * SearchResultsPagerAdapter or forward to the controller.
 */
package ru.ok.streamer.ui.search;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ok.android.utils.error.ErrorType;
import ru.pelraro.libverify.controls.Utils;
import ru.ok.api.search.model.EntityType;
import ru.ok.api.search.model.SearchResult;
import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.ui.FragmentUtils;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.main.AppBarActivity;
import ru.ok.streamer.ui.widget.EmptyViewPresets;
import ru.ok.streamer.ui.widget.SmartEmptyViewAnimated;

public final class SearchActivity extends AppBarActivity implements QuickSearchController.ResultListener,
        SearchResultsPagerAdapter.SearchPageListener {

    /**
     * Handles only the delayed message: msg.obj is the CharSequence from the watcher, turned into
     * a String when the delay ends.
     */
    private final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            final String query = ((CharSequence) msg.obj).toString();
            search(query);
        }
    };

    /**
     * Empty text shows the search hint, ends the loading state, clears the results and resets the
     * controller. Non-empty text sets the search-empty preset for a reply with no results, marks
     * the pages as loading and sends the query.
     */
    private void search(String query) {
        final boolean isEmpty = TextUtils.isEmpty(query);
        pagerAdapter.setEmptyType(isEmpty ? EmptyViewPresets.hintSearch : EmptyViewPresets.searchEmpty);
        if (!isEmpty) {
            pagerAdapter.setEmptyState(SmartEmptyViewAnimated.State.LOADING);
            presenter.setQuery(query);
        } else {
            pagerAdapter.setEmptyState(SmartEmptyViewAnimated.State.LOADED);
            pagerAdapter.setResults((SearchResult) null);
            presenter.reset();
        }
    }

    public static void start(Context context) {
        SearchActivity.start(context, null);
    }

    /**
     * A null query leaves the extra out, and onCreate then leaves the field empty.
     */
    public static void start(Context context, String query) {
        Intent intent = new Intent(context, SearchActivity.class);
        if (query != null) {
            intent.putExtra("search_query", query);
        }
        context.startActivity(intent);
    }

    private EditText searchInput;
    private SearchResultsPagerAdapter pagerAdapter;

    private QuickSearchController presenter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        initSearchInput();
        initToolbar();
        initTabs();
        initPresenter();
        checkAnonymSearch();

        // Setting the text fires the watcher, so a query passed in the intent is searched after
        // the same 800 ms delay.
        final String query = getIntent().getStringExtra("search_query");

        if (query != null) {
            searchInput.setText(query);
        }
    }

    private void initSearchInput() {
        searchInput = (EditText) findViewById(R.id.search_input);
        final ImageView clearView = (ImageView) findViewById(R.id.btn_search_clear);
        clearView.setImageResource(R.drawable.abc_ic_clear_material);
        clearView.setColorFilter(getResources().getColor(R.color.color_bar_items));
        searchInput.setHint(R.string.hint_search2);

        clearView.setOnClickListener(this::onClearClick);
        searchInput.addTextChangedListener(new ok.android.utils.SimpleTextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change cancels the pending message with what 0, which is the default what
                // of Message.obtain(), so only the last change within 800 ms reaches search;
                // typing "cat" quickly sends one search for "cat", not three.
                handler.removeMessages(0);
                Message message = Message.obtain();
                message.obj = s;
                handler.sendMessageDelayed(message, 800);
            }

        });

        searchInput.setOnEditorActionListener(this::onEditorAction);
    }

    /**
     * The clear button also closes the screen: it finishes the activity when the field is already
     * empty, and otherwise clears it, which through the watcher leads to an empty-query reset.
     */
    private void onClearClick(View view) {
        Editable editable = searchInput.getText();
        if (editable.length() == 0) {
            finish();
        } else {
            editable.clear();
        }
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The search IME action only hides the keyboard and consumes the event, because the
        // watcher has already scheduled the query.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            Utils.hideKeyboard(searchInput);
            return true;
        }
        return false;
    }

    /**
     * Signed-out users may search unless PMS sets "search.anonym.enabled" to false (the default is
     * true); in that case the activity finishes right after it is created.
     */
    private void checkAnonymSearch() {
        if (AccountUtils.isAuthTokenEmpty(getApplicationContext())) {
            final boolean canAnonym = PMS.getBoolean("search.anonym.enabled", true);
            if (!canAnonym) {
                DebugLog.debug("Anonym search is disabled");
                finish();
            }
        }
    }


    private void initPresenter() {
        // Reuses a controller fragment if FragmentUtils finds one, and otherwise adds a new one;
        // the listener is set in both cases so callbacks reach this activity instance.
        presenter = FragmentUtils.findFragment(this, QuickSearchController.class);
        if (presenter == null) {
            presenter = FragmentUtils.addFragment(this, QuickSearchController.create());
        }
        presenter.setListener(this);
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending delayed search so a queued query does not run against a destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
    }

    private void initTabs() {
        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        pagerAdapter = new SearchResultsPagerAdapter(this, this, AccountUtils.getUserId(getApplicationContext()));
        // All pages are kept alive, so every result tab stays populated while the user switches
        // between them.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        pager.setAdapter(pagerAdapter);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(pager);
        tabLayout.setTabTextColors(getResources().getColor(R.color.color_text_2), getResources().getColor(R.color.colorAccent));
        UiUtils.configurePager(pager, pagerAdapter.getCount());
    }

    private void initToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(this::onNavigateUp);
        ViewCompat.setElevation(findViewById(R.id.app_bar), 0.0f);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
    }

    private void onNavigateUp(View view) {
        finish();
    }

    /**
     * Returns true without inflating anything, so the menu shown is empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    /**
     * Pull-to-refresh reruns the current text. With empty text no request starts, so refreshing
     * has to be stopped here.
     */
    @Override
    public void onRefresh() {
        DebugLog.debug("");
        final String query = searchInput.getText().toString();
        search(query);
        if (TextUtils.isEmpty(query)) {
            pagerAdapter.stopRefreshing();
        }
    }


    @Override
    public void onResultUpdated(SearchResult result, ErrorType error) {
        // Any error switches to the default empty view; without an error, an empty result shows
        // the search-empty preset.
        pagerAdapter.setEmptyState(SmartEmptyViewAnimated.State.LOADED);
        pagerAdapter.setEmptyType(error != null ? SmartEmptyViewAnimated.defaultType : EmptyViewPresets.searchEmpty);
        pagerAdapter.setResults(result);
    }

    @Override
    public void onLoadMoreFinished(EntityType type) {
        pagerAdapter.hideLoadingMore(type);
    }

    @Override
    public void onLoadMore(EntityType type) {
        presenter.loadMore(type);
    }

    /**
     * onSubscribe and onUnsubscribe act on user channels, while subscribe and unsubscribe act on
     * groups; all four take the channelId supplied by the pager.
     */
    @Override
    public void onSubscribe(String channelId) {
        DebugLog.debugFormat("[%s]", channelId);
        presenter.subscribeUser(channelId);
    }

    @Override
    public void onUnsubscribe(String channelId) {
        DebugLog.debugFormat("[%s]", channelId);
        presenter.unsubscribeUser(channelId);
    }

    @Override
    public void subscribe(String channelId) {
        DebugLog.debugFormat("[%s]", channelId);
        presenter.subscribeGroup(channelId);
    }

    @Override
    public void unsubscribe(String channelId) {
        DebugLog.debugFormat("[%s]", channelId);
        presenter.unsubscribeGroup(channelId);
    }
}
