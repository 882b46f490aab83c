/*
 * Result of loading a channel's movies: either a ChannelMovieLists with two lists, or an error
 * type together with a server error type.
 */
package ok.android.api.channels;

import java.util.Collections;
import java.util.List;

import ok.android.api.a.movies.Result;
import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ServerErrorType;
import ru.ok.api.video.model.channel.FeedItem;

public class ChannelMovieResult extends Result<ChannelMovieLists> {

    public ChannelMovieResult(List<FeedItem> movies, List<FeedItem> moreMovies) {
        super(new ChannelMovieLists(movies, moreMovies));
    }

    public ChannelMovieResult(ErrorType errorType, ServerErrorType serverErrorType) {
        super(errorType, serverErrorType);
    }

    /**
     * Success with two empty lists; Collections.emptyList() cannot be changed, so callers must not
     * add to them.
     */
    public static ChannelMovieResult empty() {
        return new ChannelMovieResult(Collections.emptyList(), Collections.emptyList());
    }
}
