/*
 * Adds an actor header to the shared feed card: bind runs the base binding, then fills the avatar
 * and name from the first owner and wires the avatar click. Clicks go through an
 * ActorClickListener, which the adapter sets to itself so it can log the click and route the
 * profile.
 */
package ru.ok.streamer.ui.feeds;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import ru.ok.live.R;
import ru.ok.feed.stream.model.FeedPage;
import ru.ok.feed.stream.model.FeedType;
import ru.ok.model.Profile;
import ru.ok.api.video.model.MovieStatus;
import ru.ok.api.video.model.Video;
import ru.ok.streamer.ui.widget.ImageGlideCircleView;

/**
 * Card that shows the first profile of feed.owners as the actor's avatar and name. The adapter uses
 * it for every kind except MOVIE_LIKED and MOVIE_COMMENTED.
 */
class ActorFeedViewHolder extends FeedViewHolder {
    public final ImageGlideCircleView actorAvatarView;
    public final TextView actorNameView;
    private ActorClickListener actorListener;

    public ActorFeedViewHolder(View itemView) {
        super(itemView);
        actorAvatarView = itemView.findViewById(R.id.avatar_actor);
        actorNameView = itemView.findViewById(R.id.actor_name);
    }

    public void setListener(ActorClickListener listener) {
        this.actorListener = listener;
    }

    @Override
    public void bind(FeedPage<Video> feed) {
        super.bind(feed);
        boolean isOnline  = (feed.entries.size() > 0 && feed.entries.get(0).status == MovieStatus.ONLINE);
        // With no owners, the avatar, the name and the avatar click handler are left untouched, so
        // they keep whatever an earlier bind of this holder set.
        if (feed.owners != null && feed.owners.size() > 0) {
            bindActors(feed.owners, feed.type, isOnline, feed);
        }
    }

    private void bindActors(List<Profile> users, FeedType kind, boolean isOnline, FeedPage feedPage) {
        if (users != null && users.size() > 0) {
            Profile profile = users.get(0);

            if (profile != null) {
                actorAvatarView.loadUrl(profile.getPhotoUrl(), R.drawable.ic_profile_empty);
                actorNameView.setText(profile.getName());
                // The lambda captures this profile and page, so each bind replaces the handler
                // with one for the new item.
                actorAvatarView.setOnClickListener(v -> {
                    onActorClick(profile, feedPage, v);
                });
            }
        }
    }

    private void onActorClick(Profile profile, FeedPage feedPage, View v) {
        // The click is dropped when no listener has been set.
        if (actorListener != null) {
            actorListener.onActorClick(profile, feedPage);
        }
    }

    public interface ActorClickListener {
        public void onActorClick(Profile profile, FeedPage feedPage);
    }
}
