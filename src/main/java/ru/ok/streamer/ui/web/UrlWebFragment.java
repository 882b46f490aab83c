/*
 * Web fragment whose address comes from the "URL" argument that newInstance stores. It must be
 * created through newInstance, since getUrl reads getArguments directly.
 */
package ru.ok.streamer.ui.web;

import android.os.Bundle;

public class UrlWebFragment extends BaseWebFragment {
    public static UrlWebFragment newInstance(String url) {
        UrlWebFragment fragment = new UrlWebFragment();
        Bundle bundle = new Bundle();
        bundle.putString("URL", url);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public String getUrl() {
        return getArguments().getString("URL");
    }
}
