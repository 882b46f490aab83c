/*
 * Screen for picking a karaoke track. It has three parts: a row of top banners fetched with the
 * video.getCatalog call, a genre spinner built from PMS settings plus translations, and a paged
 * vertical list of tracks for the chosen genre. onCreateView binds the views, prepares the track
 * adapter and source, starts the banner request and starts loading genres. The track list fills
 * only after the spinner selects a genre, which calls loadTracks. Picking a track from either list
 * calls the TrackListener and then removes the fragment found under the tag "ChooseTrackFragment";
 * the live badge removes it without picking anything.
 */
package ru.ok.streamer.ui.karaoke.chooser;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.android.util2.ThreadUtil;
import ru.ok.json.JsonBody;
import ru.ok.request.ParamsRequest;
import ru.ok.json2.DebugLog;
import ru.ok.live.R;
import ru.ok.streamer.api.ApiTask;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.paging.LoadCallback;
import ru.ok.streamer.paging.PagedLoader;
import ru.ok.streamer.paging.adapter.ErrorItem;
import ru.ok.streamer.paging.adapter.ItemsAdapter;
import ru.ok.streamer.paging.adapter.PagingAdapterBinder;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.ui.karaoke.TranslationCache;
import ru.ok.streamer.ui.karaoke.adapter.BannerAdapter;
import ru.ok.streamer.ui.karaoke.model.KaraokeTrack;
import ru.ok.streamer.ui.widget.EmptyViewPresets;

public class ChooseTrackFragment extends androidx.fragment.app.Fragment {
  RecyclerView bannersList;
  Toolbar toolbar;
  RecyclerView tracksList;
  Spinner genreSpinner;
  ImageView searchButton;
  TextView selectedCategoryText;
  View liveBadge;
  AppBarLayout dragLayout;
  RelativeLayout categoriesLayout;

  private GenreSpinnerAdapter genreAdapter;
  BannerAdapter bannerAdapter;
  ItemsAdapter trackAdapter;
  /**
   * Created once in setupTrackList and shared by every pager; only its query changes between
   * genres.
   */
  TopTracksSource trackSource;
  LinearLayoutManager layoutManager;
  /**
   * The pager and pagingController are replaced together on each genre change.
   */
  PagedLoader<ChooseTrackItem> pager;
  PagingAdapterBinder<ChooseTrackItem> pagingController;
  private TrackListener trackListener;
  private SearchListener searchListener;
  private ApiTask<ArrayList<KaraokeTrack>> bannerRequest;

  /**
   * Index of the default genre in the genre list; it stays 0 when no genre matches the PMS
   * default.
   */
  int selectedGenreIndex = 0;

  /**
   * Lets the fragment skip logging the first spinner selection, which is the automatic one caused
   * by setSelection during setup.
   */
  private boolean genreInitialized = false;

  public void setOnSearchListener(SearchListener searchListener) {
    this.searchListener = searchListener;
  }

  public void setOnTrackListener(TrackListener trackListener) {
    this.trackListener = trackListener;
  }

  public ChooseTrackFragment() {
  }

  /**
   * The arguments bundle is empty.
   */
  public static ChooseTrackFragment newInstance() {
    Bundle args = new Bundle();
    ChooseTrackFragment fragment = new ChooseTrackFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable Bundle savedInstanceState) {
    // bindViews must run first because every later step uses the bound views. setupTrackList must
    // come before loadGenres, because the first spinner selection calls loadTracks, which needs
    // trackAdapter, layoutManager and trackSource.
    View v = inflater.inflate(R.layout.fragment_choose_song, container, false);
    bindViews(v);
    setupTrackList();
    setupBanners();
    loadGenres();
    return v;
  }

  private void bindViews(View v) {
    bannersList = v.findViewById(R.id.rv_banners);
    toolbar = v.findViewById(R.id.toolbar);
    tracksList = v.findViewById(R.id.rv_tracks);
    genreSpinner = v.findViewById(R.id.spinner_categories);
    searchButton = v.findViewById(R.id.iv_search);
    selectedCategoryText = v.findViewById(R.id.tv_selected_category);
    dragLayout = v.findViewById(R.id.drag_layout);
    categoriesLayout = v.findViewById(R.id.rl_categories);
    liveBadge = v.findViewById(R.id.badge_live);
    liveBadge.setOnClickListener(this::onLiveBadgeClicked);
    searchButton.setOnClickListener(this::onSearchButtonClicked);
  }

  /**
   * Removes this fragment by its tag, so it only works if the host added the fragment under
   * "ChooseTrackFragment".
   */
  private void onLiveBadgeClicked(View view) {
    getActivity().getSupportFragmentManager()
        .beginTransaction()
        .remove(getActivity().getSupportFragmentManager().findFragmentByTag("ChooseTrackFragment"))
        .commit();
  }

  private void onSearchButtonClicked(View view) {
    // The search is logged only when a listener is present.
    if (searchListener != null) {
      logSearch();
      searchListener.onSearchClicked();
    }
  }

  private void setupTrackList() {
    layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
    tracksList.setLayoutManager(layoutManager);
    // ChooseTrackItem.bind reads the TRACK_CLICKER extra put in here, so every row's taps route to
    // onTrackSelected.
    trackAdapter = new ItemsAdapter();
    //noinspection unchecked
    trackAdapter.registerFactory(ChooseTrackItem.holderFactory);
    //noinspection unchecked
    trackAdapter.putExtra(ChooseTrackItem.TRACK_CLICKER, (TrackListener) this::onTrackSelected);
    tracksList.setAdapter(trackAdapter);

    trackSource = new TopTracksSource();
  }

  /**
   * Checks the listener for null, unlike notifyTrackSelected, and closes the fragment in either
   * case.
   */
  private void onTrackSelected(KaraokeTrack track) {
    if (trackListener != null) {
      trackListener.onClick(track);
    }
    getActivity().getSupportFragmentManager()
        .beginTransaction()
        .remove(getActivity().getSupportFragmentManager().findFragmentByTag("ChooseTrackFragment"))
        .commit();
  }

  /**
   * Runs once per genre selection. It unhooks and drops the previous pager, points the shared
   * source at the new genre and clears the rows. It then builds a fresh pager with autoPrefetch on
   * and a fresh binder for the same adapter and list.
   */
  private void loadTracks(String genre) {
    if (pager != null) {
      pager.setController(null);
      pager = null;
    }
    trackSource.setQuery(genre);
    trackAdapter.clearItems();
    pager = new PagedLoader<>(trackSource, 20);
    pager.autoPrefetch = true;

    // The old binder is detached before a new one is attached to the same adapter and
    // RecyclerView; the empty state uses the searchEmpty preset.
    if (pagingController != null) {
      pagingController.detach();
    }
    pagingController = null;
    pagingController =
            new PagingAdapterBinder<>(getContext(), trackAdapter, tracksList, pager, layoutManager,
                    new ErrorItem(EmptyViewPresets.searchEmpty, null, "stub.empty"));
    // The loader is wired to its binder only after the binder exists.
    pager.setController(pagingController);
  }

  private void setupBanners() {
    bannersList.setLayoutManager(
        new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
    bannerAdapter = new BannerAdapter(getContext(), new ArrayList<>());
    // Banner taps take the same path as list taps, except that they go through
    // notifyTrackSelected.
    bannerAdapter.setTrackListener(track -> {
      notifyTrackSelected(track);
    });
    bannersList.setAdapter(bannerAdapter);

    loadBanners();
  }

  /**
   * Calls trackListener directly, so it has to be set before a banner can be tapped.
   */
  private void notifyTrackSelected(KaraokeTrack track) {
    trackListener.onClick(track);
    getActivity().getSupportFragmentManager()
            .beginTransaction()
            .remove(getActivity().getSupportFragmentManager().findFragmentByTag("ChooseTrackFragment"))
            .commit();
  }

  /**
   * Asks for 10 videos from the KARAOKE_TOP catalog with exactly the fields that parseTracks
   * reads.
   */
  private void loadBanners() {
    ParamsRequest request = new ParamsRequest("video.getCatalog")
            .addParam("catalog", "KARAOKE_TOP")
            .addParam("fields", "video.karaoke_info, video.big_thumbnail_url, video.title, video.id, video.duration, video.description")
            .addParam("count", "10");

    // The task is kept in a field so that onDestroyView can detach its result handler.
    bannerRequest = new ApiTask<>(request, new LoadCallback<ArrayList<KaraokeTrack>>() {
      @Override
      public void onSuccess(ArrayList<KaraokeTrack> banners) {
        // The list is null when parseTracks failed, and the adapter then keeps its empty list.
        if (banners != null) {
          bannerAdapter.setBanners(banners);
        }
      }

      @Override
      public void onError(Exception err) {
        DebugLog.error(err);
      }
    }, ChooseTrackFragment::parseTracks, "choose-track");
    bannerRequest.execute();
  }

  /**
   * Turns each element of the "videos" array into a KaraokeTrack. It reads id, title, description,
   * karaoke_info.url_lyrics, karaoke_info.url_minus, big_thumbnail_url and duration. If any one
   * video lacks one of these keys, a JSONException is thrown and the whole result becomes null;
   * the bad video is not simply skipped.
   */
  private static ArrayList<KaraokeTrack> parseTracks(JsonBody body) {
    try {
      JSONObject json = body.getJsonObject();
      ArrayList<KaraokeTrack> list = new ArrayList<>();
      JSONArray videos = json.getJSONArray("videos");
      for (int i = 0; i < videos.length(); i++) {
        JSONObject track = videos.getJSONObject(i);
        list.add(new KaraokeTrack(
                track.getLong("id"),
                track.getString("title"),
                track.getString("description"),
                track.getJSONObject("karaoke_info").getString("url_lyrics"),
                track.getJSONObject("karaoke_info").getString("url_minus"),
                track.getString("big_thumbnail_url"),
                track.getLong("duration")
        ));
      }
      return list;
    } catch (JSONException e) {
      DebugLog.error(e);
      return null;
    }
  }

  // Cancels the pending banner request before the fragment goes away.
  @Override
  public void onDestroyView() {
    if(bannerRequest != null) {
      bannerRequest.resultHandler.detach();
    }
    super.onDestroyView();
  }

  /**
   * Genre keys come from the comma-separated PMS value "karaoke.genres" and the default genre from
   * "karaoke.defaultGenre". Translations are requested for the device language, and the callback
   * switches to the UI thread before building Genre objects in PMS order, each with its index as
   * id.
   */
  private void loadGenres() {
    final List<String> genresNames = PMS.getComaSeparatedList("karaoke.genres", Collections.emptyList());
    final ArrayList<Genre> genres = new ArrayList<>();
    final String defaultGenre = PMS.getString("karaoke.defaultGenre", "");
    TranslationCache translationCache = new TranslationCache(getActivity(),
            "karaoke", 0L, true, "ru.ok.app.android.oklive.karaoke");
    String language = Locale.getDefault().getLanguage();
    translationCache.getTranslations(genresNames, language, new TranslationCache.TranslationCallback() {
      @Override
      public void onTranslations(Map<String, String> keysTranslations) {
        ThreadUtil.runOnUiThread(
                () -> buildGenres(genresNames, defaultGenre, genres, keysTranslations)
        );
      }

      private void buildGenres(List<String> genresNames, String defaultGenre, ArrayList<Genre> genres, Map<String, String> translations) {
        for (int i = 0; i < genresNames.size(); i++) {
          // The match ignores case, so a default of "pop" selects "Pop". If several keys match,
          // the last one wins.
          boolean isDefault = genresNames.get(i).equalsIgnoreCase(defaultGenre);
          // A key without a translation shows the key itself as its label.
          genres.add(new Genre(i, genresNames.get(i), translations.containsKey(genresNames.get(i)) ? translations.get(genresNames.get(i)) : genresNames.get(i), isDefault));
          if (isDefault) {
            selectedGenreIndex = i;
          }
        }
        // The index is passed as the id, and since each id equals its index, findPositionById maps
        // it back to the same position.
        setupGenreSpinner(genres, selectedGenreIndex);
      }

      // On failure no spinner is set up, so no track list is ever loaded.
      @Override
      public void onError() {

      }
    });
  }

  /**
   * All setup runs inside one try block; an exception is printed and leaves the spinner set up
   * only partly.
   */
  private void setupGenreSpinner(ArrayList<Genre> genres, int selectedIndex) {
    try {
      genreSpinner.getBackground().setColorFilter(getResources().getColor(R.color.default_background_3), PorterDuff.Mode.SRC_ATOP);
      genreAdapter = new GenreSpinnerAdapter(getContext(), genres);
      genreSpinner.setAdapter(genreAdapter);
      genreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
          // Nothing happens when the spinner passes no view.
          if (view != null) {
            // Stored so that the adapter draws this row in bold in the dropdown.
            genreAdapter.selectedPosition = position;
            view.setBackgroundResource(R.color.transparent);
            ((TextView) view.findViewById(R.id.tv_category)).setTextColor(0); // fully transparent text
            // The selected genre is shown through selectedCategoryText, because the spinner's own
            // text is made transparent and the spinner is then hidden.
            selectedCategoryText.setText(((TextView)view.findViewById(R.id.tv_category)).getText());
            // Tracks are queried by the untranslated key, not by the shown label.
            loadTracks(genreAdapter.getGenre(position).getName());
            genreSpinner.setVisibility(View.GONE);
            // The first selection comes from setSelection below, so it loads tracks but is not
            // logged.
            if (!genreInitialized) {
              genreInitialized = true;
              return;
            }
            logGenreOpened(genreAdapter.getGenre(position).getName());
          }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
          genreSpinner.setVisibility(View.GONE);
        }
      });
      // The resulting selection callback hides the spinner and loads the tracks for the default
      // genre.
      genreSpinner.setSelection(genreAdapter.findPositionById(selectedIndex));
      categoriesLayout.setOnClickListener(this::openGenreDropdown);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The spinner stays hidden except while its dropdown is open; both selection callbacks hide it
   * again.
   */
  private void openGenreDropdown(View view) {
    genreSpinner.setVisibility(View.VISIBLE);
    genreSpinner.performClick();
  }

  /**
   * The event name uses the untranslated key, for example "karaoke.genre.rock" for the key "rock".
   */
  private void logGenreOpened(String genreName) {
    OneLog.logUiClick("karaoke.genre." + genreName);
  }

  private void logSearch() {
    OneLog.logUiClick("karaoke.search");
  }

  public interface TrackListener {
    void onClick(KaraokeTrack track);
  }

  public interface SearchListener {
    void onSearchClicked();
  }
}
