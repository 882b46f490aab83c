/*
 * Holds the main movie list and the extra movie list in final fields, storing the given lists
 * without copying them.
 */
package ok.android.api.channels;

import java.util.List;

import ru.ok.api.video.model.channel.FeedItem;

public class ChannelMovieLists {

    public final List<FeedItem> movies;
    public final List<FeedItem> moreMovies;

    public ChannelMovieLists(List<FeedItem> movies, List<FeedItem> moreMovies) {
        this.movies = movies;
        this.moreMovies = moreMovies;
    }
}
