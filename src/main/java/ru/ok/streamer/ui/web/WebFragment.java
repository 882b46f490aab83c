/*
 * Builds a web fragment that keeps its page URL in its arguments bundle under the key "URL" and
 * returns it from getUrl.
 */
package ru.ok.streamer.ui.web;

import android.os.Bundle;

public class WebFragment extends BaseWebFragment {

    public static WebFragment newInstance(final String url) {
        final WebFragment fragment = new WebFragment();
        final Bundle bundle = new Bundle();
        bundle.putString("URL", url);
        // stores the arguments bundle on the fragment
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getUrl() {
        // Relies on newInstance having set the arguments; otherwise getArguments returns null.
        return getArguments().getString("URL");
    }

}
