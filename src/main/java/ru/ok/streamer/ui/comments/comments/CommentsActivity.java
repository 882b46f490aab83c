/*
 * Shows a discussion's comments in a paged list, with an input bar for posting new comments and
 * replies. CommentsPresenter owns the PagedLoader and the comment store. This activity acts as its
 * view, and a PagingAdapterBinder (listHelper) connects that store to the RecyclerView adapter.
 * The presenter is retained across configuration changes through
 * onRetainCustomNonConfigurationInstance. Row clicks all arrive in onClick, which reads the
 * CommentReplyBinder from the view's R.id.comment tag and hands the action to the presenter or to
 * profile navigation. Jumping to a reply throws away the presenter, the adapter items and the list
 * helper, then rebuilds them around the target comment.
 */
package ru.ok.streamer.ui.comments.comments;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.Objects;

import ru.ok.comments.model.Comment;
import ru.ok.net.error.ErrorResponseException;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.live.R;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.streamer.app.pms.PMS;
import ru.ok.streamer.paging.PagedLoader;
import ru.ok.streamer.paging.PagingListener;
import ru.ok.streamer.paging.adapter.ErrorItem;
import ru.ok.streamer.paging.adapter.ItemsAdapter;
import ru.ok.streamer.paging.adapter.PagingAdapterBinder;
import ru.ok.streamer.stats.OneLog;
import ru.ok.streamer.ui.UiUtils;
import ru.ok.streamer.ui.main.AppBarActivity;
import ru.ok.streamer.ui.profile.group.GroupProfileActivity;
import ru.ok.streamer.ui.profile.user.UserProfileActivity;
import ru.ok.streamer.ui.widget.EmptyViewPresets;
import ru.ok.streamer.utils.ResourceCache;

public class CommentsActivity extends AppBarActivity implements View.OnClickListener, CommentsPresenter.CommentsView {

    /**
     * Comment that the next sent comment answers; null means a top-level comment. It is cleared
     * after each send and by the reply close button.
     */
    CommentReplyBinder replyTo;

    private String discussionId;
    private String discussionType;
    /**
     * Paging request; jumpToReply replaces it with one aimed at a specific comment.
     */
    private DiscussionComments request;
    /**
     * Page size from PMS, default 25, used both in the request and in the PagedLoader.
     */
    private int chunkSize;

    private RecyclerView list;
    public ItemsAdapter adapter;
    public LinearLayoutManager layoutManager;

    private EditText input;
    private View sendButton;
    private View replyRoot;
    private ImageView replyAvatar;
    private TextView replyName;
    private View jumpBackButton;

    private CommentsPresenter presenter;
    private PagingAdapterBinder<CommentReplyBinder> listHelper;
    private User user;

    public static void start(Context context, String discussionId, String discussionType) {
        start(context, discussionId, discussionType, null);
    }

    /**
     * commentId may be null; when it is non-empty, onCreate jumps straight to that comment on
     * first start.
     */
    public static void start(Context context, String discussionId, String discussionType, String commentId) {
        context.startActivity(new Intent(context, CommentsActivity.class)
                .putExtra("extra_discussion_id", discussionId)
                .putExtra("extra_discussion_type", discussionType)
                .putExtra("extra_comment_id", commentId)
        );
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loaded from ResourceCache for the current account id; requireNonNull below fails before
        // any presenter is built if it is absent.
        user = ResourceCache.load(getApplicationContext(), AccountUtils.getUserId(getApplicationContext()));
        // From intent
        discussionId = getIntent().getStringExtra("extra_discussion_id");
        discussionType = getIntent().getStringExtra("extra_discussion_type");
        chunkSize = PMS.getInt("comments.chunk.size", 25);
        // Passes null for both comment-id arguments that jumpToReply later fills in.
        request = new DiscussionComments(discussionId, discussionType, getBigPicSize(), null, chunkSize, null, getSmallPicSize());

        Objects.requireNonNull(user);
        // Must run after request and chunkSize are set, because a fresh presenter's loader is
        // built from them. The controller is attached only later, once the adapter and listHelper
        // exist.
        initPresenter();
        setContentView(R.layout.activity_comments_comments);
        Toolbar toolbar = findViewById(R.id.toolbar);
        list = findViewById(R.id.list);
        input = findViewById(R.id.input);
        replyRoot = findViewById(R.id.reply_root);
        replyAvatar = findViewById(R.id.reply_avatar);
        replyName = findViewById(R.id.reply_name);
        sendButton = findViewById(R.id.btn_send_comment);
        jumpBackButton = findViewById(R.id.btn_jump_back_to_reply);
        jumpBackButton.setVisibility(View.GONE);
        toolbar.setTitle(R.string.comments);
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        UiUtils.setupRecyclerView(list);

        adapter = new ItemsAdapter();
        adapter.putExtra(CommentReplyBinder.clickerKey, this);
        adapter.registerFactory(CommentReplyBinder.holderFactory);
        // reverseLayout is true, so item 0 sits at the bottom of the screen, matching
        // anchorFromBottom on the list helper.
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, true);
        list.setLayoutManager(layoutManager);
        list.setAdapter(adapter);
        // A zero change duration makes a row rebound after a like or status change update
        // instantly instead of cross-fading.
        list.getItemAnimator().setChangeDuration(0L);
        list.getItemAnimator().setMoveDuration(60L);

        sendButton.setOnClickListener(this);
        findViewById(R.id.reply_close).setOnClickListener(this);
        replyRoot.setVisibility(View.GONE);
        // Needs presenter.commentsStore, so initPresenter must already have run.
        initListHelper();
        listHelper.anchorFromBottom = true;
        // Attached last because the presenter reaches the list through getDataHolder, which
        // returns listHelper.
        presenter.setController(this);

        String activeCommentId = getIntent().getStringExtra("extra_comment_id");
        // saveTarget is false, so no jump-back button appears for a comment opened from the
        // intent. Only on a first start: after a rotation the retained presenter already holds it.
        if (getLastCustomNonConfigurationInstance() == null && !TextUtils.isEmpty(activeCommentId)) {
            jumpToReply(activeCommentId, null, false);
        }
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    /**
     * Only empty text is skipped; whitespace is not trimmed. After handing the text and reply
     * target to the presenter, the reply state is reset and the input is cleared.
     */
    private void sendComment() {
        String text = input.getText().toString();
        if (text.isEmpty())
            return;
        ru.ok.android.onelog.OneLog.log(OneLog.startEvent(OneLog.LogCategory.COLLECTOR, "comment").put("place", "comment").build());
        presenter.sendComment(text, replyTo);
        replyTo = null;
        replyRoot.setVisibility(View.GONE);
        input.getText().clear();
    }

    private void initPresenter() {
        // After a rotation this returns the retained presenter with its loader and store;
        // otherwise it builds a new presenter with autoPrefetch on.
        presenter = (CommentsPresenter) getLastCustomNonConfigurationInstance();
        if (presenter == null) {
            PagedLoader<CommentReplyBinder> loader = new PagedLoader<>(request, chunkSize);
            loader.autoPrefetch = true;
            presenter = new CommentsPresenter(loader, discussionId, discussionType, user);
        }
    }

    /**
     * Below DENSITY_HIGH (240 dpi), e.g. 160 dpi, this gives pic128x128; 240 dpi and above gives
     * pic190x190.
     */
    private String getBigPicSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int dpi = metrics.densityDpi;
        return dpi < DisplayMetrics.DENSITY_HIGH ? "pic128x128" : "pic190x190";
    }

    /**
     * At or below DENSITY_MEDIUM (160 dpi) this gives pic50x50; a 213 dpi screen gets pic128x128.
     */
    private String getSmallPicSize() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int dpi = metrics.densityDpi;
        return dpi <= DisplayMetrics.DENSITY_MEDIUM ? "pic50x50" : "pic128x128";
    }

    @Override
    public PagingListener<CommentReplyBinder> getDataHolder() {
        return listHelper;
    }

    @Override
    public void showError(CommentsPresenter.CommentError error, Exception e) {
        int redId;
        switch (error) {
            case FAILED_TO_DELETE_COMMENT:
                redId = R.string.error_delete_comment;
                break;
            case FAILED_TO_REPORT_COMMENT:
                redId = R.string.error_report_comment;
                break;
            case FAILED_TO_LIKE:
            case FAILED_TO_UNLIKE:
                // A like or unlike that fails because the user is not a group member shows the
                // group restriction message instead of the generic error.
                if (ErrorResponseException.hasReason(e, "REQUEST : Invalid request : error.groups.common.notmember")) {
                    redId = R.string.comment_group_restriction;
                } else if (error == CommentsPresenter.CommentError.FAILED_TO_LIKE) {
                    redId = R.string.error_like;
                } else {
                    redId = R.string.error_unlike;
                }
                break;
            default: {
                // Any other CommentError value throws, so each new constant needs its own case
                // here.
                throw new RuntimeException();
            }
        }
        Toast.makeText(this, redId, Toast.LENGTH_LONG).show();
    }

    @Override
    public void updateComment(CommentReplyBinder comment) {
        // Only child views currently attached to the list are scanned. Rows are matched by
        // identity on the binder in their R.id.comment tag and refreshed in place through
        // bindStatus, not through an adapter notify.
        for (int i = 0;i < list.getChildCount();i++) {
            View v = list.getChildAt(i);
            CommentReplyBinder c = (CommentReplyBinder) v.getTag(R.id.comment);
            if (c == comment) {
                c.bindStatus((CommentReplyBinder.CommentViewHolder) list.getChildViewHolder(v), adapter);
            }
        }
    }

    @Override
    public void setCommentsEnabled(boolean enabled) {
        sendButton.setEnabled(enabled);
        input.setEnabled(enabled);
        if (enabled) {
            input.setHint(R.string.comment_comment_hint);
        } else {
            input.setHint(R.string.comments_not_allowed);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the activity so a retained presenter holds no reference to the destroyed
        // activity.
        presenter.setController(null);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Comes back through getLastCustomNonConfigurationInstance in initPresenter and in the
        // first-start check in onCreate.
        return presenter;
    }

    /**
     * Reloads the list centred on commentId; the whole feature is off when the PMS flag is false.
     * For example, tapping the reply avatar of comment B, which answers A, calls jumpToReply(A, B,
     * true): the list loads around A and the jump-back button is shown, which calls jumpToReply(B,
     * null, false) and hides the button again. With saveTarget true, commentId is also sent as the
     * adjust id.
     */
    private void jumpToReply(String commentId, String originalCommentId, boolean saveTarget) {
        if (!PMS.getBoolean("discussion.comment.jump.to.reply.enabled", true)) {
            return;
        }
        ru.ok.android.onelog.OneLog.log(OneLog.startEvent(OneLog.LogCategory.COLLECTOR, "ui_click").put("param", "comment_reply_jump").build());
        String adjustCommentId;
        if (saveTarget) {
            jumpBackButton.setVisibility(View.VISIBLE);
            jumpBackButton.setOnClickListener(v -> onJumpToOriginClick(originalCommentId, v));
            adjustCommentId = commentId;
        } else {
            jumpBackButton.setVisibility(View.GONE);
            adjustCommentId = null;
        }

        // Detaching the old presenter and clearing the adapter and helper first stops the old
        // loader from feeding the new list.
        presenter.setController(null);
        adapter.clearItems();
        listHelper.detach();

        request = new DiscussionComments(discussionId, discussionType, getBigPicSize(), adjustCommentId, chunkSize, commentId, getSmallPicSize());
        PagedLoader<CommentReplyBinder> loader = new PagedLoader<>(request, chunkSize);
        loader.autoPrefetch = true;
        presenter = new CommentsPresenter(loader, discussionId, discussionType, user);
        initListHelper();
        // The scroll target is given as CommentReplyBinder.hashOf(commentId).
        listHelper.scrollToId = CommentReplyBinder.hashOf(commentId);
        listHelper.anchorFromBottom = true;
        presenter.setController(this);
    }

    private void onJumpToOriginClick(String originalCommentId, View v) {
        OneLog.logUiClick("discussion.jump.to.reply");
        jumpToReply(originalCommentId, null, false);
    }

    private void initListHelper() {
        // The ErrorItem shows the commentsEmpty preset when the store is empty, network errors use
        // the discussionNotFound preset, and showing the empty view focuses the input.
        listHelper = new PagingAdapterBinder<>(this, adapter, list, presenter.commentsStore, layoutManager, new ErrorItem(EmptyViewPresets.commentsEmpty, null, "stub.empty"));
        listHelper.networkErrorType = EmptyViewPresets.discussionNotFound;
        listHelper.emptyShownListener = new PagingAdapterBinder.OnEmptyShownListener() {
            @Override
            public void onEmptyShown() {
                focusInput();
            }
        };
    }

    @Override
    public void onClick(View v) {
        // The tag is read before dispatch, but only the row-level branches use it.
        CommentReplyBinder binder = (CommentReplyBinder) v.getTag(R.id.comment);
        if (v.getId() == R.id.menu) {
            showCommentMenu(v, binder);
        } else if (v.getId() == R.id.item_comment_root) {
            // A tap on a row's root is treated as a retry request; showRetryDialog throws unless
            // the comment's status is error.
            showRetryDialog(binder);
        } else if (v.getId() == R.id.like || v.getId() == R.id.ic_like || v.getId() == R.id.like_text) {
            presenter.toggleLike(binder);
        } else if (v.getId() == R.id.avatar) {
            // A User author opens a user profile, a SimpleUser author opens a group profile, and
            // any other author type throws.
            if (binder.comment.replyAuthor instanceof User) {
                UserProfileActivity.startWithoutSubscribers(this, binder.comment.replyAuthor.getId(), (User) binder.comment.replyAuthor);
            } else if (binder.comment.replyAuthor instanceof SimpleUser) {
                GroupProfileActivity.open(this, binder.comment.replyAuthor.getId());
            } else {
                throw new RuntimeException();
            }
        } else if (v.getId() == R.id.reply) {
            OneLog.logUiClick("discussion.reply");
            startReply(binder);
        } else if (v.getId() == R.id.avatar_reply) {
            // Tapping the reply avatar of a comment that answers nothing does nothing.
            if (binder.comment.replyToCommentId == null)
                return;
            OneLog.logUiClick("discussion.jump.to.orig");
            // saveTarget is true so the jump-back button returns to this comment.
            jumpToReply(binder.comment.replyToCommentId, binder.comment.id, true);
        } else if (v.getId() == R.id.reply_close) {
            replyRoot.setVisibility(View.GONE);
            replyTo = null;
        } else if (R.id.btn_send_comment == v.getId()) {
            sendComment();
        }
    }

    /**
     * Shows the keyboard, stores the reply target and fills the reply preview with the author's
     * circular avatar and name.
     */
    private void startReply(CommentReplyBinder binder) {
        input.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        replyTo = binder;
        replyRoot.setVisibility(View.VISIBLE);
        String avatarRef = replyTo.comment.replyAuthor.getPhotoUrl();
        String name = replyTo.comment.replyAuthor.getName();
        Glide.with(this)
                .load(avatarRef).circleCrop().placeholder(R.drawable.ic_profile_empty).into(replyAvatar);
        replyName.setText(name);
    }

    private void showCommentMenu(View v, CommentReplyBinder binder) {
        PopupMenu popup = new PopupMenu(v.getContext(), v);
        popup.setOnMenuItemClickListener(item -> onMenuItemSelected(binder, item));
        Menu menu = popup.getMenu();
        // Delete appears only when hasDeletedFlag is true and report only when hasSpecialFlag is
        // true; copy is always offered.
        if (binder.comment.hasDeletedFlag()) {
            menu.add(0, R.id.delete, 0, R.string.delete_comment);
        }
        if (binder.comment.hasSpecialFlag()) {
            menu.add(0, R.id.report, 0, R.string.report_comment);
        }
        menu.add(0, R.id.copy, 0, R.string.copy_comment);
        popup.show();
    }

    private boolean onMenuItemSelected(CommentReplyBinder binder, MenuItem item) {
        if (item.getItemId() == R.id.delete) {
            presenter.deleteComment(binder);
        } else if (item.getItemId() == R.id.report) {
            presenter.reportComment(binder);
        } else if (item.getItemId() == R.id.copy) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // Copies the comment text as plain text with an empty label.
            ClipData clip = ClipData.newPlainText("", binder.comment.text);
            clipboard.setPrimaryClip(clip);
        } else {
            throw new IllegalStateException("unknown menu item");
        }
        // Returning true marks the click as handled.
        return true;
    }

    private void showRetryDialog(CommentReplyBinder binder) {
        // Precondition: only failed comments may be retried.
        if (binder.comment.status != Comment.CommentStatus.error)
            throw new IllegalStateException();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Adds the group restriction explanation when the stored send error carries that reason.
        // The positive button resends the comment; the negative button deletes the failed comment.
        if (ErrorResponseException.hasReason(binder.comment.error, "GROUP_RESTRICTION : errors.cannot_comment")) {
            builder.setMessage(R.string.comment_group_restriction);
        }
        builder.setTitle(R.string.retry_send_comment_title)
                .setPositiveButton(R.string.retry_send_comment, (d, w) -> onRetryConfirmed(binder, d, w))
                .setNegativeButton(R.string.retry_send_comment_delete, (d, w) -> onRetryCancelled(binder, d, w)).show();
    }

    private void onRetryConfirmed(CommentReplyBinder binder, DialogInterface dialog, int which) {
        OneLog.logUiClick("discussion.resend.ok");
        presenter.retryComment(binder);
    }

    private void onRetryCancelled(CommentReplyBinder binder, DialogInterface dialog, int which) {
        OneLog.logUiClick("discussion.resend.no");
        presenter.deleteComment(binder);
    }

    /**
     * Also called by the list helper's empty-view listener.
     */
    public void focusInput() {
        input.requestFocus();
    }
}
