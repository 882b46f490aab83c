/*
 * Full-screen song search shown over the track picker. Each change of the input text points the
 * shared SearchTrackSource at the new text. It then replaces the PagedLoader, which loads 20 items
 * per page, and the PagingAdapterBinder that feeds the RecyclerView adapter and shows an
 * empty-search stub when nothing is found. Empty text tears both down and hides the list. Picking
 * a track forwards it to the listener set through setTrackListener and removes the fragment. The
 * back button, and the clear button on empty text, also remove the fragment after hiding the
 * keyboard.
 */
package ru.ok.streamer.ui.karaoke.chooser;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ok.android.utils.SimpleTextWatcher;

import ru.ok.live.R;
import ru.ok.streamer.paging.PagedLoader;
import ru.ok.streamer.paging.adapter.ErrorItem;
import ru.ok.streamer.paging.adapter.ItemsAdapter;
import ru.ok.streamer.paging.adapter.PagingAdapterBinder;
import ru.ok.streamer.ui.karaoke.model.KaraokeTrack;
import ru.ok.streamer.ui.widget.EmptyViewPresets;

public class SongSearchFragment extends androidx.fragment.app.Fragment {


    private EditText searchInput;
    private RecyclerView resultsView;
    private LinearLayoutManager layoutManager;
    private ItemsAdapter adapter;

    /**
     * One source is reused for every query and created in setupResults; only its query changes
     * between loaders.
     */
    private SearchTrackSource trackSource;
    /**
     * Replaced on every text change; the old loader is unhooked with setController(null) so it no
     * longer has a binder attached.
     */
    private PagedLoader<ChooseTrackItem> paginator;
    /**
     * Bound to the current paginator; detached before a new one is built so two binders never
     * drive the same adapter.
     */
    private PagingAdapterBinder<ChooseTrackItem> pagingController;

    /**
     * Receives the chosen track; it may be null, in which case selection only closes the search.
     */
    private ChooseTrackFragment.TrackListener trackListener;
    Toolbar toolbar;
    public SongSearchFragment() {
    }

    /**
     * Arguments are an empty Bundle; the fragment reads nothing from them.
     */
    public static SongSearchFragment newInstance() {
        Bundle args = new Bundle();

        SongSearchFragment fragment = new SongSearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    // Inflates the search layout and sets up the toolbar, input and result list.
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_song_search, container, false);
        toolbar = root.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back_gray);
        toolbar.setNavigationOnClickListener(this::onBackClicked);
        // initViews must run first, because setupResults uses resultsView, which initViews looks
        // up.
        initViews(root);
        setupResults();
        return root;
    }

    private void onBackClicked(View v) {
        closeSearch();
    }

    private void closeSearch() {
        ru.pelraro.libverify.controls.Utils.hideKeyboard(searchInput);
        // Removes this fragment through the host activity, so it only works while the fragment is
        // attached.
        getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
    }


    private void initViews(View root) {
        searchInput = root.findViewById(R.id.search_input);
        ImageView clearBtn= root.findViewById(R.id.btn_search_clear);
        clearBtn.setImageResource(R.drawable.abc_ic_clear_material);
        searchInput.setHint(R.string.hint_search2);
        clearBtn.setOnClickListener(this::onClearClicked);
        searchInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text drops the current loader, clears and hides the list, and builds no
                // new loader.
                if (TextUtils.isEmpty(s)) {
                    if (paginator != null) {
                        paginator.setController(null);
                        paginator = null;
                    }
                    if (pagingController != null) {
                        pagingController.detach();
                        pagingController = null;
                    }
                    adapter.clearItems();
                    resultsView.setVisibility(View.INVISIBLE);
                    return;
                }
                resultsView.setVisibility(View.VISIBLE);
                // The query is set before the new loader is built, so its first load uses the new
                // text.
                trackSource.setQuery(s.toString());
                if (paginator != null){
                    paginator.setController(null);
                }
                adapter.clearItems();
                // Page size 20; with autoPrefetch set, the loader may fetch ahead of scrolling.
                paginator = new PagedLoader<>(trackSource, 20);
                paginator.autoPrefetch = true;
                if (pagingController != null){
                    pagingController.detach();
                }
                // The ErrorItem with the searchEmpty preset is the stub for an empty result.
                pagingController = new PagingAdapterBinder<>(getContext(), adapter, resultsView, paginator, layoutManager, new ErrorItem(EmptyViewPresets.searchEmpty, null, "stub.empty"));

                // Connecting the controller last means the loader only reports to a fully built
                // binder.
                paginator.setController(pagingController);
            }
        });

        searchInput.setOnEditorActionListener(this::onEditorAction);

        // Looked up after the watcher is attached; the watcher only touches it on later text
        // changes, by which time it is set.
        resultsView = root.findViewById(R.id.rv_search);
    }

    private void onClearClicked(View v) {
        Editable text = searchInput.getText();
        // A second tap on clear, with the input already empty, closes the search; otherwise the
        // tap only empties the input.
        if (text.length() == 0) {
            closeSearch();
        } else {
            // setText("") fires the watcher, which drops the loader and hides the list.
            // The list is cleared and hidden again after that, so it stays invisible.
            searchInput.setText("");
            adapter.clearItems();
            text.clear();
            resultsView.setVisibility(View.INVISIBLE);
        }
    }

    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Results already load as the user types, so the search key only hides the keyboard;
        // returning true consumes the action.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            ru.pelraro.libverify.controls.Utils.hideKeyboard(searchInput);

            return true;
        }

        return false;
    }

    public void setTrackListener(ChooseTrackFragment.TrackListener trackListener) {
        this.trackListener = trackListener;
    }

    // Called once the view exists; shows the keyboard for the search input.
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ru.pelraro.libverify.controls.Utils.showKeyboard(true, searchInput);
    }

    private void setupResults() {
        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        resultsView.setLayoutManager(layoutManager);


        adapter = new ItemsAdapter();

        adapter.registerFactory(ChooseTrackItem.holderFactory);
        // Item holders receive this listener under TRACK_CLICKER, so a tap on a row calls
        // onTrackSelected.
        adapter.putExtra(ChooseTrackItem.TRACK_CLICKER, (ChooseTrackFragment.TrackListener) this::onTrackSelected);

        resultsView.setAdapter(adapter);


        trackSource = new SearchTrackSource();
    }

    /**
     * The search closes after a pick whether or not a listener is set.
     */
    private void onTrackSelected(KaraokeTrack track) {
        if (trackListener != null) {
            trackListener.onClick(track);
        }
        closeSearch();
    }
}
