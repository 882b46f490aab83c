/*
 * Drives the donation UI of a player or camera screen: a horizontal list of recent gifts, a goal
 * card with a progress bar, and a notification sound for each new gift. Player data reaches it
 * through onDonate and onDonateStatus once setDonationSource registers it, and comment clicks
 * arrive once setCommentsSource does. bindState or onInfo then call setActive, which goes through
 * refreshState to inflate the view stubs on first show, or to tear down the list, goal card and
 * sound on hide. The sound comes from requestTarget through DonationHelper, whose answer lands in
 * onPaymentInfo and builds a SoundPlayer. release drops the visibility listeners and both
 * registrations, and empties the list.
 */
package ru.ok.streamer.ui.donation;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.TypefaceSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.concurrent.CopyOnWriteArraySet;

import ru.ok.model.User;
import ru.ok.api.video.model.Stream;
import ru.ok.video.sharing.ShareInfo;
import ru.ok.live.R;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.pms.PmsFlags;
import ru.ok.streamer.chat.message.Message2;
import ru.ok.streamer.chat.donate.Donate;
import ru.ok.streamer.chat.donate.DonateStatus;
import ru.ok.streamer.chat.PlayerDataManager;
import ru.ok.streamer.ui.camera.CameraCaptureActivity;
import ru.ok.streamer.ui.comments.CommentsAdapter;
import ru.ok.streamer.ui.comments.InviteItem;
import ru.ok.streamer.ui.player.PlayerActivity;
import ru.ok.streamer.ui.player.VideoControlsView;
import ru.ok.streamer.ui.profile.user.UserProfileFragment;
import ru.ok.streamer.window.overlay.live.PublisherListenerAdapter;

/**
 * One instance serves as player-data listener, comment-click listener and download callback at
 * once, so it is this same object that the setters register and that release and the setters
 * remove again.
 */
public final class DonationPanel extends PublisherListenerAdapter implements CommentsAdapter.CommentActionListener, DonationHelper.PaymentInfoCallback {

    /**
     * Told the goal card's actual visibility after every setInfoVisible call, which is false while
     * no card has been inflated.
     */
    public interface VisibilityListener {
        
        void onVisibilityChanged(boolean visible);
    }

    private final View rootView;
    private PlayerDataManager donationSource;
    private CommentsAdapter commentsSource;
    private SoundPlayer soundPlayer;
    /**
     * Fixed at construction from isDonationAvailable, so a later login, logout or flag change does
     * not affect an existing panel.
     */
    private final boolean enabled;
    private View donationsContainer;
    private RecyclerView recycler;
    private ViewStub recentsStub;
    private ViewStub targetStub;
    private View infoView;
    private TextView titleView;
    private TextView subtitleView;
    private ProgressBar progressBar;
    /**
     * Whether the current stream supports donations; together with enabled it gates every public
     * action through isPanelShown.
     */
    private boolean active;
    /**
     * Set by the first refreshState, so the stubs are looked up only once for the panel's
     * lifetime.
     */
    private boolean initialized;
    private String videoId;
    private String ownerId;
    private DonationsAdapter adapter;
    /**
     * Non-null while a sound download is outstanding, which also keeps requestTarget from starting
     * a second one.
     */
    private DonationHelper.WeakCallbacks pendingRequest;

    /**
     * Iteration in setInfoVisible works on a snapshot, so listeners added or removed from inside a
     * callback do not disturb the loop.
     */
    private final CopyOnWriteArraySet<VisibilityListener> listeners = new CopyOnWriteArraySet<>();
    /**
     * True only when the donation flag is on, the auth token is not empty and the account is
     * logged in.
     */
    public static boolean isDonationAvailable(Context context) {
        return PmsFlags.isDonateEnabled() && !AccountUtils.isAuthTokenEmpty(context)
                && AccountUtils.isLoggedIn(context);
    }

    /**
     * Returns the player state of a PlayerActivity or the player data of a CameraCaptureActivity,
     * and null for any other context type.
     */
    @Nullable
    public static PlayerDataManager findDonationSource(Context context) {
        if (context instanceof PlayerActivity) {
            return ((PlayerActivity) context).getCurrentPlayerState();
        } else if (context instanceof CameraCaptureActivity) {
            return ((CameraCaptureActivity) context).playerData;
        }
        return null;
    }

    /**
     * False for an empty target or when the context yields no donation source; otherwise the
     * answer comes from that source.
     */
    public static boolean hasDonation(Context context, String targetUrl) {
        if (!TextUtils.isEmpty(targetUrl)) {
            PlayerDataManager playerDataManager = findDonationSource(context);
            if (playerDataManager != null) {
                return playerDataManager.isDonateAllowed(targetUrl);
            }
        }
        return false;
    }

    /**
     * Inflates the gift item layout and builds a holder without a TTL listener, so its progress
     * bar still animates but never reports expiry; the holder shares the single amount format.
     */
    public static RecyclerView.ViewHolder createViewHolder(@NonNull ViewGroup parent,
            @NonNull LayoutInflater inflater, boolean attachToRoot, View.OnClickListener bubbleListener,
            View.OnClickListener ownerListener) {
        final View view = inflater.inflate(R.layout.item_donation, parent, attachToRoot);
        return new DonationViewHolder(view, getAmountFormat(), bubbleListener, ownerListener);
    }

    /**
     * The holder must have come from createViewHolder, since any other type fails the cast.
     */
    public static void bindViewHolder(@NonNull RecyclerView.ViewHolder holder, Donate donate) {
        DonationViewHolder vh = (DonationViewHolder) holder;
        vh.bind(donate);
    }

    /**
     * Lazily builds one format shared by all callers, using the default locale pattern with a
     * space as the grouping separator, so under three-digit grouping 1234567 reads "1 234 567".
     */
    public static DecimalFormat getAmountFormat() {
        if (amountFormat == null) {
            DecimalFormatSymbols decimalFormatSymbols = new DecimalFormatSymbols();
            decimalFormatSymbols.setGroupingSeparator(' ');
            amountFormat = new DecimalFormat();
            amountFormat.setDecimalFormatSymbols(decimalFormatSymbols);
        }
        return amountFormat;
    }

    private static DecimalFormat amountFormat;

    public DonationPanel(View rootView) {
        this.rootView = rootView;
        this.enabled = isDonationAvailable(rootView.getContext());
    }

    /**
     * Detaches from both sources, stops any download, frees the sound pool, hides the goal card
     * and empties the list. Fields already null are skipped, so a second call only repeats the
     * hide.
     */
    public void release() {
        listeners.clear();
        cancelRequest();
        releaseSound();
        if (donationSource != null) {
            donationSource.removeCallback(this);
            donationSource = null;
        }
        if (commentsSource != null) {
            commentsSource.removeListener(this);
            commentsSource = null;
        }
        setInfoVisible(false);
        if (adapter != null) {
            donationsContainer.setVisibility(View.GONE);
            recycler.setAdapter(null);
            adapter.clear();
            adapter = null;
        }
    }

    /**
     * Shown means donations are available for the account and the current stream supports them.
     */
    public boolean isPanelShown() {
        return enabled && active;
    }

    public boolean isPanelVisible() {
        return isPanelShown();
    }

    /**
     * Takes the stream id and owner from share data and a user; a missing shareInfo, missing info
     * block or false support flag deactivates the panel.
     */
    public void bindState(ShareInfo shareInfo, User user) {
        setUrls(shareInfo != null ? shareInfo.id : null, user != null ? user.uid : null);
        setActive(shareInfo != null && shareInfo.info != null && shareInfo.info.donationsSupported);
    }

    /**
     * Same as bindState, but fed by a Stream whose live info decides whether donations are
     * supported.
     */
    public void onInfo(Stream stream) {
        setUrls(stream != null ? stream.id : null, stream != null ? stream.ownerId() : null);
        setActive(stream != null && stream.liveInfo != null && stream.liveInfo.donationsSupported);
    }

    /**
     * Only stores the ids later passed to DonationActivity, the popup and the top screen; it does
     * not refresh the panel.
     */
    public void setUrls(String streamId, String userId) {
        ownerId = userId;
        this.videoId = streamId;
    }

    /**
     * Only a real change runs refreshState, so repeated equal calls neither reinflate nor tear
     * down anything.
     */
    public void setActive(boolean active) {
        if (this.active != active) {
            this.active = active;
            refreshState();
        }
    }

    /**
     * Moves the registration from the old source to the new one; passing the same object does
     * nothing, and passing null only unregisters.
     */
    public void setDonationSource(PlayerDataManager playerDataManager) {
        if (donationSource != playerDataManager) {
            if (donationSource != null) {
                donationSource.removeCallback(this);
            }
            donationSource = playerDataManager;
            if (donationSource != null) {
                donationSource.addCallback(this);
            }
        }
    }

    /**
     * Same swap rule as setDonationSource, for the comments adapter whose clicks land in
     * onCommentClick and onOwnerClick.
     */
    public void setCommentsSource(CommentsAdapter commentsAdapter) {
        if (commentsSource != commentsAdapter) {
            if (commentsSource != null) {
                commentsSource.removeListener(this);
            }
            commentsSource = commentsAdapter;
            if (commentsSource != null) {
                commentsSource.addListener(this);
            }
        }
    }

    public String getVideoId() {
        return videoId;
    }

    public boolean isInfoVisible() {
        return infoView != null && infoView.getVisibility() == View.VISIBLE;
    }

    /**
     * A new gift is queued into the comments, plays the sound and joins the list. A replayed one
     * is only queued into the comments, so history neither repeats sounds nor refills the list.
     * With no comments source, no sound plays either.
     */
    @Override
    public void onDonate(@Nullable Donate donate, boolean replay) {
        if (isPanelShown()) {
            if (commentsSource != null) {
                commentsSource.queueComment(donate);
                if (!replay) {
                    playSound();
                }
            }
            if (!replay) {
                ensureList();
                if (adapter != null) {
                    adapter.addGift(donate);
                }
            }
        }
    }

    /**
     * Only a status with at least one top entry creates or shows the list.
     */
    @Override
    public void onDonateStatus(DonateStatus donatesStatus) {
        if (isPanelShown() && !donatesStatus.tops.isEmpty()) {
            ensureList();
            if (adapter != null) {
                donationsContainer.setVisibility(View.VISIBLE);
                adapter.updateTopGift(donatesStatus);
            }
        }
    }

    public void openDonationIfAvailable() {
        if (isPanelVisible()) {
            openDonationScreen();
        }
    }

    /**
     * Opens the payment screen only when both ids are present, and records the opening time in the
     * "preferences" store under donate_panel_last_time.
     */
    public void openDonationScreen() {
        if (isPanelShown() && !TextUtils.isEmpty(videoId) && !TextUtils.isEmpty(ownerId)) {
            DonationActivity.start(getContext(), videoId, ownerId);
            getContext().getSharedPreferences("preferences", Context.MODE_PRIVATE).edit()
                    .putLong("donate_panel_last_time", System.currentTimeMillis()).apply();
        }
    }

    /**
     * The donation promo is offered only when a donation could be opened right now.
     */
    public boolean shouldShowPromo() {
        return isPanelShown() && !TextUtils.isEmpty(videoId) && !TextUtils.isEmpty(ownerId);
    }

    /**
     * A donation target can be set only while the panel is shown for a known stream and owner.
     */
    public boolean isTargetAvailable() {
        return isPanelShown() && !TextUtils.isEmpty(videoId) && !TextUtils.isEmpty(ownerId);
    }

    /**
     * Passes the ids as they are stored, even when they are null or empty.
     */
    public DonationPopupFragment2 createPopup(DonationPopupFragment2.CloseListener listener) {
        return DonationPopupFragment2.newInstance(ownerId, videoId, listener);
    }

    @Override
    public boolean onSubscribeClick(InviteItem inviteItem) {
        return false;
    }

    /**
     * Only DONATE messages, which the cast treats as Donate, open the detail sheet, with the
     * recycler handed along. A host without a fragment manager does nothing.
     */
    @Override
    public void onCommentClick(Message2 message2) {
        if (!"DONATE".equals(message2.type)) {
            return;
        }
        FragmentManager fm = getFragmentManager();
        if (fm != null) {
            DonationBodyFragment.show(fm, (Donate) message2, recycler);
        }
    }

    /**
     * Opens the donor's profile for DONATE messages. It skips the viewer's own gifts, gifts with
     * no user id, and hosts without a fragment manager. The profile is told whether donations to
     * that user are allowed, asking the registered source first and otherwise one found from the
     * context.
     */
    @Override
    public void onOwnerClick(Message2 comment) {
        if (!"DONATE".equals(comment.type)) {
            return;
        }
        final Donate donate = (Donate) comment;
        final DonateStatus.DonateUser user = donate.user;
        final String userId = user != null ? user.getUserId() : null;
        if (user != null && TextUtils.equals(AccountUtils.getUserId(getContext()), userId)) {
            return;
        }
        FragmentManager manager = getFragmentManager();
        if (manager == null) {
            return;
        }
        if (!TextUtils.isEmpty(userId)) {
            UserProfileFragment.newInstance(userId, user.getFullName(),
                    donationSource != null
                            ? donationSource.isDonateAllowed(userId)
                            : hasDonation(getContext(), userId)
            ).show(manager, "profile");
        }
    }

    /**
     * Download result: first is the requested sound URL, second the path of the fetched file. The
     * pending request is always dropped. A new SoundPlayer is built only when there is a path and
     * the current player is missing, has failed, or belongs to another URL.
     */
    @Override
    public void onPaymentInfo(Pair<String, String> sourceInfo) {
        cancelRequest();
        if (sourceInfo != null && !TextUtils.isEmpty(sourceInfo.second)) {
            if (soundPlayer == null || !soundPlayer.isValid() || !TextUtils.equals(soundPlayer.sourceInfo.first, sourceInfo.first)) {
                releaseSound();
                soundPlayer = new SoundPlayer(getContext(), sourceInfo);
            }
        }
    }

    private Context getContext() {
        return rootView.getContext();
    }

    /**
     * Null when the root view's context is not a FragmentActivity, which turns every
     * fragment-opening action into a no-op.
     */
    private FragmentManager getFragmentManager() {
        Context context = getContext();
        return context instanceof FragmentActivity ? ((FragmentActivity) context).getSupportFragmentManager() : null;
    }

    /**
     * Stubs are found only when the root is a VideoControlsView; otherwise the list and goal card
     * are never inflated, while comment queueing and sound still work.
     */
    private void findStubs() {
        if (rootView instanceof VideoControlsView) {
            recentsStub = ((VideoControlsView) rootView).getControls().getRecentsStub();
            targetStub = ((VideoControlsView) rootView).getControls().getTargetStub();
        }
    }

    /**
     * On show, starts the sound fetch and inflates the goal card once, hidden until a top entry
     * selects a goal. On hide, drops the fetch, the sound, the card visibility and the list
     * adapter, but keeps the inflated views for the next show.
     */
    private void refreshState() {
        if (!initialized) {
            initialized = true;
            findStubs();
        }
        if (isPanelShown()) {
            requestTarget();
            if (infoView == null) {
                if (targetStub != null) {
                    this.infoView = targetStub.inflate();
                    this.titleView = infoView.findViewById(R.id.text);
                    this.subtitleView = infoView.findViewById(R.id.text1);
                    this.progressBar = infoView.findViewById(R.id.progress_bar);
                    // A ViewStub can be inflated only once, so the stub is dropped and a non-null
                    // infoView records that inflation happened.
                    targetStub = null;
                }
                setInfoVisible(false);
            }
        } else {
            cancelRequest();
            releaseSound();
            setInfoVisible(false);
            if (adapter != null) {
                donationsContainer.setVisibility(View.GONE);
                recycler.setAdapter(null);
                adapter.clear();
                adapter = null;
            }
        }
    }

    /**
     * Inflates the recents list on first need and attaches a fresh adapter whenever none exists,
     * so a list torn down by refreshState is rebuilt on the next gift or status.
     */
    private void ensureList() {
        if (donationsContainer == null) {
            if (recentsStub != null) {
                donationsContainer = recentsStub.inflate();
                this.recycler = donationsContainer.findViewById(R.id.recycler);
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
                recycler.setLayoutManager(layoutManager);
                final int leftMargin = getContext().getResources().getDimensionPixelOffset(R.dimen.donation_compact_left_margin);
                recycler.addItemDecoration(new RecyclerView.ItemDecoration() {
                    @Override
                    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                        super.getItemOffsets(outRect, view, parent, state);
                        // Adds the margin dimension to the right of every item, spacing the gifts
                        // apart in the horizontal row.
                        outRect.right += leftMargin;
                    }
                });
                // Dropped for the same once-only inflation rule as the target stub.
                recentsStub = null;
            }
        }
        if (donationsContainer != null && adapter == null) {
            adapter = new DonationsAdapter(getAmountFormat());
            adapter.addListener(new DonationsAdapter.AdapterListener() {
                @Override
                public void onTopSelected(DonateStatus donatesStatus) {
                    showGoal(donatesStatus.target);
                }

                @Override
                public void onTopActionRequested(DonateStatus donatesStatus) {
                    if (!TextUtils.isEmpty(videoId)) {
                        FragmentManager fm = getFragmentManager();
                        if (fm != null) {
                            DonationTopFragment.show(fm, videoId, null);
                        }
                    }
                }

                @Override
                public void onGiftSelected(Donate donate) {
                    onOwnerClick(donate);
                }

                @Override
                public void onGiftActionRequested(Donate donate) {
                    onCommentClick(donate);
                }
            });
            // Keeps the container's visibility in step with the content: any insert shows it, and
            // a removal hides it once the adapter is empty.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onItemRangeInserted(int positionStart, int itemCount) {
                    donationsContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount) {
                    donationsContainer.setVisibility(adapter.isEmpty() ? View.GONE : View.VISIBLE);
                }
            });
            recycler.setAdapter(adapter);
        }
    }

    /**
     * Hides the card and stops when the target is missing, inconsistent, or target creation is
     * disabled by flag; otherwise fills in the description, the amounts and the progress.
     */
    private void showGoal(DonateStatus.DonationTarget target) {
        if (target != null && target.consistent && PmsFlags.isDonatesCreateTargetEnabled(getContext())) {
            setInfoVisible(true);
        } else {
            setInfoVisible(false);
            return;
        }
        if (infoView != null) {
            if (titleView != null) {
                titleView.setText(target.description);
            }
            // A null current value counts as zero for both the text and the bar.
            long currentVal = target.currentValue != null ? target.currentValue : 0;
            if (subtitleView != null) {
                Resources res = getContext().getResources();
                final String curString = getAmountFormat().format(currentVal);
                final String goalString = String.format(
                        res.getString(R.string.donation_target_fin_val_fmt),
                        getAmountFormat().format(target.goalValue));
                // Example: a current value of 1500 with a goal of 10000 gives "1 500" in bold
                // pastel gray, followed by the goal text built from the format string around "10
                // 000" in regular gray. All spans split at the end of the current amount.
                final SpannableStringBuilder ssb = new SpannableStringBuilder(curString + goalString);
                ssb.setSpan(new TypefaceSpan(res.getString(R.string.font_roboto_bold)), 0, curString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.pastel_gray)), 0, curString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new StyleSpan(Typeface.BOLD), 0, curString.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new TypefaceSpan(res.getString(R.string.font_roboto_regular)), curString.length(), ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                ssb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.gray_99)), curString.length(), ssb.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                subtitleView.setText(ssb);
            }
            if (progressBar != null) {
                // The max is reset only when the goal changes. Progress animates from its present
                // value to the new one with deceleration, and only when the value differs.
                if (progressBar.getMax() != target.goalValue) {
                    progressBar.setMax((int) target.goalValue);
                }
                if (progressBar.getProgress() != currentVal) {
                    ObjectAnimator anim = ObjectAnimator.ofInt(progressBar, "progress", (int) currentVal);
                    anim.setInterpolator(new DecelerateInterpolator());
                    anim.start();
                }
            }
        }
    }

    /**
     * Listeners receive isInfoVisible rather than the requested value, so they hear false whenever
     * no card is inflated.
     */
    private void setInfoVisible(boolean visible) {
        if (infoView != null) {
            if (visible) {
                infoView.setVisibility(View.VISIBLE);
            } else {
                infoView.setVisibility(View.GONE);
            }
        }
        for (VisibilityListener l : listeners) {
            l.onVisibilityChanged(isInfoVisible());
        }
    }

    /**
     * Also starts the sound fetch when no usable player exists, so a gift arriving before the
     * download completes plays nothing.
     */
    private void playSound() {
        requestTarget();
        if (soundPlayer != null) {
            soundPlayer.play();
        }
    }

    /**
     * Fetches the gift sound. An empty sound URL flag drops any download and player. Otherwise a
     * download starts only when none is pending and the current player is missing, has failed, or
     * belongs to another URL.
     */
    private void requestTarget() {
        final String url = PmsFlags.getDonateSoundUrl();
        if (TextUtils.isEmpty(url)) {
            cancelRequest();
            releaseSound();
            return;
        }
        if (pendingRequest == null && (soundPlayer == null || !soundPlayer.isValid()
                || !TextUtils.equals(soundPlayer.sourceInfo.first, url))) {
            Context context = getContext();
            if (context != null) {
                // The callback holder carries this panel in the payment-info slot, so the
                // downloaded result arrives in onPaymentInfo.
                pendingRequest = new DonationHelper.WeakCallbacks(null, null, this, null);
                DonationHelper.downloadSound(context, url, pendingRequest);
            }
        }
    }

    private void cancelRequest() {
        if (pendingRequest != null) {
            pendingRequest.clear();
            pendingRequest = null;
        }
    }

    private void releaseSound() {
        if (soundPlayer != null) {
            soundPlayer.release();
            soundPlayer = null;
        }
    }

    /**
     * Wraps a single-stream SoundPool for one downloaded file. sourceInfo is kept even when
     * loading fails so that callers can compare URLs, and isValid reports whether the pool
     * survived.
     */
    private static final class SoundPlayer {

        final Pair<String, String> sourceInfo;
        SoundPool soundPool;
        int soundId;
        boolean playPending;

        @SuppressWarnings("deprecation")
        SoundPlayer(Context context, Pair<String, String> sourceInfo) {
            this.sourceInfo = sourceInfo;
            // Without a context or a path the pool stays null, leaving the player invalid.
            if (context == null || sourceInfo == null || TextUtils.isEmpty(sourceInfo.second)) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final AudioAttributes attributes = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build();
                soundPool = new SoundPool.Builder()
                        .setAudioAttributes(attributes)
                        .setMaxStreams(1)
                        .build();
            } else {
                soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
            }
            // load returns 0 when the sample cannot be queued, so the pool is freed at once;
            // otherwise completion arrives in onSoundLoaded.
            if (soundPool.load(sourceInfo.second, 1) == 0) {
                soundPool.release();
                soundPool = null;
            } else {
                soundPool.setOnLoadCompleteListener(this::onSoundLoaded);
            }
        }

        /**
         * Status 0 means success: the sample id becomes playable, and a play requested during
         * loading starts now. Any other status frees the pool, which lets the panel's next
         * requestTarget download again.
         */
        private void onSoundLoaded(SoundPool soundPool, int sampleId, int status) {
            soundPool.setOnLoadCompleteListener(null);
            if (status == 0) {
                soundId = sampleId;
                if (playPending) {
                    play();
                }
            } else {
                release();
            }
        }

        void release() {
            if (soundPool != null) {
                soundPool.setOnLoadCompleteListener(null);
                soundPool.release();
                soundPool = null;
            }
            soundId = 0;
        }

        boolean isValid() {
            return soundPool != null;
        }

        /**
         * Plays at full volume on both channels, with priority 2, no loop and normal rate.
         */
        void play() {
            if (soundPool != null) {
                if (soundId != 0) {
                    soundPool.play(soundId, 1, 1, 2, 0, 1);
                } else {
                    // sample still loading: play once it is ready
                    playPending = true;
                }
            }
        }

    }

}
