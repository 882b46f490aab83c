/*
 * Turns incoming deep-link URIs into calls on a Listener, choosing the call from the URI's path
 * segments and, separately, from a page query parameter on one custom scheme with host open.
 * Dispatch walks the given URIs in order and routes each one on its own; with no listener every
 * URI is dropped. The path checks and the scheme check both run for the same URI, so one link can
 * trigger more than one listener call.
 */
package ru.ok.streamer.app.deeplink;

import android.content.Context;
import android.net.Uri;

import java.util.List;

final public class DeepLinkDispatcher {

    private final Listener listener;

    public DeepLinkDispatcher(final Listener listener) {
        this.listener = listener;
    }

    /**
     * Routes each of the given deep links through {@link #route(Context, Uri)}.
     */
    public void dispatch(final Context context, final Uri... deepLinks) {
        for (Uri uri : deepLinks) {
            route(context, uri);
        }
    }

    /**
     * Path segment names are matched without regard to case, while the scheme, host and page
     * values must match exactly.
     */
    private void route(final Context context, final Uri uri) {
        final Listener listener = this.listener;
        if (listener == null) {
            return;
        }

        final List<String> segments = uri.getPathSegments();
        // With two segments the first picks the target and the second carries its id, e.g.
        // /group/123 calls openGroup with "123"; other segment counts skip straight to the scheme
        // check.
        if (segments.size() == 2) {
            String seg1 = segments.get(0);
            String seg2 = segments.get(1);
            if ("video".equalsIgnoreCase(seg1)) {
                listener.openVideo(context, uri, seg2);
            }

            // live links share openVideo with video links.
            if ("live".equalsIgnoreCase(seg1)) {
                listener.openVideo(context, uri, seg2);
            }

            if ("group".equalsIgnoreCase(seg1)) {
                listener.openGroup(context, uri, seg2);
            }

            if ("profile".equalsIgnoreCase(seg1)) {
                listener.openProfile(context, uri, seg2);
            }

            if ("create".equalsIgnoreCase(seg1)) {
                // The second segment becomes a hashtag, so /create/music?filter=new gives
                // openCreate with "#music" and "new"; filter is null when the parameter is absent.
                listener.openCreate(context, uri, '#' + seg2, uri.getQueryParameter("filter"));
            }

            if ("oklive".equalsIgnoreCase(seg1)) {
                if ("map".equalsIgnoreCase(seg2)) {
                    listener.openMap(context, uri);
                }
            }
        } else if (segments.size() == 1) {
            String seg1 = segments.get(0);
            if ("map".equalsIgnoreCase(seg1)) {
                listener.openMap(context, uri);
            } else if ("search".equalsIgnoreCase(seg1)) {
                String query = uri.getQueryParameter("st.query");
                // A search link without st.query makes no call.
                if (query != null) {
                    listener.search(query);
                }
            }
        }

        if ("ok1234449920".equals(uri.getScheme()) && "open".equals(uri.getHost())) {
            String page = uri.getQueryParameter("page");
            if (page == null) {
                return;
            }
            // Page values not listed here leave the switch with no call.
            switch (page) {
                case "map":
                    listener.openMap(context, uri);
                    break;
                case "start_stream":
                    listener.startStream(context, uri);
                    break;
                case "putin":
                    listener.openPutin(context, uri);
                    break;
            }
        }
    }

    public interface Listener {

        void startStream(final Context context, final Uri uri);

        void openVideo(final Context context, final Uri uri, final String vid);

        void openGroup(final Context context, final Uri uri, final String groupId);

        void openProfile(final Context context, final Uri uri, final String userId);

        void search(final String query);

        void openMap(final Context context, final Uri uri);

        void openCreate(final Context context, final Uri uri, final String hashtag, final String filter);

        void openPutin(final Context context, final Uri uri);
    }

}
