/*
 * Runs a video player inside a StreamFragment host without being a Fragment itself: it borrows the
 * host's activity, child fragment manager and arguments Bundle, and reads the stream from the
 * "input_param_video" argument. setupPlayer builds chat parameters from that stream, subscribes to
 * a shared chat session as a viewer, and builds the annotation manager. createPlayerView and
 * bindViews then wire the controls and comments to that session. Chat events arrive through the
 * PlayerDataManager.PlayerCallback methods and mostly go straight to commentsView, while a Handler
 * loop re-checks the owner subscription on a timer. Subclasses supply the layout, player start,
 * stream type and video id, and releasePlayer tears everything down and marks the player
 * destroyed.
 */
package ru.ok.streamer.ui.player;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.MediaController;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.util.CollectionUtils;

import java.util.List;

import ok.android.api.subscription.Subscribe;
import ok.android.api.service.ApiService;
import ok.android.utils.CrashlyticsLogSink;
import ok.android.utils.LogSink;
import ok.android.utils.error.ErrorUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.net.error.ApiCauseException;
import ru.ok.json.JsonBody;
import ru.ok.a.like.model.LikeInfo;
import ru.ok.request.ParamsRequest;
import ru.ok.api.video.model.MovieStatus;
import ru.ok.api.video.model.Stream;
import ru.ok.api.video.model.channel.Channel2;
import ru.ok.app.channel.ChannelListParser;
import ru.ok.a.p.video.VideoUtils;
import ru.ok.a.p.c.bundle.ChannelsBundle;
import ru.ok.a.p.c.channel.ChannelField;
import ru.ok.a.p.c.channel.ChannelsByOwnerRequest;
import ru.ok.video.source.VideoSource;
import ru.ok.live.R;
import ru.ok.log.Logger;
import ru.ok.media.utils.TextureViewWithSize;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.account.SessionLauncher;
import ru.ok.streamer.api.ApiTask;
import ru.ok.streamer.app.AppResultReceiver;
import ru.ok.streamer.app.MainApplication;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.chat.PlayerDataManager;
import ru.ok.streamer.chat.message.CallMessage;
import ru.ok.streamer.chat.message.KaraokeMessage;
import ru.ok.streamer.chat.message.LoginMessage;
import ru.ok.streamer.chat.message.Message2;
import ru.ok.streamer.chat.message.NamesMessage;
import ru.ok.streamer.chat.message.OrientationMessage;
import ru.ok.streamer.chat.message.UserInfo;
import ru.ok.streamer.messages.MessageType;
import ru.ok.streamer.model.Badge;
import ru.ok.streamer.model.Gift;
import ru.ok.streamer.paging.Function;
import ru.ok.streamer.paging.LoadCallback;
import ru.ok.streamer.stats.AnnotationsLogger;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.stats.OneLog.LogCategory;
import ru.ok.streamer.stats.SubscriptionStats;
import ru.ok.streamer.videostats.VideoEventType;
import ru.ok.streamer.videostats.VideoEvents;
import ru.ok.streamer.videostats.VideoFormat;
import ru.ok.streamer.ui.comments.CommentsCallback;
import ru.ok.streamer.ui.comments.CommentsView;
import ru.ok.streamer.ui.donation.DonationPopupFragment2;
import ru.ok.streamer.ui.likes.LikeActionManager;
import ru.ok.streamer.ui.player.annotations.AnnotationActionHandler;
import ru.ok.streamer.ui.player.annotations.AnnotationImageView;
import ru.ok.streamer.ui.player.chatannotations.ChatAnnotationsSource;
import ru.ok.streamer.ui.player.controls.PlayerControlsView;
import ru.ok.streamer.ui.widget.BlurVideoFrameView;
import ru.ok.streamer.utils.ChatSubscriptions;
import ru.ok.streamer.utils.ResourceCache;
import ru.ok.video.annotations.manager.AnnotationManager;
import ru.ok.video.annotations.manager.list.ListAnnotationsSource;
import ru.ok.video.annotations.model.Annotation;
import ru.ok.video.annotations.model.AnnotationInfo;
import ru.ok.video.annotations.model.AnnotationList;
import ru.ok.video.annotations.item.movie.MovieLinkData;
import ru.ok.video.annotations.item.poll.Poll;
import ru.ok.video.annotations.item.poll.PollOption;
import ru.ok.video.annotations.model.item.product.ProductData;
import ru.ok.video.annotations.ux.AnnotationView;
import ru.ok.video.annotations.ux.AnnotationViewFactory;
import ru.ok.video.annotations.ux.BaseAnnotationView;
import ru.ok.video.annotations.ux.BaseQuestionPollView;
import ru.ok.video.annotations.ux.lists.AnnotationListView;
import ru.ok.video.annotations.ux.util.ViewUtils;

public abstract class BasePlayerFragment implements View.OnClickListener,
        AppResultReceiver.ResultListener, PlayerDataManager.PlayerCallback, CommentsCallback,
        RepeatDialogFragment.RetryListener, PlayerParams, AnnotationManager.AnnotationRenderer, BaseQuestionPollView.OnAnswerListener {

    /**
     * Written to only once, in setupPlayer, and only when MainApplication.isDebug is set.
     */
    private final LogSink log = new CrashlyticsLogSink();
    /**
     * Drives the repeating subscription check. A message with what 0 comes from
     * scheduleSubscribeCheck or from the retry paths in checkSubscription, and re-runs
     * checkSubscription with the current stream. It does nothing once releasePlayer has run or
     * while the host has no activity. cancelPendingMessages drops any queued message.
     */
    private final Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!isDestroyed()) {
                if (msg.what == 0 && (getAttachedActivity() != null)) {
                    Stream stream = getVideoInfo();
                    checkSubscription(stream);
                }
            }
        }
    };

    /**
     * Passed to notifyPlayerState and notifyPlayerStateDelayed, whose shown bodies ignore it.
     */
    public enum PlaybackStopReason {BUFFERING, OTHER}

    /**
     * Assigned in setupPlayer. scheduleSubscribeCheck and the subscription callbacks read their
     * delays from it, so they need setupPlayer to have run first.
     */
    protected PMS settings;

    /**
     * Non-null while a subscription check is in flight. checkSubscription returns early when it is
     * set, so only one check runs at a time, and both of its callbacks reset it to null.
     */
    private ApiTask<Boolean> subscriptionLoader;
    protected CommentsView commentsView;
    protected PlayerControlsView playerControls;
    /**
     * Shared session from ChatSubscriptions, taken in setupPlayer and handed back with unsubscribe
     * in releasePlayer. getVideoSource also exposes it.
     */
    public PlayerDataManager chatSession;
    /**
     * Holds only the most recent karaoke thumbnail request, because each loadKaraokeSongs call
     * overwrites it. releaseLoaders detaches just that one.
     */
    private ApiTask<LongSparseArray<String>> karaokeLoader;

    /**
     * Created in setupPlayer with this fragment as listener. releasePlayer clears it without a
     * null check, so setupPlayer must run before releasePlayer.
     */
    private AppResultReceiver receiver;

    private VideoControlsView controlsView;
    protected TextureViewWithSize videoSurface;
    protected BlurVideoFrameView blurVideoFrameView;

    private ViewGroup annotationLayout;
    private AnnotationManager annotationController;
    private AnnotationViewFactory annotationViewFactory;

    /**
     * Read from the "video-pos" argument in setupPlayer, and later passed to bindPlayerInfo in
     * bindViews.
     */
    private int currentVideoIndex;

    private AnnotationActionHandler playerAnnotationListener;
    /**
     * The single annotation view on screen. onShow replaces it and onHide removes it, so at most
     * one is attached through this field.
     */
    private BaseAnnotationView annotationView;
    /**
     * When true, the next onShow enables the annotation's source info and clears this flag.
     */
    private boolean annotationRefresh;
    /**
     * Set only at the end of releasePlayer. The message handler checks it before running a
     * subscription check.
     */
    private boolean destroyed;

    private boolean resumed;
    final StreamFragment host;
    final Bundle arguments;
    /**
     * Fixed at construction and combined with the other conditions in canShowDonationPromo.
     */
    private final boolean donationPromoEnabled;

    /**
     * Reads "donate.promo.enabled" (default true) through the host's activity. If the host is not
     * attached yet, the activity is null and the promo counts as enabled, but canShowDonationPromo
     * still needs a non-null activity later.
     */
    public BasePlayerFragment(StreamFragment host, Bundle arguments) {
        this.host = host;
        this.arguments = arguments;
        Activity activity = getContextActivity();
        donationPromoEnabled = activity == null || PMS.from(activity).getBooleanValue("donate.promo.enabled", true);
    }

    protected StreamFragment getHost() {
        return host;
    }

    public FragmentActivity getAttachedActivity() {
        return host.getActivity();
    }

    /**
     * Same object as getAttachedActivity, so both return null while the host is detached.
     */
    public FragmentActivity getContextActivity() {
        return getAttachedActivity();
    }

    public Bundle getArguments() {
        return arguments;
    }

    protected FragmentManager getFragmentManager() {
        return host.getChildFragmentManager();
    }

    /**
     * Dereferences the activity, so it and getString only work while the host is attached.
     */
    protected Resources getResources() {
        return getContextActivity().getResources();
    }

    protected boolean isDestroyed() {
        return destroyed;
    }

    protected String getString(int id) {
        return getResources().getString(id);
    }

    public String getPlaceParam() {
        return getArguments().getString("input_param_place");
    }

    /**
     * bindViews starts the surface at alpha 0. This posts a 700 ms fade to full opacity only while
     * the alpha is still exactly 0, so a call made after the fade has begun does nothing.
     */
    protected void fadeInVideoSurface() {
        if (videoSurface != null && videoSurface.getAlpha() == 0) {
            videoSurface.post(() -> animateVideoSurfaceIn());
        }
    }

    private void animateVideoSurfaceIn() {
        videoSurface.animate().alpha(1f).setDuration(700).start();
    }

    /**
     * Sends the chosen poll id and option id to the manager's sender. Only ONLINE streams register
     * one, the chat source set up in setupAnnotations. Returns true whenever a sender is
     * registered and the activity is attached, even if getSender then yields null, and false
     * otherwise.
     */
    @Override
    public boolean onAnswer(BaseQuestionPollView pollView, Poll poll, PollOption option) {
        if (getAttachedActivity() != null  && annotationController != null && annotationController.hasSender()) {
            AnnotationManager.PositionListener listener = annotationController.getSender();
            if (listener != null) {
                listener.onPosition(poll.getId(), option.getId());
            }
            return true;
        }
        return false;
    }

    protected abstract int getLayoutId();

    protected abstract boolean startPlayer();

    protected abstract VideoFormat getStreamType();

    /**
     * Packs the argument stream into a Gift of id, owner user id, chat badge, total views and chat
     * archive URL. The badge is null for a stream without liveInfo.
     */
    protected Gift buildPlayerParams() {
        Stream stream = getArguments().getParcelable("input_param_video");

        final Badge badge;
        // The chat server (host, login token, online viewers, donations) comes with the live info.
        if (stream.liveInfo != null) {
            badge = new Badge(stream.liveInfo.chatServer, stream.liveInfo.loginString, stream.liveInfo.onlineViewers, stream.liveInfo.donationsSupported);
        } else {
            badge = null;
        }

        return new Gift(stream.id, stream.ownerUserId, badge, stream.totalViews, stream.urlChatArchive);
    }

    /**
     * Bundle.getLong returns 0 when "input_param_position" is absent, so playback then starts from
     * the beginning.
     */
    protected long getStartPosition() {
        return getArguments().getLong("input_param_position");
    }

    protected Stream getVideoInfo() {
        return getArguments().getParcelable("input_param_video");
    }

    protected ChannelsBundle getVideoResponse() {
        return getArguments().getParcelable("input_param_response");
    }

    /**
     * Returns 0 when "input_param_buffer_ms" is missing from the arguments.
     */
    protected int getBufferMs() {
        return getArguments().getInt("input_param_buffer_ms");
    }

    /**
     * Needs the host attached, because it reads settings and the user id through the activity. It
     * assigns settings, chatSession, receiver and currentVideoIndex, which bindViews,
     * scheduleSubscribeCheck and releasePlayer rely on later.
     */
    public void setupPlayer(Bundle savedInstanceState) {

        settings = PMS.from(getAttachedActivity());

        if (MainApplication.isDebug) {
            log.log("player");
        }

        Gift gift = buildPlayerParams();

        // Subscribes this player to the shared session as a Viewer, and releasePlayer must later
        // unsubscribe the same pair.
        chatSession = ChatSubscriptions.getInstance(getContextActivity()).subscribe(this, gift, true, false, PlayerDataManager.Role.Viewer);
        // When the session reports a list of video ids, their thumbnails are fetched and written
        // back into the session by loadKaraokeSongs.
        chatSession.setCommentsCallback(list -> loadKaraokeSongs(list));
        // Typing debounce comes from PMS, with 1000 ms when the key is unset.
        chatSession.typingIntervalMs = PMS.getInt("chat.typing.debounce.time", 1000);
        chatSession.setCurrentUserId(AccountUtils.getUserId(getContextActivity()));
        chatSession.addCallback(this);

        // Asks the host to show its loading indicator after 2000 ms, through postLoadingDelayed.
        notifyPlayerStateDelayed(PlaybackStopReason.OTHER, 2000);

        receiver = new AppResultReceiver(new Handler());
        receiver.setListener(this);

        currentVideoIndex = getArguments().getInt("video-pos");

        Stream mVideoInfo = getVideoInfo();
        // A stream counts as a group stream when ownerGroupId is non-empty.
        chatSession.setGroupStream(!TextUtils.isEmpty(mVideoInfo.ownerGroupId));

        // Annotations are on unless "annotations.enabled" is set to false, and attachMediaControl
        // does nothing without them.
        boolean enabled = PMS.from(getContextActivity()).getBooleanValue("annotations.enabled", true);

        if (mVideoInfo != null && enabled) {
            setupAnnotations(mVideoInfo);
        }
    }

    /**
     * Uses controlsView, so it needs bindViews first. ViewStub.inflate works only once, so a
     * second call on the same view tree fails.
     */
    protected void setupPlayerControls(Stream video, final PlayerControlsView.ControlsListener listener) {
        FragmentActivity activity = getAttachedActivity();
        ViewStub controlsStub = controlsView.findViewById(R.id.player_controls_container_stub);
        playerControls = new PlayerControlsView(activity);
        playerControls.setAnchorView((ViewGroup) controlsStub.inflate());
        playerControls.setListener(listener);

        // Chart data is set only when the stream's broadcast reports at least one song, for
        // example songCount 3 but not 0.
        if (video != null && video.broadcast != null && video.broadcast.songCount > 0) {
            playerControls.setChartData(video.broadcast);
        }
    }

    /**
     * Rebuilds the annotation setup from scratch. The old manager is destroyed and any shown view
     * removed, then sources are added: the stream's static list if it has one, and for ONLINE
     * streams a chat source that also acts as the sender used by onAnswer. This fragment is the
     * renderer, so the manager calls onShow and onHide, and the factory builds the view for each
     * item.
     */
    private void setupAnnotations(Stream mVideoInfo) {
        if (annotationController != null) {
            annotationController.destroy();
            annotationController = null;
        }
        if (annotationLayout != null) {
            if (annotationView != null) {
                annotationLayout.removeView(annotationView);
            }
        }

        annotationController = new AnnotationManager();
        if (!CollectionUtils.isEmpty(mVideoInfo.annotations)) {
            annotationController.addSource(new ListAnnotationsSource(mVideoInfo.annotations));
        }

        // Only live streams get chat-driven annotations, and only they can accept poll answers
        // through onAnswer.
        if (mVideoInfo.status == MovieStatus.ONLINE) {
            ChatAnnotationsSource chatSource = new ChatAnnotationsSource(chatSession);
            annotationController.addSource(chatSource);
            annotationController.setSender(chatSource);
        }

        annotationController.addRenderer(this);

        playerAnnotationListener = new AnnotationsListener(getAttachedActivity());
        playerAnnotationListener.setItem(mVideoInfo);

        AnnotationsLogger statLogger = new AnnotationsLogger();
        statLogger.setVideoId(mVideoInfo.id);

        // The factory gets the image-view supplier, a stats logger tagged with the video id, and
        // the manager's observers.
        annotationViewFactory = new AnnotationViewFactory(getContextActivity(), () -> createAnnotationView(),
                statLogger,
                annotationController.getObservers());
        annotationViewFactory.setItemListener(playerAnnotationListener);
        annotationViewFactory.setListener(this);
    }

    private AnnotationView createAnnotationView() {
        return new AnnotationImageView(getContextActivity());
    }

    /**
     * Does nothing when annotations were not set up or the control is null. The manager is started
     * only from IDLE, so attaching a new control later does not restart it.
     */
    public void attachMediaControl(MediaController.MediaPlayerControl control) {
        if (annotationController != null && control != null) {
            annotationController.setPlayer(control);
            if (annotationController.getState() == AnnotationManager.ManagerState.IDLE) {
                annotationController.start();
            }
        }
    }

    /**
     * Destroys annotations, releases comments, detaches the result listener, leaves the chat
     * session, unhooks the blur frame and releases the controls. Only then does it set destroyed,
     * which stops the subscription handler from acting.
     */
    public void releasePlayer() {
        if (annotationController != null) {
            annotationController.destroy();
        }
        if (commentsView != null) {
            commentsView.release();
        }

        receiver.clearListener();

        if (chatSession != null) {
            ChatSubscriptions.getInstance(getContextActivity()).unsubscribe(chatSession, this);
        }

        if (blurVideoFrameView != null) {
            blurVideoFrameView.setTextureView(null);
        }

        if (controlsView != null) {
            controlsView.release();
        }

        destroyed = true;
    }

    /**
     * Inflates the subclass layout, binds its views, then points the optional blur frame at the
     * video surface when both exist.
     */
    public View createPlayerView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(getLayoutId(), container, false);
        // bindViews must come first: it assigns videoSurface, which the blur frame mirrors.
        bindViews(rootView);

        blurVideoFrameView = (BlurVideoFrameView) rootView.findViewById(R.id.blur_frame);
        if (blurVideoFrameView != null) {
            if (videoSurface != null) {
                blurVideoFrameView.setTextureView(videoSurface);
            }
        }

        return rootView;
    }

    /**
     * The layout must contain controls_pager, because controlsView is used without a null check.
     * chatSession is passed to the controls and comments as it stands, so it is non-null only if
     * setupPlayer ran first.
     */
    protected void bindViews(View parent) {
        annotationLayout = (ViewGroup) parent.findViewById(R.id.annotation_layout);
        // Without a dedicated annotation container, annotation views are added straight to the
        // layout root.
        if (annotationLayout == null) {
            annotationLayout = (ViewGroup) parent;
        }
        controlsView = (VideoControlsView) parent.findViewById(R.id.controls_pager);

        videoSurface = (TextureViewWithSize) parent.findViewById(R.id.video_surface_view);
        if (videoSurface != null) {
            // Keeps the surface invisible until fadeInVideoSurface reveals it.
            videoSurface.setAlpha(0);
            videoSurface.setTranslateLimitedByWidth(PMS.getBoolean("player.translate.limited.by.width", true));
        }

        controlsView.bindPlayerInfo(getVideoResponse(), currentVideoIndex, chatSession);

        commentsView = controlsView.getCommentsContainer();
        if (commentsView != null) {
            commentsView.setDataFragment(chatSession);
            commentsView.setListener(this);
            // Only when comments have a donation controller does it receive the stream info and
            // get a chance to show the donate panel.
            if (commentsView.getDonationUiController() != null) {
                commentsView.getDonationUiController().onInfo(getVideoInfo());
                controlsView.maybeShowDonatePanel();
            }
        }

        StreamFragment callbacks = getHost();
        // The instanceof test also rules out a null host.
        if (callbacks instanceof StreamFragment) {
            controlsView.setClickListener((StreamFragment) callbacks);
        }

        final boolean hasOwnerAvatar = VideoUtils.hasOwnerAvatar(getVideoInfo());
        final boolean hasDescription = VideoUtils.hasDescription(getVideoInfo());

        VideoControlsView.ControlsLayout controls = controlsView.getControls();
        if (controls != null) {
            // The online block is shown when the stream has a description or an owner avatar.
            controls.setOnlineVisibility(hasDescription || hasOwnerAvatar);
        }

        View closeButton = controlsView.getCloseButton();
        if (closeButton != null) {
            closeButton.setOnClickListener(this);

            final StreamFragment host = getHost();
            // This player now handles closing through its own button, so the host hides its close
            // button.
            if (host instanceof StreamFragment) {
                host.hideCloseButton();
            }
        }
    }

    public void onViewCreated(View view, Bundle savedInstanceState) {
        showDonationPromo();
    }

    /**
     * The donation promo appears at most once per install: the "promo_was_shown" flag in the
     * "preferences" file is set as soon as it is added, and canShowDonationPromo refuses once it is set.
     */
    private void showDonationPromo() {
        if (canShowDonationPromo() && commentsView != null) {
            if (commentsView.getDonationUiController() != null && commentsView.getDonationUiController().shouldShowPromo()) {
                DonationPopupFragment2 donationPopupFragment = commentsView.getDonationUiController().createPopup(() -> hideDonationPromo());
                donationPopupFragment.setButtonViewProvider(() -> getDonationButton());
                // This tag is how hideDonationPromo and handlePromoBackPressed find the promo again. Changing it
                // breaks both.
                getFragmentManager().beginTransaction().replace(R.id.promo_stub, donationPopupFragment, "donationPromoFragment").commit();

                if (getContextActivity() != null) {
                    // Written as soon as the promo is added, not when the user dismisses it.
                    getContextActivity().getSharedPreferences("preferences", Context.MODE_PRIVATE)
                            .edit().putBoolean("promo_was_shown", true).apply();
                }
            }
        }
    }

    /**
     * Called from the popup's dismiss callback. It removes the promo only if it is still attached
     * under its tag.
     */
    private void hideDonationPromo() {
        FragmentManager manager = getFragmentManager();
        DonationPopupFragment2 donationPopupFragment = (DonationPopupFragment2) manager.findFragmentByTag("donationPromoFragment");
        if (donationPopupFragment != null) {
            manager.beginTransaction().remove(donationPopupFragment).commit();
        }
    }

    private View getDonationButton() {
        return commentsView.getDonationButton();
    }

    /**
     * Gives the promo first refusal of a back press. Without a promo it returns false.
     */
    private boolean handlePromoBackPressed() {
        FragmentManager manager = getFragmentManager();

        DonationPopupFragment2 fragment = (DonationPopupFragment2) manager.findFragmentByTag("donationPromoFragment");
        if (fragment != null) {
            return fragment.handleBackPressed();
        }

        return false;
    }

    /**
     * All four conditions must hold: an attached activity, the flag not yet set, the setting
     * enabled, and no pending swipe hints in the controls.
     */
    private boolean canShowDonationPromo() {
        Context context = getContextActivity();
        return context != null
                && !context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getBoolean("promo_was_shown", false)
                && donationPromoEnabled
                && !controlsView.hasPendingSwipeHints();
    }

    /**
     * Removes any previous annotation view without animation, so only one is ever shown.
     */
    @Override
    public void onShow(Annotation item) {
        if (annotationView != null) {
            annotationLayout.removeView(annotationView);
            annotationView = null;
        }

        // The source info is created enabled when the item has none, so the refresh always leaves
        // it enabled.
        if (annotationRefresh) {
            annotationRefresh = false;
            AnnotationInfo info = item.getSource();
            if (info != null) {
                info.setEnabled(true);
            } else {
                info = new AnnotationInfo(true, null);
                item.setSource(info);
            }
        }

        // When the factory has no view for the item, nothing is shown and annotationView stays
        // null.
        if (annotationViewFactory != null) {
            annotationView = annotationViewFactory.createView(item);
            if (annotationView != null) {
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                        Gravity.TOP);

                // Both margins are 8 dp. A list with more than one item drops the horizontal
                // margin and spans the full width: two items give 0 left and right and 8 dp top
                // and bottom, while a single item keeps 8 dp on all sides.
                final int verticalMargin = ViewUtils.dpToPx(getContextActivity(), 8);
                int horizontalMargin = ViewUtils.dpToPx(getContextActivity(), 8);

                if (item instanceof AnnotationList) {
                   AnnotationList list = (AnnotationList) item;
                    if (list.getItems().size() > 1) {
                        horizontalMargin = 0;
                    }
                }

                params.setMargins(horizontalMargin, verticalMargin, horizontalMargin, verticalMargin);
                annotationView.setLayoutParams(params);
                annotationLayout.addView(annotationView);
                annotationView.show(null);
            }
        }
    }

    /**
     * A visible view hides with animation and is removed when the animation ends. If hide returns
     * false, meaning no animation ran, it is removed at once. annotationView is cleared
     * immediately, so a following onShow cannot remove the view that is still fading out.
     */
    @Override
    public void onHide(Annotation item) {

        if (annotationView != null) {
            if (annotationView.getVisibility() == View.VISIBLE) {
                final BaseAnnotationView hidingView = annotationView;
                if (!hidingView.hide(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        // Removes the captured view rather than the field, so a newer annotation
                        // shown during the animation is left in place.
                        annotationLayout.post(() -> removeAnnotationView(hidingView));
                    }

                    private void removeAnnotationView(BaseAnnotationView view) {
                        annotationLayout.removeView(view);
                    }
                })) {
                    annotationLayout.removeView(annotationView);
                }
            } else {
                annotationLayout.removeView(annotationView);
            }

            annotationView = null;
        }
    }

    /**
     * Stops any call on the host first. The dialog is then shown on the UI thread, and only while
     * the activity is not finishing.
     */
    protected void onPlaybackError() {

        StreamFragment callbacks = getHost();
        callbacks.stopCall();

        Logger.d("");

        Activity activity = getAttachedActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(() -> showPlaybackError());
        }
    }

    /**
     * Logs an "hls.error.start" error event, hides the loading indicator, then shows the generic
     * error dialog.
     */
    private void showPlaybackError() {
        OneLog.logEvent(LogCategory.COLLECTOR, "error", "param", "hls.error.start");
        notifyPlaybackEnded();
        ErrorDialogFragment.showDialog(getFragmentManager(), getResources().getString(R.string.error));
    }

    protected void notifyPlayerState(PlaybackStopReason reason) {
        StreamFragment callbacks = getHost();
        if (callbacks instanceof StreamFragment) {
            callbacks.showLoading();
        }
    }

    protected void notifyPlayerStateDelayed(PlaybackStopReason reason, long delay) {
        StreamFragment callbacks = getHost();
        if (callbacks instanceof StreamFragment) {
            callbacks.postLoadingDelayed(delay);
        }
    }

    protected void notifyPlaybackEnded() {
        StreamFragment callbacks = getHost();
        if (callbacks instanceof StreamFragment) {
            callbacks.hideLoading();
        }
    }

    /**
     * Song info that comes with login sets the controls to the "START" karaoke state.
     */
    @Override
    public void onLogin(boolean isOpen, LoginMessage msg) {
        if (commentsView != null) {
            commentsView.setLoginInfo(isOpen, msg);
            if (msg.songInfo != null) {
                controlsView.updateStreamState(msg.songInfo, "START");
            }
        }
    }

    @Override
    public void onMessage(Message2 msg) {

        if (commentsView != null) {
            commentsView.onMessage(msg);
        }
    }

    /**
     * The chat like is sent on every call. The API like and the like event fire only while
     * likeInfo.self is false, and self is then set, so they happen once per stream object.
     */
    @Override
    public void sendLike(int page) {
        chatSession.like(page, getVideoId());

        final LikeInfo likeInfo = getVideoInfo().likeInfo;

        if (likeInfo != null && !likeInfo.self) {
            likeInfo.self = true;
            LikeActionManager.getInstance().like(likeInfo.likeId);
            VideoEvents.logEvent(VideoEventType.like, getVideoInfo().id, getStreamType(), getPlaceParam());
        }
    }

    /**
     * When logged in, starts the subscribe command (false for a stream with no owner). Otherwise
     * it starts login with request code 208 and returns false.
     */
    @Override
    public boolean subscribe() {
        FragmentActivity activity = getAttachedActivity();
        Context context = getContextActivity();

        if (!AccountUtils.isAuthTokenEmpty(context)) {
            return startSubscribeService(activity);
        } else {
            SessionLauncher.startSessionCreateForResult(activity, true, 208);
        }
        return false;
    }

    @Override
    public void onClickToMore(View anchor) {
        StreamFragment host = getHost();
        if (host != null) {
            host.showMenu(anchor);
        }
    }

    @Override
    public void onCallClick() {
        getHost().retryPermissions();
    }

    public abstract long getVideoId();

    /**
     * A group owner takes precedence over a user owner. With neither, nothing starts and it
     * returns false, which subscribe passes on. The subscribe bundle goes to ApiService, and its
     * outcome returns through onReceiveResult.
     */
    private boolean startSubscribeService(Context context) {
        Stream stream = getVideoInfo();

        if (stream != null) {

            Bundle bundle = null;

            if (!TextUtils.isEmpty(stream.ownerGroupId)) {
                bundle = Subscribe.createBundle(null, stream.ownerGroupId, null);
            } else if (!TextUtils.isEmpty(stream.ownerUserId)) {
                bundle = Subscribe.createBundle(stream.ownerUserId, null, null);
            } else {
                return false;
            }

            Intent intent = new Intent(context, ApiService.class);
            intent.putExtras(bundle);
            context.startService(intent);

            return true;
        }

        return false;
    }

    /**
     * Ignored while detached. Result 0 with command "SUBSCRIBE" logs subscription stats only for a
     * stream with a user owner. Result 2 shows an error toast built from the result data, and
     * other codes do nothing.
     */
    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {

        FragmentActivity activity = getAttachedActivity();
        if (activity == null) {
            return;
        }

        switch (resultCode) {
            case 0:
                Logger.d("result ok");
                String commandName = resultData.getString("COMMAND_NAME");
                switch (commandName) {
                    case "SUBSCRIBE":
                        Stream stream = getVideoInfo();
                        if (stream != null && !TextUtils.isEmpty(stream.ownerUserId)) {
                            SubscriptionStats.logSubscribeUser(stream.ownerUserId);
                        }
                        break;
                }
                break;
            case 2:
                Logger.d("Failure subscribed");
                ErrorUtils.showErrorToast(activity, resultData);
                break;
        }
    }

    @Override
    public void onHistory(List<Message2> history) {
        if (commentsView != null) {
            commentsView.onHistory(history);
        }
    }

    @Override
    public void onCounts(int usersCounter, int guestsCounter) {
        if (commentsView != null) {
            commentsView.setViewersCount(usersCounter, guestsCounter);
        }
    }

    @Override
    public void onLike(int likesCounter) {
        if (commentsView != null) {
            commentsView.setLikesCount(likesCounter);
        }
    }

    @Override
    public void onNoStream() {
        if (commentsView != null) {
            commentsView.resetLikes();
        }
    }

    /**
     * These chat events are only logged here. Subclasses can override them because none is final.
     */
    @Override
    public void onMessageType(MessageType type) {
        Logger.d("on user typing");
    }

    @Override
    public void onCall(CallMessage callMessage) {
        Logger.d("on call");
    }

    @Override
    public void onOrientation(OrientationMessage orientationMessage) {
        Logger.d("on orientation");
    }

    @Override
    public void onStreamPause() {
        Logger.d("on stream pause");
    }

    @Override
    public void onStreamCont() {
        Logger.d("on stream continue");
    }

    @Override
    public void setCanWrite(PlayerDataManager.WriteAccess writeAccess) {
        if (commentsView != null) {
            commentsView.setCanWrite(writeAccess);
        }
    }

    @Override
    public void onNames(NamesMessage namesMessage) {
        if (commentsView != null) {
            commentsView.onNames(namesMessage);
        }
    }

    @Override
    public void onUserConnected(UserInfo target, boolean self) {
        if (commentsView != null) {
            commentsView.onUserUpdated(target, self);
        }
    }

    @Override
    public void onDeleteActivity(String msgType, String msgId) {
        if (commentsView != null) {
            commentsView.removeByAuthor(msgType, msgId);
        }
    }

    @Override
    public void onMessageDeleted(String text) {
        if (commentsView != null) {
            commentsView.removeByClientId(text);
        }
    }

    /**
     * The chat closing when the stream ends makes the host reload the video.
     */
    @Override
    public void onStreamEnd() {
        Logger.d("on chat close");
        StreamFragment host = getHost();
        if (host instanceof StreamFragment) {
            host.reloadVideo();
        }
    }

    @Override
    public void onScreen() {
        if (commentsView != null) {
            commentsView.onStarted();
        }
    }

    @Override
    public void setActive(boolean active) {
    }

    /**
     * Without an auth token it starts login and returns false. With one, it needs a non-empty user
     * id that ResourceCache can load before it logs a "chatMessage" event and returns the
     * session's send result, and any gap returns false.
     */
    @Override
    public boolean sendComment(String text) {
        Activity activity = getAttachedActivity();
        if (activity != null) {
            if (AccountUtils.isAuthTokenEmpty(getContextActivity())) {
                SessionLauncher.startSessionCreate(activity, true);
                return false;
            } else {
                String currentUserId = AccountUtils.getUserId(getContextActivity());
                if (!TextUtils.isEmpty(currentUserId)) {
                    if (ResourceCache.load(activity.getApplicationContext(), currentUserId) != null) {
                        ru.ok.android.onelog.OneLog.log(OneLog.startEvent(LogCategory.COLLECTOR, "chatMessage")
                                .setCustom("vid", getVideoInfo().id).build());
                        return chatSession.sendText(text, getVideoId());
                    } else {
                        Logger.w("User not found in cache");
                    }
                } else {
                    Logger.w("currentUserId not set");
                }
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Has side effects: it offers the back press to the promo first, then to the comments view,
     * and returns true if either handled it.
     */
    public boolean isBlockingOverlayShown() {
        if (handlePromoBackPressed()) {
            return true;
        }
        return commentsView != null && commentsView.handleBackPressed();
    }

    /**
     * The target is appended to the event name, so target 90 logs
     * "player.chat.invalid.orientation.90" together with the video id.
     */
    @Override
    public void onOrientationIgnored(int target) {
        ru.ok.android.onelog.OneLog.log(OneLog.startEvent(LogCategory.COLLECTOR, "error")
                .setCustom("param", "player.chat.invalid.orientation." + target).setCustom("vid", getVideoInfo().id).build());
    }

    @Override
    public void onKaraoke(KaraokeMessage karaokeMessage) {
        // Updates the controls without a null check, so it needs bindViews to have run.
        controlsView.updateStreamState(karaokeMessage.songInfo, karaokeMessage.karaokeType);
    }

    @Override
    public void onUserState(UserInfo target, boolean self) {
        if (commentsView != null) {
            commentsView.onUserHighlight(target, self);
        }
    }

    /**
     * Joins the ids with commas, so [12, 34] becomes "12,34", and asks video.get for each video's
     * small thumbnail. The id-to-thumbnail map goes to applyKaraokeNames, a null result is
     * skipped, and errors are only logged.
     */
    private void loadKaraokeSongs(List<Long> vids) {

        String idsString = TextUtils.join(",", vids);

        final ParamsRequest request = new ParamsRequest("video.get")
                .addParam("vids", idsString)
                .addParam("fields", "video.small_thumbnail_url, video.id");

        final ApiTask<LongSparseArray<String>> loader = new ApiTask<>(request, new LoadCallback<LongSparseArray<String>>() {
            @Override
            public void onSuccess(LongSparseArray<String> result) {
                if (result != null) {
                    chatSession.applyKaraokeNames(result);
                }
            }

            @Override
            public void onError(Exception e) {
                Logger.e(e);
            }
        }, jsonBody -> parseThumbnails(jsonBody), "player-fragment-karaoke");

        karaokeLoader = loader;
        karaokeLoader.execute();
    }

    /**
     * Builds a map of id to thumbnail from the "videos" array, parsing each string id into a long.
     * Any JSON error is logged and returns null, which onSuccess ignores.
     */
    private static LongSparseArray parseThumbnails(JsonBody body) {
        try {
            final JSONObject jsonObject = body.getJsonObject();
            final LongSparseArray<String> array = new LongSparseArray<>();

            JSONArray videos = jsonObject.getJSONArray("videos");

            for (int i = 0; i < videos.length(); i++) {
                JSONObject video = videos.getJSONObject(i);
                array.append(Long.valueOf(video.getString("id")), video.getString("small_thumbnail_url"));
            }

            return array;
        } catch (JSONException e) {
            Logger.e(e);
        }
        return null;
    }

    /**
     * Shows loading right away. If the subclass cannot start the player, it goes through the same
     * path as a playback error.
     */
    @Override
    public void onRetry() {
        notifyPlayerState(PlaybackStopReason.OTHER);
        if (!startPlayer()) {
            onPlaybackError();
        }
    }

    protected boolean isPlaybackResumed() {
        return resumed;
    }

    /**
     * Also unpauses the blur frame, which mirrors the video surface.
     */
    public void resumePlayback() {
        if (blurVideoFrameView != null) {
            blurVideoFrameView.setPaused(false);
        }
        resumed = true;
    }

    public void pausePlayback() {
        resumed = false;
        if (blurVideoFrameView != null) {
            blurVideoFrameView.setPaused(true);
        }
    }

    public abstract void initPlayer();

    public final void onReady() {
    }

    /**
     * Drops every queued subscription check, including retries.
     */
    public final void cancelPendingMessages() {
        messageHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Detaches the result handlers of the last karaoke task and any subscription task.
     */
    public final void releaseLoaders() {
        if (karaokeLoader != null) {
            karaokeLoader.resultHandler.detach();
        }

        if (subscriptionLoader != null) {
            subscriptionLoader.resultHandler.detach();
        }
    }

    /**
     * Only the close button is handled: it finishes the activity unless it is already finishing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.close:
                Activity activity = getAttachedActivity();
                if (activity != null && !activity.isFinishing()) {
                    activity.finish();
                }
                break;
        }
    }

    @Override
    public PlayerDataManager getVideoSource() {
        return chatSession;
    }

    /**
     * Returns at once while a check is in flight, or when the stream has no owner, and a group
     * owner is preferred over a user owner. The converter takes the first channel's subscribed
     * flag, gives false for an empty page, and wraps parse errors in RuntimeException. When not
     * subscribed it clears comments and retries after "chat.subscribeMsg.delay.retry" (30000 ms),
     * and once subscribed it stops rechecking. Errors always schedule the retry.
     */
    public void checkSubscription(Stream stream) {
        if (subscriptionLoader != null) {
            return;
        }

        final ChannelsByOwnerRequest request;

        if (!TextUtils.isEmpty(stream.ownerGroupId)) {
            request = new ChannelsByOwnerRequest(null, stream.ownerGroupId, ChannelsByOwnerRequest.ChannelType.LIVE, ChannelField.SUBSCRIBED);
        } else {
            if (!TextUtils.isEmpty(stream.ownerUserId)) {
                request = new ChannelsByOwnerRequest(stream.ownerUserId, null, ChannelsByOwnerRequest.ChannelType.LIVE, ChannelField.SUBSCRIBED);
            } else {
                return;
            }
        }

        final Function<JsonBody, Boolean> boolConverter = new Function<JsonBody, Boolean>() {
            @Override
            public Boolean call(JsonBody jsonBody) {
                return parseSubscribed(jsonBody);
            }

            public Boolean parseSubscribed(JsonBody body) {
                try {
                    List<Channel2> subscribed = (List<Channel2>) ChannelListParser.parsePage(body.getJsonObject()).getData();

                    if (subscribed.size() > 0) {
                        return subscribed.get(0).subscribed;
                    } else {
                        return false;
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                } catch (ApiCauseException e) {
                    throw new RuntimeException(e);
                }
            }
        };

        final LoadCallback<Boolean> boolCallback = new LoadCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean subscribed) {
                if (commentsView != null && !subscribed) {
                    commentsView.clearComments();

                    final int delay = settings.getIntValue("chat.subscribeMsg.delay.retry", 30000);
                    messageHandler.sendEmptyMessageDelayed(0, delay);
                }
                // Cleared last, so the retry scheduled above can start a new check when its
                // message arrives.
                subscriptionLoader = null;
            }

            @Override
            public void onError(Exception e) {
                final int delay = settings.getIntValue("chat.subscribeMsg.delay.retry", 30000);
                messageHandler.sendEmptyMessageDelayed(0, delay);
                subscriptionLoader = null;
            }
        };
        subscriptionLoader = new ApiTask<Boolean>(request, boolCallback, boolConverter, "checkIfSubscribed");
        subscriptionLoader.execute();
    }

    /**
     * Starts the check loop after "chat.subscribeMsg.delay", 30000 ms by default. It needs
     * settings, which setupPlayer assigns.
     */
    protected void scheduleSubscribeCheck() {
        final int delay = settings.getIntValue("chat.subscribeMsg.delay", 30000);
        messageHandler.sendEmptyMessageDelayed(0, delay);
    }

    /**
     * Extends the default annotation clicks. After a product click it shows the mini player when
     * the host activity is a PlayerActivity, and a movie link with a non-empty title opens a new
     * PlayerActivity with source "annotations".
     */
    class AnnotationsListener extends AnnotationActionHandler {

        public AnnotationsListener(Activity activity) {
            super(activity);
        }

        @Override
        public void onImageAnnotationClick(AnnotationListView view, Annotation annotation, ProductData product) {
            super.onImageAnnotationClick(view, annotation, product);
            onActionCompleted();
        }

        @Override
        protected void onActionCompleted() {
            if (activity instanceof PlayerActivity) {
                PlayerActivity playerActivity = (PlayerActivity) activity;
                playerActivity.showMiniPlayer(getVideoInfo(), getVideoId());
            }
        }

        @Override
        public void onImageAnnotationClick(AnnotationListView view, Annotation annotation, MovieLinkData movieData) {
            super.onImageAnnotationClick(view, annotation, movieData);

            FragmentActivity activity = getAttachedActivity();
            if (activity != null && !TextUtils.isEmpty(movieData.getTitle()) ) {
                new PlayerActivity.Builder(movieData.getTitle(), VideoSource.annotations.name())
                        .start(activity);
            }
        }
    }

    /**
     * Returns the same host as getHost, but publicly.
     */
    public StreamFragment getHostCallbacks() {
        return host;
    }
}
