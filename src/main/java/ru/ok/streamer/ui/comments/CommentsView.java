/*
 * Builds the chat panel of a stream player from a caller-given layout and shows chat messages in a
 * reversed RecyclerView backed by CommentsAdapter. Chat events arrive through the
 * PlayerDataManager.PlayerCallback methods, such as onMessage, onHistory and onMessageType. User
 * actions leave through the CommentsCallback set with setListener and through the
 * PlayerDataManager set with setDataFragment. Tapping a comment opens either a profile or a bottom
 * CommentActionSheet, which can lead to a DeleteCommentView confirmation; both sheets share a
 * dimming shadow view. A keyboard watcher, started on attach and stopped on detach, swaps the
 * action buttons for the send button while the keyboard is up, and release() drops listeners and
 * pending typing messages.
 */
package ru.ok.streamer.ui.comments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ok.android.utils.AnimationUtils2;
import ru.ok.android.emoji.cache.KeyboardUtils;
import ru.ok.live.R;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.chat.PlayerDataManager;
import ru.ok.streamer.chat.PlayerDataManager.Role;
import ru.ok.streamer.executor.NetworkExecutor;
import ru.ok.streamer.chat.message.CallMessage;
import ru.ok.streamer.chat.message.Message2;
import ru.ok.streamer.chat.message.ConnectMessage;
import ru.ok.streamer.chat.message.GroupInfo;
import ru.ok.streamer.chat.message.TextMessage;
import ru.ok.streamer.chat.message.UserInfo;
import ru.ok.streamer.chat.message.KaraokeMessage;
import ru.ok.streamer.chat.message.LoginMessage;
import ru.ok.streamer.chat.message.LoginMessage.Permission;
import ru.ok.streamer.chat.message.NamesMessage;
import ru.ok.streamer.chat.message.OrientationMessage;
import ru.ok.streamer.chat.donate.DonateStatus;
import ru.ok.streamer.messages.MessageType;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.castom.UserCounterView;
import ru.ok.streamer.ui.donation.DonationPanel;
import ru.ok.streamer.ui.likes.LikesView;
import ru.ok.streamer.ui.movies.promo.model.Promo;
import ru.ok.streamer.ui.profile.group.GroupProfileFragment;
import ru.ok.streamer.ui.profile.user.QuickUsersDialogFragment;
import ru.ok.streamer.ui.profile.user.UserProfileFragment;
import ru.ok.streamer.utils.KeyboardVisibilityHelper;

/**
 * Acts as the comment field's TextWatcher, as the chat data callback, and as the action listener
 * for both the action sheet and the comments adapter, so all four event sources lead back into
 * this one view.
 */
public class CommentsView extends FrameLayout implements TextWatcher,
        PlayerDataManager.PlayerCallback,
        CommentActionSheet.CommentActionListener,
        CommentsAdapter.CommentActionListener {

    /**
     * Outgoing action callback. The like, send and call handlers call it without a null check, so
     * setListener must run before those controls can be tapped; onMoreClick and onSubscribeClick
     * tolerate null.
     */
    protected CommentsCallback commentInput;

    /**
     * Looked up by id and may be null when the layout lacks it; setInputMethodVisibility and
     * getInputMethodVisibility handle that case.
     */
    protected final View inputContainer;
    /**
     * May be null when the inflated layout has no R.id.comment; the constructor and most callers
     * check for that.
     */
    public final EditText commentEdit;
    private final UserCounterView viewsCounter;
    private final View donationButton;
    private final View sendButton;
    private final View likeButton;
    private final LikesView likesView;
    private final View emptyView;
    private final View viewersContainer;
    private final TextView typingView;
    private final View moreButton;

    private final RecyclerView commentsList;
    private final LinearLayoutManager layoutManager;
    private final CommentsAdapter commentsAdapter;

    /**
     * Both sheets are created lazily on first use and then reused; they are added to this
     * FrameLayout anchored at the bottom.
     */
    private CommentActionSheet blockUserPanel;
    private DeleteCommentView deleteCommentPanel;
    private View newCommentsView;
    private View shadowView;

    /**
     * Set by setLoginInfo. While it is null, hasBlockPermission reports false, so moderator
     * actions depend on the owner flag alone.
     */
    private LoginMessage loginInfo;
    private boolean isOwner = false;

    private DonationPanel donationController;
    protected KeyboardVisibilityHelper keyboardWatcher;

    private View chatBlockedView;

    /**
     * Null until setDataFragment is called. onTextChanged and showCommentActions check for null,
     * while the block, unblock, delete and viewer paths assume it is set.
     */
    public PlayerDataManager dataSource;

    /**
     * True from the moment a sheet is asked to show until hideBlockPanels (or onBlock) clears it,
     * even while the slide animation is still waiting for layout.
     */
    boolean blockPanelVisible;
    boolean deletePanelVisible;

    /**
     * Epoch seconds stored by resetCommentsState. While it is 0, onMessage skips the first-viewer
     * and first-chat timing events.
     */
    private int chatStartSeconds;
    /**
     * One-shot flags, so that each timing event is logged at most once for the lifetime of this
     * view.
     */
    private boolean firstViewerPending = true;
    private boolean firstChatPending = true;

    /**
     * Active connect notices are dropped from the list while viewersCount is above this limit. It
     * comes from PMS with a default of 30, and is 0 in the layout editor.
     */
    private final int maxOnlineUsers;
    private int viewersCount;

    private boolean isLiveStream;

    /**
     * Reads the server-tunable limit, with a default of 140. The constructor uses it for both the
     * field's length filter and the adapter, so a later PMS change does not reach an existing
     * view. It returns 0 in the layout editor, where PMS is not used.
     */
    public int getMaxCommentLength() {
        if (isInEditMode()) {
            return 0;
        }
        return PMS.getInt("comment.max.length", 140);
    }

    /**
     * The layout must provide R.id.list, R.id.shadow and R.id.likes_view, because these three are
     * used without null checks; the other views are optional. compactViewerCounter selects how
     * onConfigurationChanged places the viewer counter.
     */
    public CommentsView(Context context, int layoutRes, boolean compactViewerCounter) {
        super(context);

        if (isInEditMode()) {
            maxOnlineUsers = 0;
        } else {
            maxOnlineUsers = PMS.getInt("comments.max.online.users", 30);
        }
        // This is assigned before inflation because the onConfigurationChanged call further down
        // already reads it.
        compactCounter = compactViewerCounter;

        LayoutInflater.from(context).inflate(layoutRes, this, true);

        inputContainer = findViewById(R.id.comments_layout);
        commentEdit = (EditText) findViewById(R.id.comment);
        if (commentEdit != null) {
            commentEdit.setEllipsize(TextUtils.TruncateAt.END);
            // IME_ACTION_DONE routes the keyboard's action key into onEditorAction, which sends
            // through the send button.
            commentEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        viewsCounter = (UserCounterView) findViewById(R.id.views_counter);
        if (viewsCounter != null) {
            viewsCounter.setOnClickListener(CommentsView.this::onViewersCounterClick);
        }
        sendButton = findViewById(R.id.send);
        likeButton = findViewById(R.id.like);
        final View likeArea = findViewById(R.id.like_area);
        likesView = findViewById(R.id.likes_view);
        commentsList = findViewById(R.id.list);
        commentsList.setNestedScrollingEnabled(false);
        final TextView unreadMessagesCount = (TextView) findViewById(R.id.unread_messages_count);
        emptyView = findViewById(R.id.empty_view);
        chatBlockedView = findViewById(R.id.chat_blocked);
        viewersContainer = findViewById(R.id.viewers_container);

        // setup views
        if (commentEdit != null) {
            // The length filter also shortens text inserted by code, for example the reply prefix
            // added in onReply.
            commentEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(getMaxCommentLength()) });
            commentEdit.addTextChangedListener(this);
            commentEdit.setOnEditorActionListener(this::onEditorAction);
        }
        if (sendButton != null) {
            sendButton.setOnClickListener(this::onSendClick);
        }
        if (likeArea != null) {
            // Handles tap-to-like on the like area. A gesture whose up event lands within 30 px
            // vertically of its down event sends one like; the timer is only started and cancelled
            // here.
            likeArea.setOnTouchListener(new View.OnTouchListener() {
                private float downY;
                private final CountDownTimer timer = new CountDownTimer(1000, 100) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                    }
                };

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            downY = event.getY();
                            timer.start();
                            break;
                        case MotionEvent.ACTION_UP:
                            timer.cancel();
                            // For example, down at y=100 and up at y=125 gives a distance of 25,
                            // so one like is sent; an up event at y=140 gives 40, so nothing is
                            // sent.
                            if (verticalDistance(event) <= 30) {
                                commentInput.sendLike(1);
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Once the finger strays more than 30 px, the listener stops consuming
                            // the move events. The up event then sends a like only if the finger
                            // has come back within 30 px.
                            if (verticalDistance(event) > 30) {
                                timer.cancel();
                                return false;
                            }
                            break;
                    }
                    return true;
                }

                private float verticalDistance(MotionEvent event) {
                    return Math.abs(event.getY() - downY);
                }
            });
        } else if (likeButton != null) {
            likeButton.setOnClickListener(this::onLikeClick);
        }
        typingView = (TextView) findViewById(R.id.typingView);

        // With reverseLayout set to true, item 0 is laid out at the bottom, so scrolling to
        // position 0 brings the bottom of the list into view.
        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, true);
        commentsList.setLayoutManager(layoutManager);
        commentsAdapter = new CommentsAdapter(context, getMaxCommentLength(), commentsList);
        commentsAdapter.addListener(this);
        commentsList.setAdapter(commentsAdapter);

        shadowView = findViewById(R.id.shadow);
        shadowView.setOnClickListener(this::onShadowClick);

        // Applies the orientation-dependent sizes at once, because the framework calls
        // onConfigurationChanged only on later changes. It needs viewersContainer, likesView and
        // compactCounter to be set already.
        onConfigurationChanged(getResources().getConfiguration());

        if (unreadMessagesCount != null) {
            // The badge's parent is used as the clickable container. It starts hidden and is
            // hidden again whenever position 0 becomes fully visible.
            newCommentsView = (View) unreadMessagesCount.getParent();
            newCommentsView.setVisibility(View.GONE);
            unreadMessagesCount.setText(R.string.new_comments);
            unreadMessagesCount.setPadding(dpToPx(8), 0, dpToPx(8), 0);
            newCommentsView.setOnClickListener(this::onNewCommentsClick);
            commentsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    // The badge is hidden again once layoutManager.findFirstCompletelyVisibleItemPosition() reports 0.
                    if (CommentsView.this.layoutManager.findFirstCompletelyVisibleItemPosition() == 0) {
                        CommentsView.this.newCommentsView.setVisibility(View.GONE);
                    }
                }
            });
            // The same container is given to the adapter as well, so the adapter and the scroll
            // listener both act on this one view.
            commentsAdapter.newCommentsView = newCommentsView;
        }

        donationButton = findViewById(R.id.donation);
        if (donationButton != null) {
            donationButton.setOnClickListener(this::onDonationClick);
        }

        moreButton = findViewById(R.id.more);
        if (moreButton != null) {
            moreButton.setOnClickListener(this::onMoreClick);
        }

        callButton = findViewById(R.id.ic_call);
        if (callButton != null) {
            callButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    commentInput.onCallClick();
                }
            });
        }
        changeCameraButton = findViewById(R.id.change_camera);
        faceDetectButton = findViewById(R.id.face_detect_mask);
    }

    private void onViewersCounterClick(View view) {
        showViewers();
    }

    /**
     * Returns false for empty or whitespace-only text, so the editor keeps its default action
     * handling. Otherwise the send is delegated to the send button's click handler, which requires
     * sendButton to exist.
     */
    private boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (!hasText(commentEdit.getText())) return false;

        sendButton.performClick();
        return true;
    }

    private void onSendClick(View v) {
        if (commentEdit != null) {
            // Whitespace-only text is not sent, as with the keyboard's action. The field is cleared
            // only when the callback accepts the comment; the keyboard is hidden either way. If the keyboard is already hidden, no visibility event will come,
            // so the buttons are restored here.
            if (hasText(commentEdit.getText()) && commentInput.sendComment(commentEdit.getText().toString())) {
                commentEdit.setText(null);
                commentEdit.clearFocus();
                if(keyboardWatcher != null && !keyboardWatcher.isKeyboardVisible()) {
                    setInputButtonsVisible(false);
                }
            }
            // The keyboard is hidden even when the callback rejects the comment; the text then
            // stays in the field for another try.
            KeyboardUtils.hideKeyboard(getContext(), commentEdit.getWindowToken());
        }
    }

    private void onLikeClick(View v) {
        commentInput.sendLike(1);
    }

    private void onShadowClick(View v) {
        hideBlockPanels();
    }

    /**
     * Because the layout is reversed, position 0 is the bottom item.
     */
    private void onNewCommentsClick(View v) {
        OneLog.logUiClick("comments_new");
        commentsList.smoothScrollToPosition(0);
    }

    private void onDonationClick(View v) {
        // Without a donation controller, taps on the donation button do nothing.
        if (donationController != null)
            donationController.openDonationIfAvailable();
    }

    private void onMoreClick(View v) {
        if (commentInput != null) {
            commentInput.onClickToMore(moreButton);
        }
    }

    public RecyclerView getCommentsList() {
        return commentsList;
    }

    /*
     * Likes
     */

    public void setLikesCount(int count) {
        likesView.receiveLikes(count);
    }

    public void resetLikes() {
        likesView.clearLikes();
    }

    /*
     * Typing
     */

    @Override
    public void onMessageType(MessageType type) {
        // Drives the typing indicator through handler messages: what 0 shows it and what 1 hides
        // it. Each input or clean event cancels any pending hide, shows the indicator and queues a
        // hide 3 s later, so the indicator disappears about 3 s after the last event. For example,
        // events at t=0 s and t=2 s give a hide at t=5 s.
        switch (type) {
            case CLEAN_MESSAGE:
            case INPUT_MESSAGE:
                typingHandler.removeMessages(1);
                typingHandler.sendEmptyMessage(0);
                typingHandler.sendEmptyMessageDelayed(1, 3000);
                break;
            case FINISH_INPUT_MESSAGE:
                // When input finishes, a show that has not run yet is dropped and the indicator is
                // hidden right away.
                typingHandler.removeMessages(0);
                typingHandler.sendEmptyMessage(1);
                break;
        }
    }

    /**
     * The handler is bound to the looper of the thread that builds the view, so messages are
     * handled on that thread. Messages are ignored once the view is detached or when the layout
     * has no typing view.
     */
    final Handler typingHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (typingView == null) return;

            if (!ViewCompat.isAttachedToWindow(CommentsView.this)) return;

            // Index 0 of getCompoundDrawables is the left drawable. A null drawable is tolerated
            // by the checks below, but a drawable that is not an AnimationDrawable fails this
            // cast.
            final AnimationDrawable anim = (AnimationDrawable) typingView.getCompoundDrawables()[0];
            switch (msg.what) {
                case 0:
                    typingView.setVisibility(VISIBLE);

                    if (anim != null) anim.start();
                    // Showing also queues its own hide 3 s later. A new input event clears both
                    // pending hides with removeMessages(1).
                    sendEmptyMessageDelayed(1, 3000);
                    break;

                case 1:
                    typingView.setVisibility(INVISIBLE);
                    if (anim != null) anim.stop();
                    break;
            }
        }
    };

    /*
     * Close and Open activity elements
     */

    boolean hasCalls = false;
    private final View changeCameraButton;
    private final View faceDetectButton;
    private View callButton;

    /**
     * Wrapped in an Optional because the layout may not contain these buttons.
     */
    public ru.ok.android.util.Optional<View> getChangeCameraButton() {
        return ru.ok.android.util.Optional.ofNullable(changeCameraButton);
    }

    public ru.ok.android.util.Optional<View> getFaceDetectButton() {
        return ru.ok.android.util.Optional.ofNullable(faceDetectButton);
    }

    /**
     * Here true means input mode, where only the send button is collected. False means the idle
     * button set. Collected views go to UiUtils.showViews, and views to be hidden are set to GONE
     * directly inside collectInputButtons.
     */
    private void setInputButtonsVisible(boolean visible) {
        final ArrayList<View> views = new ArrayList<>();
        collectInputButtons(visible, views);
        if (!views.isEmpty()) {
            UiUtils.showViews(views.toArray(new View[0]));
        }
    }

    /**
     * Protected so that subclasses can add their own buttons to the list. When visible is false
     * and the field still holds text, nothing changes, so the send button stays available for
     * unsent text.
     */
    protected void collectInputButtons(boolean visible, ArrayList<View> buttons) {
        if (visible) {
            buttons.add(sendButton);
            if (donationButton != null) {
                donationButton.setVisibility(GONE);
            }
            if (likeButton != null) {
                likeButton.setVisibility(GONE);
            }
            if (moreButton != null) {
                moreButton.setVisibility(GONE);
            }
            if (callButton != null) {
                callButton.setVisibility(GONE);
            }
            if (changeCameraButton != null) {
                changeCameraButton.setVisibility(GONE);
            }
            if(faceDetectButton != null) {
                faceDetectButton.setVisibility(GONE);
            }
        } else {
            if (commentEdit != null && TextUtils.isEmpty(commentEdit.getText())) {
                // The donation button returns only while the donation controller reports that its
                // panel is visible.
                if (donationButton != null && donationController != null && donationController.isPanelVisible()) {
                    buttons.add(donationButton);
                } else if (donationButton != null) {
                    donationButton.setVisibility(GONE);
                }
                // The face detection, camera and call buttons each return only if their flag
                // allows it, and are otherwise set to GONE.
                if (faceDetectButton != null && faceDetectVisible) {
                    buttons.add(faceDetectButton);
                } else if (faceDetectButton != null) {
                    faceDetectButton.setVisibility(GONE);
                }
                if (changeCameraButton != null && changeCameraVisible) {
                    buttons.add(changeCameraButton);
                } else if (changeCameraButton != null) {
                    changeCameraButton.setVisibility(GONE);
                }
                if (moreButton != null) {
                    buttons.add(moreButton);
                }
                if (likeButton != null) {
                    buttons.add(likeButton);
                }
                if (callButton != null && callsEnabled) {
                    buttons.add(callButton);
                } else if (callButton != null) {
                    callButton.setVisibility(GONE);
                }
                // In idle mode the send button is hidden directly, without animation, and the
                // field loses focus.
                sendButton.setVisibility(GONE);
                commentEdit.clearFocus();
            }
        }
    }

    /**
     * Counts only characters that are not whitespace, so "   " gives a trimmed length of 0 and is
     * treated as no text.
     */
    private boolean hasText(CharSequence text) {
        return text != null && TextUtils.getTrimmedLength(text) > 0;
    }

    /**
     * Both flags start as true. Their setters re-lay the buttons only while the keyboard is
     * hidden; otherwise the new value takes effect at the next keyboard hide.
     */
    private boolean changeCameraVisible = true;
    private boolean faceDetectVisible = true;

    public void setChangeCameraButtonVisibility(final boolean isVisible) {
        if (changeCameraVisible != isVisible) {
            changeCameraVisible = isVisible;
            if (changeCameraButton != null) {
                if(keyboardWatcher != null && !keyboardWatcher.isKeyboardVisible()) {
                    setInputButtonsVisible(false);
                }
            }
        }
    }

    public void setFaceDetectButtonVisibility(final boolean visible) {
        if(faceDetectVisible != visible) {
            faceDetectVisible = visible;
            if(faceDetectButton != null) {
                if(keyboardWatcher != null && !keyboardWatcher.isKeyboardVisible()) {
                    setInputButtonsVisible(false);
                }
            }
        }
    }

    /**
     * keyboardWatcher exists only while the view is attached with an Activity context; calling
     * this before that happens throws.
     */
    protected void updateInputVisibility() {
        setInputButtonsVisible(keyboardWatcher.isKeyboardVisible());
    }

    /**
     * An external observer of keyboard visibility. It is called after the buttons have been
     * updated, and release() clears it.
     */
    private KeyboardVisibilityHelper.KeyboardVisibilityListener keyboardListener;

    public void setKeyboardVisibilityListener(KeyboardVisibilityHelper.KeyboardVisibilityListener keyboardVisibilityListener) {
        this.keyboardListener = keyboardVisibilityListener;
    }

    /**
     * Gives likesView the like button's centre, in likesView coordinates, as the offset for its
     * likes. For example, a like button at screen (900,1700) sized 100x100 and likesView at
     * (0,1000) give an offset of (950,750).
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (likeButton != null && likeButton.getVisibility() != GONE) {
            final int[] likeLocation = new int[2];
            likeButton.getLocationOnScreen(likeLocation);
            final int[] likesViewLocation = new int[2];
            likesView.getLocationOnScreen(likesViewLocation);
            final int x = likeLocation[0] - likesViewLocation[0] + likeButton.getWidth() / 2;
            final int y = likeLocation[1] - likesViewLocation[1] + likeButton.getHeight() / 2;
            likesView.setOffset(x, y);
        } else {
            // With no visible like button, the offset falls back to four fifths of the width at
            // the bottom edge, for example (400,800) for a 500x800 view.
            likesView.setOffset(likesView.getWidth() * 4 / 5, likesView.getHeight());
        }
    }

    /*
    CommentInput
     */

    public void onUserUpdated(UserInfo user, boolean isAnnonimous) {

    }

    /**
     * Keeps the viewer count, which limits join notices, in step with the chat's viewer list.
     */
    public void updateViewers(List<UserInfo> viewers) {
        // updateViewers and setViewersCount both write viewersCount, and the last call sets the
        // limit onMessage uses.
        viewersCount = viewers.size();
    }

    /**
     * The keyboard is closed on rotation; the layout itself follows in onConfigurationChanged.
     */
    public void onOrientationChanged() {
        hideKeyboard();
    }

    public void setViewersCount(int count, int anonymousCount) {
        viewersCount = count;
        if (viewsCounter != null) {
            viewsCounter.setCount(count);
        }
    }

    public void setInputMethodVisibility(int visiblity) {
        if (inputContainer != null) {
            inputContainer.setVisibility(visiblity);
        }
    }

    public int getInputMethodVisibility() {
        if (inputContainer != null) {
            return inputContainer.getVisibility();
        }
        return GONE;
    }

    @Override
    public void setCanWrite(PlayerDataManager.WriteAccess writeAccess) {
        if (commentEdit != null) {
            // canSend enables or disables the field, and hintResourceId explains the current state
            // in the empty field. showCommentActions later reads isEnabled to decide whether reply
            // is offered.
            commentEdit.setEnabled(writeAccess.canSend);
            commentEdit.setHint(writeAccess.hintResourceId);
        }
    }

    public void setTopDonators(List<DonateStatus.TopEntry> users) {
        // Equal lists skip a full rebind of the adapter. users must not be null.
        if (!users.equals(commentsAdapter.users)) {
            commentsAdapter.users = users;
            commentsAdapter.notifyDataSetChanged();
        }
    }

    public void setListener(CommentsCallback listener) {
        this.commentInput = listener;
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (dataSource != null) {
            if (s.length() == 0) {
                dataSource.sendTyping(MessageType.FINISH_INPUT_MESSAGE);
            } else if (lastText.length() > s.length()) {
                dataSource.sendTyping(MessageType.CLEAN_MESSAGE);
            } else {
                dataSource.sendTyping(MessageType.INPUT_MESSAGE);
            }
        }
        // lastText is updated even when no data source is set, so the first comparison after
        // setDataFragment is still correct.
        lastText = s.toString();
    }

    private String lastText = "";

    /**
     * The buttons are collected before the text is cleared, so with unsent text they are left as
     * they are, and the send button is then hidden explicitly. Clearing the text also sends FINISH
     * through onTextChanged.
     */
    public void hideInput() {
        setInputButtonsVisible(false);
        hideKeyboard();
        commentEdit.setText(null);
        AnimationUtils2.fadeOut(commentEdit, 200);
        sendButton.setVisibility(GONE);
    }

    /**
     * Restores the idle buttons and fades the field back in, with the send button visible next to
     * it.
     */
    public void showInput() {
        setInputButtonsVisible(false);
        AnimationUtils2.fadeIn(commentEdit, 200);
        sendButton.setVisibility(VISIBLE);
    }

    public void hideKeyboard() {
        UiUtils.hideKeyboard(commentEdit);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    public void onCountChanged(int count) {

    }

    /**
     * Returns true when a sheet was open, so the caller can treat the back press as handled.
     */
    public boolean handleBackPressed() {
        return hideBlockPanels();
    }

    /**
     * Closes whichever sheets are marked visible. The flags are cleared at once, even though the
     * slide-out may wait for a layout pass.
     */
    private boolean hideBlockPanels() {
        boolean handled = false;
        if (blockPanelVisible) {
            handled = true;
            runAfterLayout(blockUserPanel, this::hideBlockPanelAnimatedNow);
            blockPanelVisible = false;
        }
        if (deletePanelVisible) {
            handled = true;
            runAfterLayout(deleteCommentPanel, this::hideDeletePanelAnimated);
            deletePanelVisible = false;
        }
        return handled;
    }

    private void hideBlockPanelAnimatedNow() {
        hidePanel(blockUserPanel);
    }

    private void hideDeletePanelAnimated() {
        hidePanel(deleteCommentPanel);
    }

    private void showBlockPanelAnimated() {
        showPanel(blockUserPanel);
    }

    private void hideBlockPanel() {
        hidePanel(blockUserPanel);
    }

    private void showDeletePanelAnimated() {
        showPanel(deleteCommentPanel);
    }

    /**
     * showPanel and hidePanel slide by the panel's height, which is 0 before the first layout. In
     * that case the action is deferred to the next pre-draw, and returning false cancels that
     * frame so the panel is not drawn at its unslid position. A null view does nothing.
     */
    private void runAfterLayout(final View view, final Runnable action) {
        if (view == null) return;

        if (view.getHeight() > 0) {
            action.run();
        } else {
            view.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    action.run();
                    return false;
                }
            });
        }
    }

    /**
     * On recorded streams a tap goes straight to the author's profile. On live streams the action
     * sheet opens, except for the current user's own comments, where nothing happens. The author
     * id is the group id when present, then the user id, and otherwise "".
     */
    private void showCommentActions(TextMessage message) {
        DebugLog.debugFormat("%s", isLiveStream);
        if (!isLiveStream) {
            onViewProfile(message);
            return;
        }

        String author = message.group != null ? message.group.groupId :
                        (message.user != null ? message.user.userId : "");
        boolean canView = (dataSource == null || !TextUtils.equals(dataSource.getCurrentUserId(), author));
        if (canView) {
            if (blockUserPanel == null) {
                blockUserPanel = new CommentActionSheet(getContext(), this);
                // ViewCompat.setElevation takes pixels, so this is 8 px, which raises the sheet
                // above the comment list.
                ViewCompat.setElevation(blockUserPanel, 8);
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                lp.gravity = Gravity.BOTTOM;
                addView(blockUserPanel, lp);
            }
            // Moderation actions require the owner flag or the BLOCK_USERS permission. Block and
            // delete are offered for comments that are not flagged, and unblock for flagged ones.
            boolean showBlock =  !message.flagged && (isOwner || canBlockUsers());
            boolean showUnblock =  message.flagged && (isOwner || canBlockUsers());
            boolean canDelete = !message.flagged && (isOwner || canBlockUsers());
            // Group comments never get block or unblock, but can still be deleted.
            if (message.group != null) {
                showBlock = false;
                showUnblock = false;
            }

            // Reply is offered only while the field exists and is enabled by write access.
            blockUserPanel.setActionsVisible(commentEdit != null && commentEdit.isEnabled(), showBlock, showUnblock, canDelete);
            runAfterLayout(blockUserPanel, this::showBlockPanelAnimated);
            blockPanelVisible = true;
            blockUserPanel.setComment(message);
        }
    }

    @Override
    public void onCommentClick(Message2 message) {
        // Only messages of type "TEXT" are cast to TextMessage; all other clicks are ignored.
        if ("TEXT".equals(message.type)) {
            showCommentActions((TextMessage) message);
        }
    }

    @Override
    public void onOwnerClick(Message2 message) {
        if ("TEXT".equals(message.type)) {
            onViewProfile((TextMessage) message);
        }
    }

    @Override
    public boolean onSubscribeClick(InviteItem item) {
        // The invite row is passed to the adapter's removeAfter before subscribing. The method
        // returns false when no callback is set.
        commentsAdapter.removeAfter(item, 0);
        return commentInput != null && commentInput.subscribe();
    }

    private boolean canBlockUsers() {
        return hasBlockPermission();
    }

    private void hidePanel(View panel) {
        // Slides the panel down by its own height, off the bottom edge, and fades the shadow,
        // which is set to GONE once the fade ends.
        panel.animate().translationY(panel.getHeight()).start();
        shadowView.animate().alpha(0f).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                shadowView.setVisibility(GONE);
            }
        }).start();
    }

    private void showPanel(View panel) {
        panel.setTranslationY(panel.getHeight());
        panel.animate().translationY(0f).start();
        shadowView.setVisibility(VISIBLE);
        // The view's animator keeps the last listener set on it. Without clearing it, the hide
        // listener would set the shadow to GONE when this show fade ends.
        shadowView.animate().alpha(1f).setListener(null).start();
    }

    @Override
    public void onViewProfile(TextMessage comment) {
        DebugLog.debugFormat("%s", comment);
        final UserInfo user = comment.user;
        final GroupInfo group = comment.group;

        if (user != null && user.userId.equals(AccountUtils.getUserId(getContext()))) {
            return;
        }

        ru.ok.streamer.stats.ClickStats.logClick(ru.ok.streamer.stats.OneLog.LogCategory.COLLECTOR, ru.ok.streamer.stats.ClickStats.ClickParam.open_user_profile_small, ru.ok.video.source.VideoSource.comments);

        if (group != null) {
            openGroupProfile(comment, group);
        } else {
            openUserProfile(comment, user);
        }
        hideBlockPanels();
    }

    private void openUserProfile(final TextMessage comment, final UserInfo user) {
        // The view's context must be an AppCompatActivity for these casts to succeed; both dialogs
        // are shown under the tag "profile".
        final Activity context = (Activity) getContext();
        if (context != null) {
            final androidx.fragment.app.FragmentManager fm = ((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager();
            if (user == null) {
                UserProfileFragment.newInstance().show(fm, "profile");
            } else {
                final UserProfileFragment fragment = UserProfileFragment.newInstanceFrom(user);
                fragment.setProfile(comment);
                fragment.show(fm, "profile");
            }
        }
    }

    private void openGroupProfile(TextMessage comment, GroupInfo group) {
        final Activity context = (Activity) getContext();
        if (context != null) {
            final androidx.fragment.app.FragmentManager fm = ((androidx.appcompat.app.AppCompatActivity)context).getSupportFragmentManager();
            final GroupProfileFragment fragment = GroupProfileFragment.newInstance(group.groupId, group.groupName, false);
            fragment.setProfile(comment);
            fragment.show(fm, "profile");
        }
    }

    /**
     * Requires dataSource. The dialog receives both the loaded viewer list and the server's viewer
     * count, which can differ, and it does not open while the list is null or empty.
     */
    public void showViewers() {
        final Activity context = (Activity) getContext();
        if (context != null) {
            final ArrayList<UserInfo> viewers = dataSource.getUsers();
            final int viewersCount = dataSource.getViewersCount();
            if (viewers != null && viewers.size() > 0) {
                final androidx.fragment.app.FragmentManager fm = ((androidx.appcompat.app.AppCompatActivity) context).getSupportFragmentManager();
                final QuickUsersDialogFragment dialogFragment = QuickUsersDialogFragment.newInstance(viewers, viewersCount, isLiveStream);
                dialogFragment.show(fm, "users");
            }
        }
    }

    /*
    Actions listener
    */

    @Override
    public void onReply(TextMessage comment) {
        DebugLog.debug("");
        hideBlockPanels();
        // The name is the user's first name, else the group name, else "". A four-letter name
        // gives a six-character prefix with the cursor at 6.
        final String name = comment.user != null ? comment.user.firstName : (comment.group != null ? comment.group.groupName : "");
        final String reply = name + ", ";
        commentEdit.getText().insert(0, reply);
        // The length filter can shorten the insert, so reply.length() may exceed the text length.
        // The exception is swallowed and the cursor stays where it was.
        try {
            commentEdit.setSelection(reply.length());
        } catch (IndexOutOfBoundsException e) {
            //ignore
        }
        commentEdit.requestFocus();
        UiUtils.showKeyboard(commentEdit);
    }

    @Override
    public void onDelete(final TextMessage message) {
        DebugLog.debug("onDeleteClicked");
        hideBlockPanels();
        // The sheet closes first, and the delete request runs on NetworkExecutor instead of the UI
        // thread. Nothing here removes the row; onMessageDeleted does that.
        NetworkExecutor.execute(() -> deleteMessage(message));
        ru.ok.streamer.stats.ClickStats.logClick(ru.ok.streamer.stats.OneLog.LogCategory.COLLECTOR, ru.ok.streamer.stats.ClickStats.ClickParam.delete_comment, ru.ok.video.source.VideoSource.comments);
    }

    private void deleteMessage(TextMessage message) {
        dataSource.deleteMessage(message);
    }

    /**
     * With "chat.delete.messages" on (the default), the action sheet is swapped for the delete/ban
     * confirmation. blockPanelVisible is cleared by hand so a later hideBlockPanels closes only
     * the delete panel. With it off, the user is blocked at once, comments kept, and the comment is
     * flagged before the server answers.
     */
    @Override
    public void onBlock(TextMessage message) {
        if (PMS.getInstance(getContext()).getBooleanValue("chat.delete.messages", true)) {
            if (blockPanelVisible) {
                runAfterLayout(blockUserPanel, this::hideBlockPanel);
                blockPanelVisible = false;
            }
            showDeleteCommentPanel(message);
        } else {
            blockMessageUser(message, false);
            message.flagged = true;
            hideBlockPanels();
        }
        ru.ok.streamer.stats.ClickStats.logClick(ru.ok.streamer.stats.OneLog.LogCategory.COLLECTOR, ru.ok.streamer.stats.ClickStats.ClickParam.block_user, ru.ok.video.source.VideoSource.comments);
    }

    @Override
    public void onUnblock(TextMessage message) {
        // Clears the flag before the server answers. unblockUser reports the result only through a
        // toast and does not restore the flag on failure.
        unblockUser(message.user);
        message.flagged = false;
        ru.ok.streamer.stats.ClickStats.logClick(ru.ok.streamer.stats.OneLog.LogCategory.COLLECTOR, ru.ok.streamer.stats.ClickStats.ClickParam.unblock_user, ru.ok.video.source.VideoSource.comments);
        hideBlockPanels();
    }

    public void unblockUser(final UserInfo user) {
        // getHandler() is null while the view is detached, and a ResultReceiver with a null
        // handler delivers on the calling thread. A result code of 1 counts as success; any other
        // code shows the failure toast.
        dataSource.unblockUser(user, getViewersBlock(), new ResultReceiver(getHandler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (resultCode == 1) {
                    dataSource.setUserBlocked(user, false);
                    if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.un_block_user_success, Toast.LENGTH_SHORT).show();
                    }
                } else if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.un_block_user_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private boolean hasBlockPermission() {
        if (loginInfo == null) return false;
        return loginInfo.permissions.contains(Permission.BLOCK_USERS);
    }

    /**
     * Returns false for the streamer role in all cases. With moderation enabled, it also returns
     * false when the user holds block permission and chose to block as a moderator; all other
     * combinations return true. The value is passed through as the third argument of the data
     * source's block and unblock calls.
     */
    public static boolean isBlockAllowed(PlayerDataManager dataSource, boolean asModerator, boolean hasBlockPermission) {
        final Role role = dataSource.getRole();
        if (dataSource.isModerationEnabled()) {
            return role != Role.Streamer && (!hasBlockPermission || !asModerator);
        } else {
            return role != Role.Streamer;
        }
    }

    /**
     * The preference defaults to true, and it is also true when there is no context.
     */
    private boolean getViewersBlock() {
        Context context = getContext();
        boolean asModerator =  context != null ?
                androidx.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_block_users_as_moderator), true) :
                true;
        return isBlockAllowed(dataSource, asModerator, hasBlockPermission());
    }

    /**
     * The comment is flagged and the block is recorded in dataSource only when resultCode is 1.
     */
    public void blockUser(final TextMessage message, final UserInfo user, final boolean removeMessages) {
        dataSource.blockUser(user, removeMessages, getViewersBlock(), new ResultReceiver(getHandler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if (resultCode == 1) {
                    message.flagged = true;
                    dataSource.setUserBlocked(user, true);
                    if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.block_user_success, Toast.LENGTH_SHORT).show();
                    }
                } else if (getContext() != null) {
                    Toast.makeText(getContext(), R.string.block_user_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void blockMessageUser(TextMessage message, boolean removeMessages) {
        // Always blocks the comment's user, never a group.
        blockUser(message, message.user, removeMessages);
    }

    /*
    chat data fragment operations
     */

    public void setDataFragment(PlayerDataManager dataSource) {
        // setDonationController also passes the current dataSource to a new controller, so these
        // two calls may come in either order.
        this.dataSource = dataSource;
        if (donationController != null)
            donationController.setDonationSource(dataSource);
    }

    public void resetCommentsState() {
        // Timing events in onMessage are measured in whole seconds from this moment.
        this.chatStartSeconds = (int) (System.currentTimeMillis() / 1000);
    }

    /*
    Blocking panel
     */

    private void showDeleteCommentPanel(TextMessage message) {
        // Created on first use. Confirming blocks the comment's author, with the switch deciding
        // whether their messages are removed, and then closes the sheets.
        if (deleteCommentPanel == null) {
            deleteCommentPanel = new DeleteCommentView(getContext(), new DeleteCommentView.CommentDeleteListener() {
                @Override
                public void onConfirm(TextMessage comment, boolean removeMessages) {
                    blockMessageUser(comment, removeMessages);
                    hideBlockPanels();
                }

                @Override
                public void onCancel(TextMessage comment) {
                    hideBlockPanels();
                }
            });
            ViewCompat.setElevation(deleteCommentPanel, 8);
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM;
            addView(deleteCommentPanel, lp);
        }
        deleteCommentPanel.setComment(message);

        deletePanelVisible = true;
        // The switch is reset every time the panel is shown.
        deleteCommentPanel.resetSwitch();

        runAfterLayout(deleteCommentPanel, this::showDeletePanelAnimated);
    }

    /*
    Message and stuff
     */

    @Override
    public void onMessage(Message2 message) {
        // Active connect notices log the first-viewer delay once, and are dropped while
        // viewersCount exceeds maxOnlineUsers. For example, with a limit of 30 they are dropped at
        // 31 viewers and queued at 30. Inactive connect notices and all other messages are always
        // queued.
        if (message instanceof ConnectMessage) {
            ConnectMessage connectMessage = (ConnectMessage) message;
            if (connectMessage.isActive()) {
                if (chatStartSeconds > 0 && connectMessage.isConnect() && firstViewerPending) {
                    firstViewerPending = false;
                    // The delay is current epoch seconds minus chatStartSeconds, for example 1000
                    // minus 940, logged as "60".
                    int now = (int) (System.currentTimeMillis() / 1000);
                    ru.ok.streamer.stats.OneLog.logEvent(ru.ok.streamer.stats.OneLog.LogCategory.COLLECTOR, "first_time_viewer", "param", String.valueOf(now - chatStartSeconds));
                }
                if (viewersCount > maxOnlineUsers) {
                    return;
                }
            }
        } else if (message instanceof TextMessage) {
            if (chatStartSeconds > 0 && firstChatPending) {
                firstChatPending = false;
                int now = (int) (System.currentTimeMillis() / 1000);
                ru.ok.streamer.stats.OneLog.logEvent(ru.ok.streamer.stats.OneLog.LogCategory.COLLECTOR, "first_time_chat_message", "param", String.valueOf(now - chatStartSeconds));
            }
        }
        commentsAdapter.queueComment(message);
    }

    @Override
    public void onHistory(List<Message2> messages) {
        // Replaces the whole list and jumps to position 0 without animation.
        commentsAdapter.setMessages(messages);
        layoutManager.scrollToPosition(0);
    }

    @Override
    public void onOrientation(OrientationMessage message) {

    }

    public void setLoginInfo(boolean messagesBlocked, LoginMessage message) {
        // Only the LoginMessage is stored; hasBlockPermission reads its permissions.
        loginInfo = message;
    }

    public LoginMessage getLoginInfo() {
        return loginInfo;
    }

    @Override
    public void onNames(NamesMessage message) {

    }

    @Override
    public void onCall(CallMessage call) {

    }

    @Override
    public void onKaraoke(KaraokeMessage karaokeMessage) {

    }

    public void onConnected() {

    }

    public void onPaused() {

    }

    public void onStarted() {

    }

    @Override
    public void onUserHighlight(UserInfo user, boolean isHighlight) {
        if (commentsAdapter != null) {
            // user must not be null; the adapter is given only the user id.
            commentsAdapter.setHighlight(user.userId, isHighlight);
        }
    }

    public void clearComments() {
        if (commentsAdapter != null) {
            // A fresh empty list is passed, so the adapter never shares a list with a caller.
            commentsAdapter.setMessages(new ArrayList<>());
        }
    }

    public void addPromo(Promo promo) {
        if (commentsAdapter != null) {
            commentsAdapter.setPromo(promo);
        }
    }

    public void removeByAuthor(String userId, String groupId) {
        commentsAdapter.removeByAuthor(userId, groupId);
    }

    public void removeByClientId(String clientId) {
        commentsAdapter.removeByClientId(clientId);
    }

    /** A deleted message leaves the list (the camera screen hands its chat's deletions here). */
    @Override
    public void onMessageDeleted(String msgId) {
        removeByClientId(msgId);
    }

    public void resetView() {
        // Switches the panel to its blocked-chat look by hiding the list, the empty view and the
        // field, and by making the viewer counter unclickable. This never reverses on its own.
        UiUtils.hideView(commentsList);
        UiUtils.hideView(emptyView);
        UiUtils.hideView(commentEdit);
        if (viewsCounter != null) {
            viewsCounter.setOnClickListener(null);
            if (chatBlockedView != null) {
                chatBlockedView.setVisibility(VISIBLE);
                if (viewersContainer != null) {
                    // Passing 0 to addRule removes the ABOVE anchor, so the viewers container
                    // drops to the parent's bottom edge with the blocked-chat margin. It must be
                    // laid out in a RelativeLayout.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) viewersContainer.getLayoutParams();
                    lp.addRule(RelativeLayout.ABOVE, 0);
                    lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    lp.setMargins(0, 0, 0, (int) getResources().getDimension(R.dimen.player_chat_blocked_bottom_margin));
                    viewsCounter.setPadding(
                            viewsCounter.getPaddingLeft(),
                            viewsCounter.getPaddingTop(),
                            viewsCounter.getPaddingRight(),
                            0
                    );
                }
            }
        }
    }

    /*
    Chat lifecycle
     */

    public void release() {
        keyboardListener = null;
        stopKeyboardListening();
        if(donationController != null) {
            donationController.release();
            donationController = null;
        }
        commentsAdapter.removeListener(this);
        commentsAdapter.stopUpdates();
        typingHandler.removeCallbacksAndMessages(null);
        if (commentEdit != null) {
            commentEdit.setOnFocusChangeListener(null);
        }

    }

    public void setIsLiveStream(boolean isLiveStream) {
        this.isLiveStream = isLiveStream;
    }

    public void setIsOwner(boolean isOwner) {
        this.isOwner = isOwner;
    }

    /*
    Configuration change
     */

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        final boolean isLandscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;

        updateListLayout(getContext());

        final List<View> views = new ArrayList<>();
        views.add(viewersContainer);
        if (viewsCounter != null) {
            if (compactCounter) {
                final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) viewsCounter.getLayoutParams();
                lp.bottomMargin = dpToPx(68);
                viewsCounter.setVisibility(VISIBLE);
            } else {
                views.add(viewsCounter);
            }
        }
        final ViewGroup.MarginLayoutParams likesLayoutParams = (ViewGroup.MarginLayoutParams) likesView.getLayoutParams();
        if (isLandscape) {
            setViewsVisibility(views, View.GONE);
            likesLayoutParams.topMargin = 0;
        } else {
            setViewsVisibility(views, View.VISIBLE);
            likesLayoutParams.topMargin = dpToPx(64);
        }
        // When the chat is blocked, the like button is pinned to the bottom in landscape. In
        // portrait it sits above the viewers container, which is shown again for that purpose.
        if (chatBlockedView != null && chatBlockedView.getVisibility() == View.VISIBLE && likeButton != null) {
            final RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) likeButton.getLayoutParams();
            if (isLandscape) {
                lp.addRule(RelativeLayout.ABOVE, 0);
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            } else {
                viewersContainer.setVisibility(View.VISIBLE);
                lp.addRule(RelativeLayout.ABOVE, viewersContainer.getId());
                lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            }
            likeButton.requestLayout();
        }

        likesView.requestLayout();
    }

    /**
     * The height is fixed at 170 dp, and the width is the shorter screen side minus 80 dp, or
     * minus 160 dp while calls exist. For example, on a 1080x1920 px screen at 3x density the
     * width is 1080-240=840 px, or 600 px with calls, in either orientation.
     */
    private void updateListLayout(Context context) {
        final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        final Point size = new Point();
        display.getSize(size);
        final int shorter = Math.min(size.x, size.y);
        final int maxListWidth = shorter - dpToPx(hasCalls ? 160 : 80);

        commentsList.getLayoutParams().height = dpToPx(170);
        commentsList.getLayoutParams().width = maxListWidth;
        commentsList.requestLayout();
    }

    private int dpToPx(int dp) {
        return UiUtils.dpToPx(getContext(), dp);
    }

    /**
     * Views missing from the layout are skipped, so the list may hold nulls.
     */
    private void setViewsVisibility(List<View> views, int visibility) {
        for (View view : views) {
            if(view != null) {
                view.setVisibility(visibility);
            }
        }
    }

    private final boolean compactCounter;

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startKeyboardListening();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopKeyboardListening();
        super.onDetachedFromWindow();
    }

    private void onKeyboardVisibility(boolean visible) {
        // The buttons are updated first and the external listener is notified after that.
        setInputButtonsVisible(visible);
        if (keyboardListener != null) keyboardListener.onKeyboardVisibilityChanged(visible);
    }

    private void startKeyboardListening() {
        // A helper is created only for an Activity context and only when none exists, so repeated
        // attaches do not register twice.
        if (keyboardWatcher == null) {
            final Context context = getContext();
            if (context instanceof Activity) {
                keyboardWatcher = new KeyboardVisibilityHelper((Activity) context);
                keyboardWatcher.addListener(this::onKeyboardVisibility);
            }
        }
    }

    private void stopKeyboardListening() {
        if (keyboardWatcher != null) {
            // The helper is set to null so that the next attach builds a fresh one.
            keyboardWatcher.unregisterAll();
            keyboardWatcher = null;
        }
    }

    public void setDonationController(DonationPanel donationController, boolean needReleaseOld) {
        // Passing the same instance again does nothing. The old controller is released only when
        // needReleaseOld is set, and a new one is given the adapter and the current, possibly
        // null, dataSource.
        if (this.donationController != donationController) {
            if (this.donationController != null && needReleaseOld) {
                this.donationController.release();
            }
            this.donationController = donationController;
            if (this.donationController != null) {
                this.donationController.setCommentsSource(commentsAdapter);
                this.donationController.setDonationSource(dataSource);
            }
        }
    }

    public DonationPanel getDonationUiController() {
        return donationController;
    }

    public void setCallsCount(int count) {
        // Any positive count reserves the wider 160 dp margin and resizes the list at once.
        hasCalls = count > 0;
        updateListLayout(getContext());
    }

    private boolean callsEnabled;

    public void setCallsEnabled(boolean enable) {
        // Only a real change re-lays the buttons, and only while the keyboard is hidden.
        if (callsEnabled != enable) {
            callsEnabled = enable;
            if (callButton != null) {
                if(keyboardWatcher != null && !keyboardWatcher.isKeyboardVisible()) {
                    setInputButtonsVisible(false);
                }
            }
        }
    }

    public View getDonationButton() {
        return donationButton;
    }

}
