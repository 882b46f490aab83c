/*
 * Dispatches deep-link URIs to a DeepLinkListener, first by the URI's path segments and then,
 * separately, by a fixed custom scheme with host "open" and a "page" query parameter. route()
 * handles the URIs in order, and routeUri() can fire two callbacks for one URI because the path
 * check and the scheme check do not exclude each other.
 */
package ru.ok.streamer.app.deeplink;

import android.content.Context;
import android.net.Uri;

import java.util.List;

public final class DeepLinkRouter {

    public interface DeepLinkListener {
        void openVideo(Context context, Uri uri, String id);

        void openGroup(Context context, Uri uri, String id);

        void openProfile(Context context, Uri uri, String id);

        void openMap(Context context, Uri uri);

        void openCreate(Context context, Uri uri, String id, String theme);

        void openStartStream(Context context, Uri uri);

        void openPutIn(Context context, Uri uri);

        void openSearch(String search);
    }

    private final DeepLinkListener listener;

    public DeepLinkRouter(DeepLinkListener listener) {
        this.listener = listener;
    }

    /**
     * Each URI is routed in argument order; passing none does nothing.
     */
    public void route(Context context, Uri... urls) {
        for (Uri uri : urls) {
            routeUri(context, uri);
        }
    }

    private void routeUri(Context context, Uri uri) {
        // Without a listener every URI is dropped.
        if (listener == null) {
            return;
        }
        final List<String> segments = uri.getPathSegments();
        // Two segments are read as host then id, so "/video/42" calls openVideo with id "42", and
        // "live" goes to the same callback. The checks are separate ifs, but the host strings
        // differ, so at most one fires.
        if (segments.size() == 2) {
            final String host = segments.get(0);
            final String id = segments.get(1);
            if ("video".equalsIgnoreCase(host)) {
                listener.openVideo(context, uri, id);
            }
            if ("live".equalsIgnoreCase(host)) {
                listener.openVideo(context, uri, id);
            }
            if ("group".equalsIgnoreCase(host)) {
                listener.openGroup(context, uri, id);
            }
            if ("profile".equalsIgnoreCase(host)) {
                listener.openProfile(context, uri, id);
            }
            if ("create".equalsIgnoreCase(host)) {
                // The id gets a "#" prefix and the "filter" query value becomes the theme:
                // "/create/summer?filter=sepia" gives id "#summer" and theme "sepia", and the
                // theme is null when the parameter is missing.
                listener.openCreate(context, uri, "#" + id, uri.getQueryParameter("filter"));
            }
            if ("oklive".equalsIgnoreCase(host) && "map".equalsIgnoreCase(id)) {
                listener.openMap(context, uri);
            }
        } else if (segments.size() == 1) {
            final String host = segments.get(0);
            if ("map".equalsIgnoreCase(host)) {
                listener.openMap(context, uri);
            }
            if ("search".equalsIgnoreCase(host)) {
                // "/search?st.query=cats" calls openSearch("cats"); a missing parameter calls
                // nothing, while an empty one still passes "".
                final String query = uri.getQueryParameter("st.query");
                if (query != null) {
                    listener.openSearch(query);
                }
            }
        }

        if ("ok1234449920".equals(uri.getScheme()) && "open".equals(uri.getHost())) {
            final String target = uri.getQueryParameter("page");
            if (target != null) {
                switch (target) {
                    case "map":
                        listener.openMap(context, uri);
                        break;
                    case "start_stream":
                        listener.openStartStream(context, uri);
                        break;
                    case "putin":
                        listener.openPutIn(context, uri);
                        break;
                }
            }

        }
    }
}
