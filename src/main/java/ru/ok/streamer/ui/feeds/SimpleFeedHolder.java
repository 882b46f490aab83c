package ru.ok.streamer.ui.feeds;

import android.view.View;
import android.widget.TextView;

import java.util.List;

import ru.ok.feed.stream.model.FeedPage;
import ru.ok.feed.stream.model.FeedType;
import ru.ok.api.video.model.Video;
import ru.ok.api.video.model.MovieStatus;
import ru.ok.model.Profile;

import ru.ok.live.R;
import ru.ok.streamer.ui.widget.ImageGlideCircleView;

/**
 * A row showing the first owner's avatar and name above the shared movie card. Avatar clicks go to
 * actorClickListener, which is kept apart from the base holder's listener.
 */
class SimpleFeedHolder extends FeedItemHolder {
    public final ImageGlideCircleView avatarView;
    public final TextView nameView;

    private ActorClickListener actorClickListener;

    public interface ActorClickListener {
        void onActorClick(Profile actor, FeedPage item);
    }

    public SimpleFeedHolder(View itemView) {
        super(itemView);
        avatarView = (ImageGlideCircleView) itemView.findViewById(R.id.avatar_actor);
        nameView = (TextView) itemView.findViewById(R.id.actor_name);
    }

    public void setActorClickListener(ActorClickListener actorClickListener) {
        this.actorClickListener = actorClickListener;
    }

    @Override
    public void bind(FeedPage<Video> item) {
        super.bind(item);

        boolean isOnline = item.entries.size() > 0 &&
                item.entries.get(0).status == MovieStatus.ONLINE;

        List<Profile> actors = item.owners;
        // Rows without owners show an empty avatar and name with no click handler.
        avatarView.loadUrl(null, R.drawable.ic_profile_empty);
        nameView.setText(null);
        avatarView.setOnClickListener(null);
        if (actors != null && actors.size() > 0) {
            bindActors(item.owners, item.type, isOnline, item);
        }
    }

    private void bindActors(final List<Profile> actors, FeedType type,
                            boolean online, final FeedPage item) {
        if(actors != null && actors.size() > 0) {
            final Profile actor = actors.get(0);
            // A null first owner keeps the empty avatar, name and click handler set in bind.
            if(actor == null) {
                return;
            }
            avatarView.loadUrl(actor.getPhotoUrl(),
                    R.drawable.ic_profile_empty);
            nameView.setText(actor.getName());

            // This captures the owner and item of this bind; the next bind replaces it.
            avatarView.setOnClickListener((v) -> {
                if (actorClickListener != null) {
                    actorClickListener.onActorClick(actor, item);
                }
            });
        }
    }
}
