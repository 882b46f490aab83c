/*
 * Displays a live chat: text comments, join and leave notices, subscribe invitations, donations,
 * and promo start and finish notices, each mapped from its type string to its own holder.
 * Producers call queueComment, addSubscribeInvite and setPromo to add to a pending list. The
 * periodic drain task moves pending messages into a CommentStore that keeps list order and rejects
 * duplicates, then notifies the inserts and either scrolls to them or shows newCommentsView.
 * Transient items, and removals by author or id, are posted to mainHandler and removed later.
 * Clicks on bubbles, avatars and invite buttons read the message from view tags and fan out to
 * every registered CommentActionListener. The drain loop started in the constructor keeps
 * reposting itself until stopUpdates removes it.
 */
package ru.ok.streamer.ui.comments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;

import ru.ok.live.R;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.chat.donate.Donate;
import ru.ok.streamer.chat.donate.DonateStatus;
import ru.ok.streamer.chat.message.ConnectMessage;
import ru.ok.streamer.chat.message.GroupInfo;
import ru.ok.streamer.chat.message.Message2;
import ru.ok.streamer.chat.message.TextMessage;
import ru.ok.streamer.chat.message.UserInfo;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.donation.DonationPanel;
import ru.ok.streamer.ui.movies.promo.data.PromoStorage;
import ru.ok.streamer.ui.movies.promo.model.Promo;
import ru.ok.streamer.ui.movies.promo.model.PromoRedactor;
import ru.ok.streamer.ui.widget.ImageGlideUrlView;
import ok.android.truetime.TrueTimeManager;

/**
 * Chat list adapter with the newest item at position 0. Messages are first queued in
 * pendingComments and only enter the list when drainTask runs, every 260 ms on handler's thread.
 */
public final class CommentsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Every registered listener gets each callback. onSubscribeClick returns whether that listener
     * subscribed, and any true result switches the invite button to its subscribed state.
     */
    public interface CommentActionListener {
        void onCommentClick(Message2 message);

        void onOwnerClick(Message2 message);

        boolean onSubscribeClick(InviteItem inviteItem);
    }

    private final Context context;
    /**
     * Passed to each CommentHolder as the character limit for the author name.
     */
    private final int maxLength;

    private final LayoutInflater inflater;

    /**
     * Read by drainTask to find the first laid-out child and its adapter position before
     * inserting.
     */
    final RecyclerView recycler;

    /**
     * Starts the drain loop at once on handler, so a message queued right after construction
     * appears within about 260 ms. Stable ids let RecyclerView match rows across range inserts.
     */
    CommentsAdapter(Context context, int maxLength, RecyclerView recyclerView) {
        this.context = context;
        this.maxLength = maxLength;
        inflater = LayoutInflater.from(context);
        recycler = recyclerView;
        setHasStableIds(true);
        handler.postDelayed(drainTask, 260);
    }

    /**
     * Replaces the whole list only when the count differs from the current one; a list of equal
     * size is ignored. addAllUnique stores the input reversed and drops duplicates, so [A, B, C]
     * becomes C, B, A.
     */
    public void setMessages(List<Message2> messages) {
        if (items.size() != messages.size()) {
            Log.d("CommentsAdapter", "ms " + messages);
            items.clear();
            items.addAllUnique(messages);
            notifyDataSetChanged();
        }
    }

    /**
     * Null is ignored, and the set keeps one entry per listener. Iteration works on a snapshot, so
     * a listener may remove itself during a callback.
     */
    public void addListener(CommentActionListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeListener(CommentActionListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    //region <onCreateViewHolder>

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type id here must match what getItemViewType returns and the cast in
        // onBindViewHolder. Any other id, including view_type_joined, gets the join holder. The
        // adapter itself is the bubble click listener for comments.
        switch (viewType) {
            case R.id.view_type_comment:
                final View view = inflater.inflate(R.layout.item_comment, parent, false);
                return new CommentHolder(view, this, ownerClickListener, maxLength);
            case R.id.view_type_invitation:
                return new InviteHolder(inflater.inflate(R.layout.item_invitation, parent, false), inviteClickListener);
            case R.id.view_type_donation_message:
                return DonationPanel.createViewHolder(parent, inflater, false, null, ownerClickListener);
            case R.id.view_type_promo_message:
                return new PromoHolder(inflater.inflate(R.layout.item_promo_message, parent, false));
            case R.id.view_type_finish_promo_message:
                return new FinishPromoHolder(inflater.inflate(R.layout.item_promo_message, parent, false));
            default:
                return new MessageHolder(inflater.inflate(R.layout.item_join, parent, false));
        }
    }

    //endregion

    //region <onBindViewHolder>

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Message2 chatMessage = items.get(position);
        // Reset on every bind so a reused view never keeps an alpha set on it earlier.
        holder.itemView.setAlpha(1f);
        // Uses the same type strings as getItemViewType, so each cast meets the holder type
        // created for that view type.
        switch (chatMessage.type) {
            case "TEXT":
                ((CommentHolder) holder).bind((TextMessage) chatMessage, promo, users);
                break;
            case "SUSBS_INVITATION":
                ((InviteHolder) holder).bind((InviteItem) chatMessage);
                break;
            case "DONATE":
                DonationPanel.bindViewHolder(holder, (Donate) chatMessage);
                break;
            case "PROMO":
                ((PromoHolder) holder).bind((PromoItem) chatMessage);
                break;
            case "FINISH_PROMO":
                ((FinishPromoHolder) holder).bind((FinishPromoItem) chatMessage);
                break;
            default:
                ((MessageHolder) holder).bind((ConnectMessage) chatMessage);
                break;
        }
        // Drops any earlier record of this holder before recording it with the new item's id, so
        // each holder appears at most once in boundHolders.
        forgetHolder(holder);
        final long stableId = stableId(chatMessage);
        boundHolders.add(new Pair<>(stableId, holder));
    }

    //endregion


    List<Message2> pendingComments = new ArrayList<>();

    /**
     * The message is not shown until the next drainTask run. Null is ignored.
     */
    public void queueComment(Message2 message) {
        if (message == null)
            return;
        pendingComments.add(message);
    }

    public void scheduleRemoval(Message2 message) {
        // The delay comes from the comments.joint.remove.time setting, 1000 ms by default.
        removeAfter(message, PMS.getInt("comments.joint.remove.time", 1000));
    }

    public void removeAfter(Message2 message, long millis) {
        // Posted on the main looper. If the message is already gone by then, removeComment does
        // nothing.
        mainHandler.postDelayed(() -> CommentsAdapter.this.removeComment(message), millis);
    }

    private void removeComment(Message2 message) {
        // This is -1 when the message is not stored, so no notification is sent.
        int pos = items.remove(message);
        if (pos != -1) {
            notifyItemRemoved(pos);
        }
    }

    /**
     * Matches TEXT messages whose user id equals userId or whose group id equals groupId; an empty
     * id matches nothing on its side. Each removal is posted with zero delay rather than done in
     * place, so the positions this backward loop walks stay valid.
     */
    public void removeByAuthor(String userId, String groupId) {
        for (int pos = items.size() - 1; pos >= 0; --pos) {
            Message2 message = items.get(pos);
            if ("TEXT".equals(message.type)) {
                TextMessage textMessage = (TextMessage) message;
                UserInfo user = textMessage.user;
                GroupInfo group = textMessage.group;
                if (!TextUtils.isEmpty(userId) && user != null && userId.equals(user.userId) || !TextUtils.isEmpty(groupId) && group != null && groupId.equals(group.groupId)) {
                    removeAfter(message, 0);
                }
            }
        }
    }

    /**
     * Sets or clears flagged on each listed TEXT message by that user. Messages still pending are
     * not touched, and an empty userId matches nothing.
     */
    public void setHighlight(String userId, boolean on) {
        for (int pos = items.size() - 1; pos >= 0; --pos) {
            Message2 message = items.get(pos);
            if ("TEXT".equals(message.type)) {
                TextMessage textMessage = (TextMessage) message;
                UserInfo user = textMessage.user;
                if (!TextUtils.isEmpty(userId) && user != null && userId.equals(user.userId)) {
                    textMessage.flagged = on;
                }
            }
        }
    }

    /**
     * Removes TEXT messages whose msgId equals clientId, deferred the same way as in
     * removeByAuthor. An empty msgId never matches.
     */
    public void removeByClientId(String clientId) {
        for (int pos = items.size() - 1; pos >= 0; --pos) {
            Message2 message = items.get(pos);
            if ("TEXT".equals(message.type)) {
                TextMessage textMessage = (TextMessage) message;
                String msgId = textMessage.msgId;
                if (!TextUtils.isEmpty(msgId) && msgId.equals(clientId)) {
                    removeAfter(message, 0);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return stableId(items.get(position));
    }

    private long stableId(Message2 comment) {
        // The message's hashCode widened to long. The same value keys the entries in boundHolders.
        return comment.hashCode();
    }

    @Override
    public int getItemViewType(int position) {

        final Message2 chatMessage = items.get(position);
        switch (chatMessage.type) {
            case "TEXT":
                return R.id.view_type_comment;
            case "SUSBS_INVITATION":
                return R.id.view_type_invitation;
            case "DONATE":
                return R.id.view_type_donation_message;
            case "PROMO":
                return R.id.view_type_promo_message;
            case "FINISH_PROMO":
                return R.id.view_type_finish_promo_message;
            default:
                return R.id.view_type_joined;
        }
    }

    /**
     * Queues an invite unless one is already among the newest count items. count comes from
     * fix.slow.chat.invites, 10 by default; with count 10 and 4 items, positions 0 to 3 are
     * checked. A count of 0 or less skips the check and always queues, and pending items are never
     * checked.
     */
    void addSubscribeInvite() {
        int count = PMS.from(context).getIntValue("fix.slow.chat.invites", 10);
        if (count > 0) {
            count = Math.min(items.size(), count);
            for (int i = 0; i < count; ++i) {
                if (items.get(i) instanceof InviteItem) {
                    return;
                }
            }
        }
        pendingComments.add(new InviteItem());
    }

    /**
     * The stored promo styles later TEXT binds through its redactors. The PROMO item enters the
     * list on the next drain.
     */
    void setPromo(Promo promo) {
        this.promo = promo;
        pendingComments.add(new PromoItem(promo));
        schedulePromoFinish(promo);
    }

    /**
     * The delay is the promo end time minus TrueTime's current time: an end of 5000 and a current
     * time of 2000 give 3000 ms. A promo that has already ended schedules nothing. Otherwise, a
     * pending finish task for an earlier promo is cancelled first.
     */
    private void schedulePromoFinish(Promo promo) {
        final long trueTime = TrueTimeManager.getInstance().getTrueTime();
        final long millis = promo.getEndTime() - trueTime;
        if (millis > 0) {
            if (finishPromoTask != null) {
                handler.removeCallbacks(finishPromoTask);
            }
            finishPromoTask = () -> CommentsAdapter.this.addFinishPromo(promo);
            handler.postDelayed(finishPromoTask, millis);
        }
    }

    /**
     * Runs on handler; the FINISH_PROMO item appears on the following drain.
     */
    private void addFinishPromo(Promo promo) {
        pendingComments.add(new FinishPromoItem(promo));
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        super.onViewRecycled(holder);
        forgetHolder(holder);
    }

    /**
     * Compares holders by identity and stops at the first match.
     */
    private void forgetHolder(RecyclerView.ViewHolder holder) {
        for (int i = 0; i < boundHolders.size(); i++) {
            if (boundHolders.get(i).second == holder) {
                boundHolders.remove(i);
                break;
            }
        }
    }

    /**
     * Removes the drain loop and any pending promo finish from handler. Without this call,
     * drainTask reposts itself indefinitely.
     */
    public void stopUpdates() {
        handler.removeCallbacks(drainTask);
        if (finishPromoTask != null) {
            handler.removeCallbacks(finishPromoTask);
        }
    }

    /**
     * Created with no looper argument, so it uses the looper of the thread that constructs the
     * adapter. drainTask and the finish task run there.
     */
    Handler handler = new Handler();
    Runnable finishPromoTask;
    /**
     * Used only for delayed removals.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());

    // Moves queued messages into the list and reschedules itself every 260 ms
    Runnable drainTask = new Runnable() {
        @Override
        public void run() {
            // When the queue is empty nothing is notified, but the task still reposts below.
            if (pendingComments.size() > 0) {
                boolean wasAtTop;
                int firstIndex;
                // With no children laid out, firstIndex -1 forces the branch that shows
                // newCommentsView.
                if (recycler.getChildCount() == 0) {
                    wasAtTop = false;
                    firstIndex = -1;
                } else {
                    final View view = recycler.getChildAt(0);
                    final RecyclerView.ViewHolder viewHolder = recycler.getChildViewHolder(view);
                    firstIndex = viewHolder.getAdapterPosition();
                    // The list counts as at its newest end only when the first child's bottom edge
                    // sits at the recycler's height.
                    wasAtTop = view.getBottom() == recycler.getHeight();
                }
                int i = 0;
                // Walks the queue from its last element and inserts at growing positions, so
                // queued A, B, C end up as C, B, A at positions 0 to 2. Messages already stored
                // are skipped and do not advance i.
                for (int index = 0, n = pendingComments.size(); index < n; ++index) {
                    final Message2 msg = pendingComments.get(pendingComments.size() - index - 1);
                    if (items.addUnique(i, msg)) {
                        ++i;
                        // Join and leave notices and the two promo items are removed after the
                        // configured delay; text, invitations and donations stay.
                        if (!("TEXT".equals(msg.type)
                                || "SUSBS_INVITATION".equals(msg.type)
                                || "DONATE".equals(msg.type))) {
                            scheduleRemoval(msg);
                        }
                    }
                }
                pendingComments.clear();
                if (i > 0) {
                    CommentsAdapter.this.notifyItemRangeInserted(0, i);
                    // If the view showed position 0 with its bottom at the edge, the list follows
                    // the new items and hides the marker. Otherwise the scroll position is kept
                    // and the marker is shown.
                    if (firstIndex == 0 && wasAtTop) {
                        recycler.scrollToPosition(0);
                        if (newCommentsView != null) {
                            newCommentsView.setVisibility(View.GONE);
                        }
                    } else {
                        if (newCommentsView != null) {
                            newCommentsView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
            // Reposted unconditionally; only stopUpdates ends the loop.
            handler.postDelayed(drainTask, 260);
        }
    };

    @Override
    public void onClick(View v) {
        // The bubble and the item view carry the bound message as their plain tag, and a view
        // without one is ignored.
        final Message2 message = (Message2) v.getTag();
        if (message == null) {
            return;
        }
        for (final CommentActionListener l : listeners) {
            l.onCommentClick(message);
        }
    }

    private final View.OnClickListener ownerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Avatars carry the message under tag_owner, which is set at the end of
            // CommentHolder.bind.
            final Message2 message = (Message2) v.getTag(R.id.tag_owner);
            if (message == null) {
                return;
            }
            for (final CommentActionListener l : listeners) {
                l.onOwnerClick(message);
            }
        }
    };

    private final View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final InviteItem invite = (InviteItem) v.getTag();
            boolean subcribed = false;

            // Every listener is asked, even after one has returned true.
            for (final CommentActionListener l : listeners) {
                if (l.onSubscribeClick(invite)) {
                    subcribed = true;
                }
            }

            // Once subscribed, the button shows the subscribed icon and stops taking clicks.
            if (subcribed && (v instanceof ImageView)) {
                UiUtils.setImage(context, (ImageView) v, R.drawable.ic_subscribed_inchat);

                v.setOnClickListener(null);
                v.setEnabled(false);
            }
        }
    };

    /**
     * Keeps display order in a list and membership in a hash set, so uniqueness follows Message2's
     * equals and hashCode. Every mutation updates both collections.
     */
    private static final class CommentStore {
        final ArrayList<Message2> comments = new ArrayList<Message2>();
        final HashSet<Message2> commentSet = new HashSet<Message2>();

        int size() {
            return comments.size();
        }

        void clear() {
            comments.clear();
            commentSet.clear();
        }

        Message2 get(int pos) {
            return comments.get(pos);
        }

        /**
         * Inserts at pos only if the message was not stored yet, and returns whether it was added.
         */
        boolean addUnique(int pos, Message2 msg) {
            if (commentSet.add(msg)) {
                comments.add(pos, msg);
                return true;
            } else {
                return false;
            }
        }

        /**
         * Appends from the last element backwards, which reverses the input. Duplicates, within
         * the input or already stored, are skipped.
         */
        void addAllUnique(List<Message2> messages) {
            // TODO: make it in forward order
            for (int pos = messages.size() - 1; pos >= 0; --pos) {
                final Message2 msg = messages.get(pos);
                if (commentSet.add(msg)) {
                    comments.add(msg);
                }
            }
        }

        /**
         * Returns the position the message was removed from, or -1 when the set did not hold it.
         */
        int remove(Message2 message) {
            if (commentSet.remove(message)) {
                int index = comments.indexOf(message);
                if (index != -1) {
                    comments.remove(index);
                }
                return index;
            } else {
                return -1;
            }
        }
    }

    /**
     * Pairs of stable id and currently bound holder, kept by onBindViewHolder, onViewRecycled and
     * forgetHolder.
     */
    private final List<Pair<Long, RecyclerView.ViewHolder>> boundHolders = new ArrayList<>();
    private final CommentStore items = new CommentStore();

    private final CopyOnWriteArraySet<CommentActionListener> listeners
            = new CopyOnWriteArraySet<CommentActionListener>();

    /**
     * The current promo from setPromo; its redactors take precedence when styling comments.
     */
    private Promo promo;
    /**
     * Donor ranking used for star highlights: index 0 gets the first star color.
     */
    List<DonateStatus.TopEntry> users;

    /**
     * Optional marker that drainTask toggles; when it is null, no marker is shown.
     */
    View newCommentsView;

    /**
     * Binds a TEXT message: avatar and name from the user, or from the group when there is no
     * user, then the text, an optional donor star, and colors from a matching redactor.
     */
    static class CommentHolder extends RecyclerView.ViewHolder {
        final TextView nameView;
        final TextView textView;
        final ImageGlideUrlView avatar;
        /**
         * Loaded once when the class is first used, and shared by all holders.
         */
        private static List<PromoRedactor> promoStyles = PromoStorage.loadRedactors();

        private final View bubble;
        private final AppCompatImageView starIcon;

        /**
         * Read once per holder from donate.top.highlight.enabled, which defaults to false.
         */
        private boolean topHighlight;


        public CommentHolder(View view, View.OnClickListener bubbleClickListener,
                             View.OnClickListener avatarClickListener, int maxLength) {
            super(view);
            avatar = (ImageGlideUrlView) view.findViewById(R.id.avatar);
            nameView = (TextView) view.findViewById(R.id.name);
            nameView.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            textView = (TextView) view.findViewById(R.id.text);
            bubble = view.findViewById(R.id.bubble_container);
            starIcon = (AppCompatImageView) view.findViewById(R.id.ic_star);
            starIcon.setVisibility(View.GONE);
            bubble.setOnClickListener(bubbleClickListener);
            avatar.setOnClickListener(avatarClickListener);
            topHighlight = PMS.from(view.getContext()).getBooleanValue("donate.top.highlight.enabled", false);
        }

        public void bind(TextMessage message, Promo promo, List<DonateStatus.TopEntry> users) {

            final UserInfo user = message.user;
            final GroupInfo group = message.group;
            if (user != null) {
                avatar.loadUrl(user.avatarUrl, R.drawable.ic_profile_empty);
                nameView.setText(user.firstName);
            } else if (group != null) {
                avatar.loadUrl(group.photoUrl, R.drawable.ic_profile_empty);
                nameView.setText(group.groupName);
            }

            textView.setText(message.text);

            // Both views hold the message as their tag, so the adapter's onClick can read it back.
            itemView.setTag(message);
            bubble.setTag(message);

            // Hidden on every bind so a reused holder loses the star from its previous message.
            starIcon.setVisibility(View.GONE);

            if (topHighlight && users != null && user != null) {
                // Checks at most the first three entries, in rank order, and the first whose user
                // id equals the author picks the color. An author at index 1 gets the second star
                // color.
                for (int i = 0, cnt = Math.min(users.size(), starColors.length); i < cnt; ++i) {
                    if (tryHighlightStar(i, starColors[i], users, user)) {
                        break;
                    }
                }
            }

            // The current promo's redactors are searched first, then the stored ones. A message
            // with no user gets no redactor.
            PromoRedactor redactor = null;
            if (promo != null && user != null) {
                redactor = findStyle(promo.redactors, user);
            }
            if (redactor == null && user != null) {
                redactor = findStyle(promoStyles, user);
            }

            if (redactor != null) {
                Integer bg = redactor.messageBgColor;
                Integer tx = redactor.messageTextColor;

                if (bg != null) {
                    // SRC_ATOP tints the bubble's background drawable with bg.
                    bubble.getBackground().setColorFilter(bg, PorterDuff.Mode.SRC_ATOP);
                }
                if (tx != null) {
                    nameView.setTextColor(tx);
                }
                if (tx != null) {
                    textView.setTextColor(tx);
                }

            } else {
                // With no redactor, the tint is cleared and the default gray name and text colors
                // are restored, undoing styling from a previous bind.
                bubble.getBackground().clearColorFilter();
                nameView.setTextColor(itemView.getResources().getColor(R.color.gray_88));
                textView.setTextColor(itemView.getResources().getColor(R.color.gray_33));
            }

            avatar.setTag(R.id.tag_owner, message);
        }

        private boolean tryHighlightStar(int i, int starColor, List<DonateStatus.TopEntry> users, UserInfo user) {
            if (users.get(i).user.getUserId().equals(user.userId)) {
                starIcon.setVisibility(View.VISIBLE);
                starIcon.setColorFilter(itemView.getContext().getResources().getColor(starColor));
                return true;
            }
            return false;
        }

        static final int[] starColors = {
                R.color.donation_top1_comment_star,
                R.color.donation_top2_comment_star,
                R.color.donation_top3_comment_star
        };

        /**
         * Returns the first redactor whose userId equals the user's, or null when none matches.
         */
        private PromoRedactor findStyle(List<PromoRedactor> promoStyles, UserInfo user) {
            PromoRedactor res = null;
            for (PromoRedactor redactor : promoStyles) {
                if (redactor.userId.equals(user.userId)) {
                    res = redactor;
                    break;
                }
            }
            return res;
        }
    }

    /**
     * Renders join and leave notices as the user's name in white, followed by a localized
     * connected or disconnected phrase.
     */
    private static class MessageHolder extends RecyclerView.ViewHolder {
        final TextView messageView;

        MessageHolder(View v) {
            super(v);
            messageView = (TextView) v.findViewById(R.id.message);
        }

        public void bind(ConnectMessage message) {
            final CharSequence oldText = messageView.getText();
            final SpannableStringBuilder sb;
            // When the view's current text is a SpannableStringBuilder, it is cleared and refilled
            // instead of allocating a new one.
            if (oldText instanceof SpannableStringBuilder) {
                sb = (SpannableStringBuilder) oldText;
                sb.clear();
            } else {
                sb = new SpannableStringBuilder();
            }

            final UserInfo user = message.user;
            if (user != null) {
                // The user's isGenderVisible value selects the male phrase when true.
                appendStatus(sb, message, getUserName(user), user.isGenderVisible());
            } else {
                // Anonymous users get the anonym_user string and the male wording.
                appendStatus(sb, message, messageView.getContext().getString(R.string.anonym_user), true);
            }
            messageView.setText(sb);
        }

        private String getUserName(UserInfo user) {
            return user.getFullName();
        }

        private void appendStatus(SpannableStringBuilder sb, ConnectMessage message, String name,
                                  boolean isMale) {
            final int res;
            if (message.isConnect()) {
                res = isMale ? R.string.user_connected_male : R.string.user_connected_female;
            } else {
                res = isMale ? R.string.user_disconnected_male : R.string.user_disconnected_female;
            }

            sb.append(name).
                    append(" ").
                    append(messageView.getContext().getString(res));

            // Colors only the name characters: for a four-letter name, the span covers 0 to 4.
            sb.setSpan(new ForegroundColorSpan(Color.WHITE), 0, name.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    private static class InviteHolder extends RecyclerView.ViewHolder {

        final ImageGlideUrlView addButton;

        InviteHolder(View v, View.OnClickListener listener) {
            super(v);
            addButton = (ImageGlideUrlView) v.findViewById(R.id.add_button);
            // The button's tag, set in bind, is the InviteItem that inviteClickListener reads.
            addButton.setOnClickListener(listener);
        }

        public void bind(InviteItem invite) {
            addButton.setTag(invite);
        }
    }

    private static class PromoHolder extends RecyclerView.ViewHolder {

        final TextView promoText;

        PromoHolder(View v) {
            super(v);
            promoText = (TextView) v.findViewById(R.id.promo_text);
        }

        public void bind(PromoItem item) {
            promoText.setTag(item);
            // Shows the localized button text; when it is null, the view keeps its current text.
            if (item.promo.buttonText != null) {
                promoText.setText(item.promo.buttonText.localize());
            }
        }
    }

    private static class FinishPromoHolder extends RecyclerView.ViewHolder {

        final TextView promoText;

        FinishPromoHolder(View v) {
            super(v);
            promoText = (TextView) v.findViewById(R.id.promo_text);
        }

        public void bind(FinishPromoItem item) {
            promoText.setTag(item);
            // Shows the localized live message text; when it is null, the view keeps its current
            // text.
            if (item.promo.liveMessageText != null) {
                promoText.setText(item.promo.liveMessageText.localize());
            }
        }
    }
}
