/*
 * Holds the views of one movie card and fills them from a Video in bind, loading the thumbnail
 * through its MovieThumbnailLoader. A given layout may lack many of these views, so most of them
 * are checked for null before use. Whether the date, the city and the popup menu appear depends on
 * the movie being a top movie and on the "top.movies.enabled" setting read from PMS. Menu picks go
 * to a MovieActionListener, with the Video read back from the item view's R.id.tag_movie tag.
 */
package ru.ok.streamer.ui.movies.adapters;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Map;

import ok.android.api.channels.CatalogLoader;
import ru.ok.android.util2.NumberFormatter;
import ru.ok.api.video.model.MovieStatus;
import ru.ok.api.video.model.MovieTag;
import ru.ok.api.video.model.Video;
import ru.ok.places.place.Address;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.live.R;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;
import ru.ok.streamer.ui.widget.ViewUtils;
import ru.ok.streamer.utils.DateFormatter;
import ru.ok.streamer.utils.TimeFormatter;

public final class MovieViewHolder extends RecyclerView.ViewHolder implements PopupMenu.OnMenuItemClickListener {
    private final TextView titleView;
    private final ImageView thumbnailView;
    private final TextView countView;
    private final TextView timeView;
    /**
     * When true, the time view stays hidden and the owner line shows the duration or date instead
     * of the owner's name.
     */
    private final boolean durationHidden;
    private final TextView cityView;
    private final TextView likesView;
    private final TextView songsView;
    private final TextView ownerNameView;
    /**
     * Package-private so the adapter can wire its click listener and clear it on recycle; null
     * when the layout has no avatar.
     */
    final ImageGlideUrlView avatarView;
    private final View liveView;
    private final View deletingIndicator;
    private final View timeLayout;
    public final MovieThumbnailLoader thumbnailLoader;
    private View menuButton;
    private boolean menuEnabled = false;
    private MovieActionListener actionListener;
    private final NumberFormatter numberFormatter = new NumberFormatter();

    public MovieViewHolder(View view, boolean crossFadeThumbnails, int width, boolean duration_hidden, boolean corners_rounded) {
        super(view);
        this.durationHidden = duration_hidden;
        titleView = view.findViewById(R.id.name);
        thumbnailView = view.findViewById(R.id.thumbnail);
        ownerNameView = view.findViewById(R.id.owner_name);
        avatarView = view.findViewById(R.id.avatar);
        countView = view.findViewById(R.id.count);
        likesView = view.findViewById(R.id.likes);
        songsView = view.findViewById(R.id.songs);

        timeView = view.findViewById(R.id.time);
        cityView = view.findViewById(R.id.city);
        liveView = view.findViewById(R.id.live);
        deletingIndicator = view.findViewById(R.id.deleting_indicator);
        thumbnailLoader = new MovieThumbnailLoader(crossFadeThumbnails, thumbnailView, width, corners_rounded);
        timeLayout = view.findViewById(R.id.time_layout);
        menuButton = view.findViewById(R.id.menu);
    }

    interface MovieActionListener {
        void onDelete(String id);

        void onRename(Video video);

        void onStatistic(String movie_id);
    }

    public void setActionListener(MovieActionListener listener) {
        actionListener = listener;
    }

    public void setMenuEnabled(boolean enabled) {
        this.menuEnabled = enabled;
        showMenuButton();
    }

    /**
     * Makes the button visible and clickable whatever menuEnabled says; bind hides it again for
     * rows that should not show it.
     */
    private void showMenuButton() {
        if (menuButton != null) {
            menuButton.setVisibility(View.VISIBLE);
            menuButton.setOnClickListener(v -> showPopupMenu(v));

        }
    }

    private void showPopupMenu(View anchor) {
        PopupMenu popup = new PopupMenu(anchor.getContext(), anchor);
        popup.setOnMenuItemClickListener(this);
        Menu menu = popup.getMenu();
        // The own-movie menu is used when the menu is enabled. Otherwise the top-movies menu is
        // used only while the setting is on, and an empty popup is shown when it is off.
        if (menuEnabled) {
            popup.getMenuInflater().inflate(R.menu.movie_popup_menu, menu);
        } else {
            if (PMS.from(menuButton.getContext()).getBooleanValue("top.movies.enabled", true)) {
                popup.getMenuInflater().inflate(R.menu.movie_top_popup_menu, menu);
            }
        }
        popup.show();
    }

    public void bind(Video video, Map<String, List<MovieTag>> photosByMovie,
                     Map<String, String> covers, boolean show_date, int item_type, boolean show_owner) {
        titleView.setText(video.getTitle());
        // Live movies show current online viewers, and all others show their total views.
        int count = video.isLive() ? video.liveInfo.onlineViewers : video.totalViews;

        countView.setText(UiUtils.formatCount(countView.getResources(), count));

        User user = video.owner;
        // resets the thumbnail's bounds before the new image is loaded
        thumbnailView.layout(0, 0, 0, 0);
        // In catalog mode a cover URL from the adapter wins over baseThumbnailUrl; with neither,
        // no load is started.
        if (CatalogLoader.useCatalogBaseUrl) {
            String url = covers.get(video.id);
            if (url != null) {
                thumbnailLoader.loadImage(url, video.id);
            } else {
                if (video.baseThumbnailUrl != null) {
                    thumbnailLoader.loadImage(video.baseThumbnailUrl, video.id);
                }
            }

        } else {
            // Tags supplied through addPhotoUrls take precedence over the movie's own thumbnails.
            List<MovieTag> tags = photosByMovie.get(video.id);
            if (tags == null) {
                tags = video.thumbnails;
            }
            thumbnailLoader.loadFromPhotos(tags, video);
        }

        if (timeLayout != null) {
            // With a time layout, live movies hide the time view entirely; without one, the
            // duration is bound first and the live badge is toggled separately.
            if (video.status == MovieStatus.ONLINE) {
                ViewUtils.setVisibilityIfPresent(liveView, View.VISIBLE);
                ViewUtils.setVisibilityIfPresent(timeView, View.GONE);
            } else {
                ViewUtils.setVisibilityIfPresent(liveView, View.GONE);
                if (timeView != null) {
                    bindDuration(video, show_date);
                }
            }
        } else {
            if (timeView != null) {
                bindDuration(video, show_date);
            }
            if (liveView != null) {
                liveView.setVisibility(video.status == MovieStatus.ONLINE ? View.VISIBLE : View.GONE);
            }
        }

        // Runs before the early return below, so small new items keep the menu button visible.
        showMenuButton();

        // Small new items stop here: owner, likes, songs, city, menu state and the deleting
        // indicator are not bound.
        if (item_type == R.layout.movie_small_new_item) {
            return;
        }

        // A group owner is shown in preference to the user. With show_owner false the avatar is
        // removed, and in this fallback the city keeps its space as INVISIBLE.
        if (show_owner && video.group != null) {
            bindGroup(video.group, video);

        } else if (show_owner && user != null) {
            bindProfile(user, video);
        } else {
            if (ownerNameView != null) {
                ownerNameView.setVisibility(View.GONE);
            }
            cityView.setVisibility(View.INVISIBLE);
            if (!show_owner) {
                if (avatarView != null) {
                    avatarView.setVisibility(View.GONE);
                }
            }
        }

        // A missing likeInfo shows as zero.
        int like_count = video.likeInfo != null ? video.likeInfo.count : 0;
        likesView.setText(numberFormatter.format(like_count));

        int songCount = video.liveStats.songCount;
        // A zero song count hides the view, but its text is still set.
        if (songCount == 0) {
            songsView.setVisibility(View.GONE);
        } else {
            songsView.setVisibility(View.VISIBLE);
        }
        songsView.setText(numberFormatter.format(songCount));

        // Runs after bindGroup or bindProfile, so a named place overrides the owner's city: place
        // A with country B gives "A, B".
        if (video.place != null && !TextUtils.isEmpty(video.place.name) &&
                ((video.isTop()) || !PMS.from(cityView.getContext()).getBooleanValue("top.movies.enabled", true))) {
            cityView.setVisibility(View.VISIBLE);
            StringBuilder cityCountry = new StringBuilder(video.place.name);
            Address address = video.place.address;
            if (address != null && !TextUtils.isEmpty(address.country)) {
                cityCountry.append(", ");
                cityCountry.append(address.country);
            }
            cityView.setText(cityCountry.toString());
        }

        if (menuButton != null) {
            // The menu stays only for the signed-in account's own movie, only when that movie is
            // not live and only when menuEnabled is set; otherwise its click listener is removed
            // as well.
            if (user != null && TextUtils.equals(user.uid, AccountUtils.getUserId(itemView.getContext()))
                    && video.status != MovieStatus.ONLINE && menuEnabled) {
                menuButton.setVisibility(View.VISIBLE);
            } else {
                menuButton.setOnClickListener(null);
                menuButton.setVisibility(View.GONE);
            }
        }

        if (deletingIndicator != null) {
            if (video.deleting) {
                deletingIndicator.setVisibility(View.VISIBLE);
            } else {
                deletingIndicator.setVisibility(View.GONE);
            }
        }
    }

    private void bindDuration(Video video, boolean show_date) {
        // Hidden when durationHidden is set, or for top movies while the setting is on.
        if ((durationHidden) || (video.isTop() && PMS.from(timeView.getContext()).getBooleanValue("top.movies.enabled", true))) {
            timeView.setVisibility(View.GONE);
            return;
        }
        String message = formatDuration(video, show_date);
        timeView.setText(message);
        if (message == null) {
            timeView.setVisibility(View.GONE);
        } else {
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private String formatDuration(Video video, boolean show_date) {
        long realm_date = video.created;
        int duration_ms = video.duration;
        String message = null;
        // A zero duration with a creation time shows the relative date, and a positive duration
        // shows the length; with neither the result is null and the caller hides the view. For
        // example, 125999 ms becomes 125 seconds because integer division drops the rest.
        if (realm_date > 0 && duration_ms == 0) {
            message = DateFormatter.formatRelative(itemView.getContext(), realm_date, show_date);
        } else if (duration_ms > 0) {
            int duration = duration_ms / 1000; // we rather ignore ms
            message = TimeFormatter.formatTime(duration);
        }
        return message;
    }

    private void bindGroup(SimpleUser group, Video video) {
        // With durationHidden the owner name is replaced by the duration or date text, formatted
        // with show_date false.
        if (durationHidden) {
            String message = formatDuration(video, false);
            bindAvatar(group.getPhotoUrl(), message, R.drawable.ic_group_empty);
        } else {
            bindAvatar(group.getPhotoUrl(), group.name, R.drawable.ic_group_empty);

        }

        bindCity(group.city, group.country, video.isTop());
    }

    private void bindProfile(User user, Video video) {
        if (durationHidden) {
            String message = formatDuration(video, false);
            bindAvatar(user.getPhotoUrl(), message, R.drawable.ic_profile_empty);
        } else {
            bindAvatar(user.getPhotoUrl(), user.name, R.drawable.ic_profile_empty);
        }
        // A null location passes null city and country, which bindCity treats as empty.
        bindCity(user.location != null ? user.location.city : null, user.location != null ? user.location.country : null, video.isTop());
    }

    private void bindAvatar(String path, String name, int placeholderRes) {
        if (avatarView != null) {
            avatarView.loadUrl(path, placeholderRes);
        }
        if (ownerNameView != null) {
            if (!TextUtils.isEmpty(name)) {
                ownerNameView.setVisibility(View.VISIBLE);
                ownerNameView.setText(name);
            } else {
                ownerNameView.setVisibility(View.GONE);
            }
        }
    }

    private void bindCity(String city, String country, boolean isTop) {
        // For non-top movies the city is hidden while the setting is on, and it keeps its space.
        if (!isTop && PMS.from(cityView.getContext()).getBooleanValue("top.movies.enabled", true)) {
            cityView.setVisibility(View.INVISIBLE);
            return;
        }
        StringBuilder cityCountry = new StringBuilder();
        if (!TextUtils.isEmpty(city)) {
            cityCountry.append(city);
        }
        // The separator is added only when both parts exist, so a country alone is shown on its
        // own.
        if (!TextUtils.isEmpty(country)) {
            if (cityCountry.length() > 0) {
                cityCountry.append(", ");
            }
            cityCountry.append(country);
        }
        if (!TextUtils.isEmpty(cityCountry.toString())) {
            cityView.setVisibility(View.VISIBLE);
            cityView.setText(cityCountry.toString());
        } else {
            cityView.setVisibility(View.INVISIBLE);
        }
    }

    private void copyLink(Context context, Video video) {
        if (video != null && !TextUtils.isEmpty(video.permalink)) {
            // The clipboard comes from the menu button's context, and the toast appears only when
            // that service is available.
            ClipboardManager clipboard = (ClipboardManager) menuButton.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("", video.permalink);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
                Toast.makeText(context, R.string.link_copied, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // The Video comes from the R.id.tag_movie tag the adapter sets on each bind, so it matches
        // the current row.
        Video video = (Video) itemView.getTag(R.id.tag_movie);
        // Nothing happens without a listener, and that includes the copy-link item, which does not
        // use the listener itself.
        if (actionListener != null) {
            switch (menuItem.getItemId()) {
                case R.id.rename:
                    actionListener.onRename(video);
                    break;
                case R.id.copy_link_popup:
                    copyLink(menuButton.getContext(), video);
                    break;
                case R.id.statistic:
                    actionListener.onStatistic(video.id);
                    break;
                case R.id.delete:
                    actionListener.onDelete(video.id);
                    break;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "STRM-467 MoviewVIewHolder " + super.toString();
    }
}
