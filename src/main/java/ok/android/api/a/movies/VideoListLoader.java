/*
 * Base class for cached video list loaders that adds in-place edits of the held list by video id.
 * removeItem and updateItem both find the first video whose id matches and change the held list
 * directly, so results that wrap this list show the change. Both return false when no data is held
 * or no video matches.
 */
package ok.android.api.a.movies;

import android.content.Context;
import android.text.TextUtils;

import java.util.List;

import ok.android.api.loader.CachedLoader;

import ru.ok.api.video.model.Video;

public abstract class VideoListLoader extends CachedLoader<ListResult<Video>>
{
    protected VideoListLoader(Context context)
    {
        super(context);
    }

    public boolean removeItem(String videoId)
    {
        if ((data == null)) {
            return false;
        }
        int position = indexOf(videoId);

        if (position != -1)
        {
            List<Video> items = data.getValue();
            // Removes by position, so only the first matching video goes.
            items.remove(position);
            return true;
        }
        return false;
    }

    public boolean updateItem(String videoId, String newValue)
    {
        if ((data == null)) {
            return false;
        }
        int position = indexOf(videoId);

        if (position != -1)
        {
            List<Video> items = data.getValue();
            // Only the title is replaced; the Video object stays at its position.
            items.get(position).title = newValue;
            return true;
        }
        return false;
    }

    /**
     * Linear scan that returns the first matching position, or -1 for an empty id or no match.
     * Example: ids a, b, b searched for "b" give 1.
     */
    private int indexOf(String videoId)
    {
        if (TextUtils.isEmpty(videoId))
        {
            return -1;
        }

        int index = 0;
        for (Video item : data.getValue())
        {
            // item.id must be non-null, since equals is called on it.
            if (item.id.equals(videoId))
            {
                return index;
            }
            index++;
        }
        return -1;
    }
}
