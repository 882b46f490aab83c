/*
 * One category page of the channel list. The category tag comes from the fragment arguments set by
 * newInstance, and it is used both to build the loader for the user's channels in that category
 * and to form the stats source name.
 */
package ru.ok.streamer.ui.channels;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import ok.android.api.channels.ChannelIdsLoader;
import ok.android.api.a.movies.ListResult;
import ru.ok.api.video.model.channel.ChannelItem;
import ru.ok.video.source.VideoSource;
import ru.ok.streamer.account.AccountUtils;

public class ChannelCategoryFragment extends ChannelListFragment {

    private static final String TAG = "ru.ok.streamer.ui.channels.b";

    private String category;

    public static Bundle createArguments(String categoryTag, String title) {
        Bundle b = new Bundle();
        b.putSerializable("ARG_CHANNEL_CATEGORY", categoryTag);
        b.putSerializable("ARG_CHANNEL_TITLE", title);
        return b;
    }

    public static ChannelCategoryFragment newInstance(String categoryTag, String title) {
        ChannelCategoryFragment fragment = new ChannelCategoryFragment();
        fragment.setArguments(createArguments(categoryTag, title));
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Requires the arguments set by newInstance or createArguments.
        category = (String) getArguments().getSerializable("ARG_CHANNEL_CATEGORY");
    }

    @Override
    protected Loader<ListResult<ChannelItem>> createLoader(Bundle args) {
        FragmentActivity c = getActivity();

        return new ChannelIdsLoader(c, AccountUtils.getUserId(getContext()), category);
    }

    @Override
    protected String getSource() {
        // The enum name with the tag appended and no separator, so channels_category followed by
        // the tag bloggers gives channels_categorybloggers.
        return VideoSource.channels_category.name() + category;
    }
}
