/*
 * Adds an author header and an actor title line to the shared feed card. bind runs the base
 * binding, then resets the author avatar, author name and actor title along with their click
 * handlers, then refills them from the page's actors and authors. The avatar click reports the
 * first author, and the title click reports the whole actor list. Both go through an
 * AuthorClickListener that the adapter sets to itself. Resetting first keeps a reused holder from
 * showing the previous page's people.
 */
package ru.ok.streamer.ui.feeds;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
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
 * Card for liked or commented videos. The first of authors is the author (avatar and name),
 * and the actors are named in the title line.
 */
public class AuthorFeedViewHolder extends FeedViewHolder {
    public final ImageGlideCircleView authorAvatarView;
    public final TextView actorNameView;
    public final TextView authorNameView;
    private AuthorClickListener authorListener;

    public AuthorFeedViewHolder(View itemView) {
        super(itemView);
        authorAvatarView = itemView.findViewById(R.id.author_avatar);
        actorNameView = itemView.findViewById(R.id.actor_name);
        authorNameView = itemView.findViewById(R.id.author_name);
    }

    public void setListener(AuthorClickListener listener) {
        this.authorListener = listener;
    }

    @Override
    public void bind(FeedPage<Video> feed) {
        super.bind(feed);
        // The online state of the first entry is passed down to pick the wording that
        // FeedTextFactory returns for the kind.
        boolean isOnline = feed.entries.size() > 0 && feed.entries.get(0).status == MovieStatus.ONLINE;
        // Each view is cleared before any new value is set, because the same holder is rebound to
        // other pages. The avatar gets a null url together with the placeholder resource.
        authorAvatarView.loadUrl(null, R.drawable.ic_profile_empty);
        authorAvatarView.setOnClickListener(null);
        authorNameView.setText(null);
        actorNameView.setText(null);
        actorNameView.setOnClickListener(null);
        // When actors is empty, the author views stay cleared, even if authors holds an author.
        if (feed.actors != null && feed.actors.size() > 0) {
            bindAuthors(feed.actors, feed.authors, feed.type, isOnline, feed.timestamp, feed);
        }
    }

    private void bindAuthors(List<Profile> actors, List<Profile> authors, FeedType kind, boolean isOnline,
                             long timestamp, FeedPage feedPage) {
        if (authors != null && authors.size() > 0) {
            Profile author = authors.get(0);
            if (author != null) {
                authorAvatarView.loadUrl(author.getPhotoUrl(), R.drawable.ic_profile_empty);
                authorAvatarView.setOnClickListener(v -> {
                    onAuthorClick(author, feedPage, v);
                });
            }

        }

        if (actors != null && actors.size() > 0) {
            Profile actor = actors.get(0);
            // With 3 actors the title reads "first name, and_more text, 2", followed by
            // the feed text for the kind. With 1 profile it is just the name.
            StringBuilder names = new StringBuilder();
            // Only the first actor's name appears. The number after and_more counts the remaining
            // actors, so 4 actors give 3.
            names.append(actor.getName());
            if (actors.size() > 1) {
                names.append(" ");
                names.append(itemView.getResources().getString(R.string.and_more));
                names.append(" ");
                names.append(actors.size() - 1);
            }
            String actorName = names.toString();
            SpannableStringBuilder actorText = new SpannableStringBuilder(actorName);
            // The appended text is chosen from the feed kind, the online flag and the first actor.
            actorText.append(" ").append(FeedTextFactory.getFeedText(itemView.getContext(), kind, isOnline, actor));
            // Both spans cover only the names part, from 0 to actorName.length(), so the appended
            // feed text keeps the view's default style. The exclusive flags stop the spans from
            // growing over text inserted at their edges.
            actorText.setSpan(new StyleSpan(Typeface.BOLD), 0, actorName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            actorText.setSpan(new ForegroundColorSpan(itemView.getContext().getResources().getColor(R.color.gray_feed_title_text)), 0, actorName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            actorNameView.setText(actorText);
            // The whole actor list is passed on so the adapter can tell a single profile apart
            // from several.
            actorNameView.setOnClickListener(v -> {
                onMoreActorsClick(actors, v);
            });
        }

        if (authors != null && authors.size() > 0) {
            // The author name comes from the same first author as the avatar.
            authorNameView.setText(authors.get(0).getName());
        }
    }

    private void onAuthorClick(Profile profile, FeedPage feedPage, View v) {
        if (authorListener != null) {
            authorListener.onAuthorClick(profile, feedPage);
        }
    }

    /**
     * The page is read from the itemView tag at click time rather than captured at bind time. It
     * is therefore the page the adapter tagged most recently.
     */
    private void onMoreActorsClick(List actors, View v) {
        if (authorListener != null) {
            authorListener.onMoreActorsClick(actors, getFeed());
        }
    }

    public interface AuthorClickListener {
        public void onAuthorClick(Profile profile, FeedPage feedPage);

        public void onMoreActorsClick(List<Profile> actors, FeedPage feedPage);
    }
}
