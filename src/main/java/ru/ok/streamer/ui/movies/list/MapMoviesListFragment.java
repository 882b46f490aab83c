/*
 * Carries out MoviePresenter for the map. The host sets the callback and progress view, then calls
 * loadAround for a visible region and loadMore or loadMoreTop for a section's next page. Each of
 * these builds a geo request, wraps it with withOwners into one batch, executes it on a background
 * thread, parses the JSON and posts the result back to the main thread. currentRegion is the only
 * state shared between calls, and it decides whether a region answer is still wanted. onDestroy
 * clears the callback and progress view so that late answers have nothing to reach.
 */
package ru.ok.streamer.ui.movies.list;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.Locale;

import ok.android.client.ApiClient;
import ru.ok.a.n.request.UserField;
import ru.ok.a.n.request.UserInfoRequest;
import ru.ok.a.p.video.VideoListField;
import ru.ok.android.util2.ThreadUtil;
import ru.ok.api.request.param.RequestParamWriter;
import ru.ok.api.social.request.group.GroupField;
import ru.ok.api.social.request.group.GroupInfoRequest;
import ru.ok.app.geo.ClustersByGeoParser;
import ru.ok.app.geo.VideosByGeoParser;
import ru.ok.json.JsonBody;
import ru.ok.json2.DebugLog;
import ru.ok.request.BaseRequest;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.request.impl.SupplierRequest;
import ru.ok.video.geo.GeoCluster;
import ru.ok.video.geo.GeoNodes;
import ru.ok.video.geo.GeoRectangle;
import ru.ok.video.geo2.GetClustersByGeoRequest;
import ru.ok.video.geo2.GetVideosByGeoRequest;

/**
 * The map's loader: a retained fragment without a view, so loads survive the map's recreation.
 * Each load runs as one batch (the geo request, then the owners' users and groups it names) off the
 * main thread; the answer goes to the callback on the main thread, and only the newest region is
 * delivered.
 */
public final class MapMoviesListFragment extends Fragment implements MoviePresenter {
    /**
     * Cluster count and videos per cluster asked for in each region request.
     */
    private static final int CLUSTER_COUNT = 50;
    private static final int VIDEOS_PER_CLUSTER = 20;
    /**
     * Videos asked for in each further page.
     */
    private static final int PAGE_SIZE = 20;

    private Callback callback;
    private View progressView;
    /** The region of the newest loadAround; older region answers are dropped. */
    private GeoRectangle currentRegion;

    public static MapMoviesListFragment newInstance() {
        return new MapMoviesListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained, so a running load and currentRegion outlive the host's recreation.
        setRetainInstance(true);
    }

    @Override
    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void setProgressView(View progressView) {
        this.progressView = progressView;
    }

    @Override
    public void loadAround(GeoRectangle region) {
        // Marks this region as the newest before the request leaves; the reply is checked against
        // it.
        currentRegion = region;
        setProgressVisible(true);
        GetClustersByGeoRequest request = new GetClustersByGeoRequest(region.southWestLatitude, region.southWestLongitude,
                region.northEastLatitude, region.northEastLongitude, CLUSTER_COUNT, VIDEOS_PER_CLUSTER, locale(),
                VideoListField.values());
        ThreadUtil.runInBackground(() -> {
            GeoNodes nodes = null;
            try {
                // Any failure here, in the network call or in parsing, is logged and leaves nodes
                // null.
                JsonBody body = ApiClient.getInstance().execute(withOwners(request, "video.getClustersByGeo", "geo_clusters"));
                nodes = ClustersByGeoParser.parseClustersByGeo(body.getJsonObject());
            } catch (Exception e) {
                DebugLog.error(e, "Clusters by geo");
            }
            final GeoNodes result = nodes;
            ThreadUtil.runOnUiThread(() -> {
                // Reference comparison: after loadAround(A) then loadAround(B), A's reply finds
                // currentRegion is B and is dropped without hiding progress, which B's reply hides
                // later.
                if (region != currentRegion) {
                    return;
                }
                // A failed newest load still hides progress but calls nothing.
                setProgressVisible(false);
                if (result != null && callback != null) {
                    callback.onIndexLoaded(new MovieIndex(result), region);
                }
            });
        });
    }

    @Override
    public void loadMore(MovieSection section) {
        loadPage(section, false);
    }

    @Override
    public void loadMoreTop(MovieSection section) {
        loadPage(section, true);
    }

    /**
     * The next page of the section's region after its cursor, of its node type (the section key).
     * A failed page is delivered as null, which the lists ignore.
     */
    private void loadPage(MovieSection section, boolean top) {
        // The page uses the section's own region, cursor and key, not currentRegion, so a page is
        // still delivered after the map has moved on.
        GeoRectangle query = section.query;
        GetVideosByGeoRequest request = new GetVideosByGeoRequest(query.southWestLatitude, query.southWestLongitude,
                query.northEastLatitude, query.northEastLongitude, section.cursor, PAGE_SIZE, section.key, locale(),
                VideoListField.values());
        ThreadUtil.runInBackground(() -> {
            GeoCluster page = null;
            try {
                JsonBody body = ApiClient.getInstance().execute(withOwners(request, "video.getVideosByGeo", "geo_videos"));
                page = VideosByGeoParser.parseVideosByGeo(body.getJsonObject());
            } catch (Exception e) {
                DebugLog.error(e, "Videos by geo");
            }
            final GeoCluster result = page;
            ThreadUtil.runOnUiThread(() -> {
                // After onDestroy the callback is null and the page is discarded.
                if (callback == null) {
                    return;
                }
                // Top pages go to onSectionMerged and others to onSectionLoaded; result may be
                // null after a failure.
                if (top) {
                    callback.onSectionMerged(section, result);
                } else {
                    callback.onSectionLoaded(section, result);
                }
            });
        });
    }

    /** The geo request with the owners of its videos, read from its answer's owner and group ids. */
    private static ApiBatch withOwners(BaseRequest request, String method, String description) {
        // The user and group requests take their ids from the geo method in the same batch; for
        // video.getClustersByGeo they read video.getClustersByGeo.owner_ids and
        // video.getClustersByGeo.group_ids.
        UserInfoRequest users = new UserInfoRequest(new RequestParamWriter(new SupplierRequest(method + ".owner_ids")),
                false, UserField.values());
        GroupInfoRequest groups = new GroupInfoRequest(new RequestParamWriter(new SupplierRequest(method + ".group_ids")),
                GroupField.values());
        // The geo request is added before the two requests that read its ids.
        BatchRequests batch = new BatchRequests().add(request, true).add(users, true).add(groups, true);
        return new ApiBatch(batch, description);
    }

    private static String locale() {
        // Language code only, for example "ru" from a ru_RU default locale.
        return Locale.getDefault().getLanguage();
    }

    private void setProgressVisible(boolean visible) {
        // The progress view is optional; without one, only the data is delivered.
        if (progressView != null) {
            progressView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Late background replies then find no callback or view to touch.
        callback = null;
        progressView = null;
    }
}
