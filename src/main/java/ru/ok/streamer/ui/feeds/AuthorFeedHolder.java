/*
 * Feed row that adds an author header above the base holder's shared movie card, likes and
 * comments. bind first lets the base class fill the common views. Then, only when the page has
 * actors, it writes the first author's avatar and name, plus a styled line naming the first actor
 * followed by the event text. Clicks on the author avatar and on the actor line go to
 * authorClickListener, which is kept apart from the base holder's listener.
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

import ru.ok.feed.stream.model.FeedPage;
import ru.ok.feed.stream.model.FeedType;
import ru.ok.api.video.model.Video;
import ru.ok.api.video.model.MovieStatus;
import ru.ok.model.Profile;

import ru.ok.live.R;
import ru.ok.streamer.ui.widget.ImageGlideCircleView;

public class AuthorFeedHolder extends FeedItemHolder {
    public final ImageGlideCircleView avatarView;
    public final TextView actorNameView;
    public final TextView authorNameView;

    /**
     * Callbacks for this row's header: the avatar reports the first author, and the actor line
     * reports the whole actor list.
     */
    public interface AuthorClickListener {
        void onMoreActorsClick(List<Profile> actors, FeedPage item);
        void onAuthorClick(Profile actor, FeedPage item);
    }

    private AuthorClickListener authorClickListener;

    public AuthorFeedHolder(final View view) {
        super(view);
        avatarView = (ImageGlideCircleView) view.findViewById(R.id.author_avatar);
        actorNameView = (TextView) view.findViewById(R.id.actor_name);
        authorNameView = (TextView) view.findViewById(R.id.author_name);
    }

    public void setAuthorClickListener(AuthorClickListener authorClickListener) {
        this.authorClickListener = authorClickListener;
    }

    @Override
    public void bind(FeedPage<Video> item) {
        super.bind(item);

        // Online means the first video's status is ONLINE; a page with no entries counts as
        // offline, so FeedEventText gets false.
        boolean isOnline = item.entries.size() > 0 ?
                (item.entries.get(0).status == MovieStatus.ONLINE) : false;
        List<Profile> actors = item.actors;

        if (actors != null && actors.size() > 0) {
            bindAuthors(item.actors, item.authors, item.type, isOnline,
                        item.timestamp, item);
        }
    }

    private void bindAuthors(final List<Profile> actors, final List<Profile> authors,
                             FeedType type, boolean online, long time, final FeedPage item) {
        if(authors != null && authors.size() > 0) {
            final Profile author = authors.get(0);
            if(author != null) {
                avatarView.loadUrl(author.getPhotoUrl(),
                        R.drawable.ic_profile_empty);

                // This callback passes the item captured at bind time, whereas the actor line
                // below reads the current item from the view tag when clicked.
                avatarView.setOnClickListener((v) -> {
                    if (authorClickListener != null) {
                        authorClickListener.onAuthorClick(author, item);
                    }
                });
            }
        }

        if (actors != null && actors.size() > 0) {
            final Profile actor = actors.get(0);

            StringBuilder nameText = new StringBuilder();
            nameText.append(actor.getName());

            // With several actors the text becomes the first name, the and_more string and the
            // count of the rest; for three actors that is the first name, a space, the and_more
            // text, a space and 2.
            if (actors.size() > 1) {
                nameText.append(" ");
                nameText.append(
                        itemView.getResources().getString(R.string.and_more));
                nameText.append(" ");
                nameText.append(actors.size() - 1);
            }

            String actorNameText = nameText.toString();

            SpannableStringBuilder style = new SpannableStringBuilder(actorNameText);
            style.append(" ").append(FeedEventText.getText(itemView.getContext(), type, online, actor));

            // Bold and gray cover only the name part, from 0 to actorNameText.length(); the space
            // and the event text after it keep the TextView's default style.
            style.setSpan(new StyleSpan(Typeface.BOLD), 0, actorNameText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            int color = itemView.getContext().getResources().getColor(R.color.gray_feed_title_text);
            style.setSpan(new ForegroundColorSpan(color), 0, actorNameText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            actorNameView.setText(style);

            actorNameView.setOnClickListener((v) -> {
                if (authorClickListener != null) {
                    authorClickListener.onMoreActorsClick(actors, getItem());
                }
            });
        }

        if(authors != null && authors.size() > 0) {
            authorNameView.setText(authors.get(0).getName());
        }
    }
}
