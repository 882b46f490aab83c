/*
 * Runs the comment list of one discussion: it owns the paged store of row binders and sends,
 * deletes, reports and likes comments through ApiTask requests. Changes are applied to the store
 * at once and then confirmed or undone in the request callbacks, which push updated rows back
 * through the store or the view. The view attaches with setController, which also connects the
 * store to the view's data holder. Whether sending is allowed comes from each loaded page and is
 * replayed on onLoad. onUnload detaches the result handler of every request sent so far.
 */
package ru.ok.streamer.ui.comments.comments;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;

import ok.android.utils.CrashlyticsLogSink;
import ru.ok.comments.model.Comment;
import ru.ok.comments.parser.list.CommentListParser;
import ru.ok.json.JsonBody;
import ru.ok.a.like.model.LikeInfo;
import ru.ok.request.ParamsRequest;
import ru.ok.model.User;
import ru.ok.streamer.api.ApiTask;
import ru.ok.streamer.paging.Controller;
import ru.ok.streamer.paging.LoadCallback;
import ru.ok.streamer.paging.PageResult;
import ru.ok.streamer.paging.PagedLoader;
import ru.ok.streamer.paging.PagingListener;
import ru.ok.streamer.stats.OneLog;

public class CommentsPresenter extends Controller<CommentsPresenter.CommentsView> {
    private final String discussionId;
    private final String discussionType;

    private final User currentUser;
    public final PagedLoader<CommentReplyBinder> commentsStore;

    boolean commentsEnabled = false;
    /**
     * Numbers local ids for new comments: "sent_comment: 0", then "sent_comment: 1", and so on.
     */
    int sentCount = 0;
    List<ApiTask> pendingRequests = new ArrayList<>();
    /**
     * Ids of comments with a like or unlike request in flight; a second toggle on the same comment
     * is ignored until the callback removes the id.
     */
    final Set<String> likeInProgress = new HashSet<>();

    public CommentsPresenter(PagedLoader<CommentReplyBinder> store, String discussionId, String discussionType,
        User currentUser) {
        commentsStore = store;
        this.discussionId = Objects.requireNonNull(discussionId, "discussionId == null");
        this.discussionType = Objects.requireNonNull(discussionType, "discussionType == null");
        this.currentUser = currentUser;
        // Each loaded page carries the can-send flag. It is kept in a field so that onLoad can
        // pass it to a view attached later.
        store.listener = new LoadCallback<PageResult<CommentReplyBinder>>() {
            @Override
            public void onSuccess(PageResult<CommentReplyBinder> result) {
                commentsEnabled = result.getExtra(DiscussionComments.canSendCommentsFlag);
                if (controller != null) controller.setCommentsEnabled(commentsEnabled);
            }

            @Override
            public void onError(Exception exc) {
            }
        };
    }

    @Override
    public void setController(CommentsView view) {
        super.setController(view);
        if (view == null) {
            commentsStore.setController(null);
        } else {
            commentsStore.setController(view.getDataHolder());
        }
    }

    public enum CommentError {
        FAILED_TO_DELETE_COMMENT,
        FAILED_TO_REPORT_COMMENT,
        FAILED_TO_LIKE,
        FAILED_TO_UNLIKE,
    }

    /**
     * Shows a local comment with status sending at the top of the list straight away, then sends
     * it; the callback later confirms it or marks it failed. Its like info starts at zero likes,
     * not liked by the current user.
     */
    public void sendComment(String text, CommentReplyBinder replyTo) {
        String id = "sent_comment: " + (sentCount++);
        LikeInfo likeInfo = new LikeInfo(0, "", 0L, false, false);

        String replyToId = null;
        String replyToType = null;
        String replyToCommentId = null;
        if (replyTo != null) {
            // replyToId holds the replied author's id, and the comment id travels separately as
            // replyToCommentId. A non-null replyToId is what makes the row render as a reply.
            replyToId = replyTo.comment.authorId;
            replyToType = replyTo.comment.authorType;
            replyToCommentId = replyTo.comment.id;
        }
        Comment comment = new Comment(id, text, System.currentTimeMillis(), Collections.emptyList(),
            likeInfo, new ArrayList<>(), currentUser.uid, null, replyToType, replyToId, replyToCommentId);
        comment.status = Comment.CommentStatus.sending;
        comment.replyAuthor = currentUser;
        // The replied person becomes author, while replyAuthor is the current user, matching how
        // the row picks name and avatar.
        if (replyTo != null) comment.author = replyTo.comment.replyAuthor;

        CommentReplyBinder replyBinder = new CommentReplyBinder(comment);
        commentsStore.prependItem(replyBinder);
        submitComment(replyBinder);
    }

    /**
     * Shared by the first send and by retries. The reply target is only added when the comment
     * answers another one.
     */
    private void submitComment(CommentReplyBinder replyBinder) {
        ParamsRequest pr = new ParamsRequest("discussions.addDiscussionComment")
            .addParam("entityId", discussionId)
            .addParam("entityType", discussionType)
            .addParam("fields", "comment.*")
            .addParam("comment", replyBinder.comment.text);
        if (replyBinder.comment.replyToCommentId != null) {
            pr.addParam("reply_to_comment_id", replyBinder.comment.replyToCommentId);
        }

        LoadCallback<JsonBody> callback = new LoadCallback<JsonBody>() {
            @Override
            public void onSuccess(JsonBody response) {
                Comment sentComment;
                try {
                    // A response without a parsable "comment" object is turned into an unchecked
                    // exception.
                    sentComment = CommentListParser.parseComment(response.getJsonObject().getJSONObject("comment"), null);
                } catch (JSONException e) {
                    throw new RuntimeException();
                }

                // Only the server id, status and flags are copied in. The binder keeps its item
                // key from the local id, so the same row is updated.
                replyBinder.comment.id = sentComment.id;
                replyBinder.comment.status = Comment.CommentStatus.ok;
                replyBinder.comment.flags.clear();
                replyBinder.comment.flags.addAll(sentComment.flags);
                controller.updateComment(replyBinder);
            }

            @Override
            public void onError(Exception exc) {
                // The exception is kept on the comment, and the error status makes the row
                // tappable for a retry.
                replyBinder.comment.status = Comment.CommentStatus.error;
                replyBinder.comment.error = exc;
                controller.updateComment(replyBinder);
            }
        };

        ApiTask task = ApiTask.create(pr, callback, "comments-send");
        pendingRequests.add(task.execute());
    }

    /**
     * Only comments confirmed by the server (status ok) are deleted on the server; sending or
     * failed ones exist only locally. Either way the row is removed before any response, and a
     * failure only shows an error.
     */
    public void deleteComment(CommentReplyBinder replyBinder) {
        if (replyBinder.comment.status == Comment.CommentStatus.ok) {
            ParamsRequest pr = new ParamsRequest("discussions.deleteDiscussionComment")
                .addParam("discussionId", discussionId)
                .addParam("discussionType", discussionType)
                .addParam("comment_id", replyBinder.comment.id);

            LoadCallback<JsonBody> callback = new LoadCallback<JsonBody>() {
                @Override
                public void onSuccess(JsonBody response) {
                }

                @Override
                public void onError(Exception exc) {
                    controller.showError(CommentError.FAILED_TO_DELETE_COMMENT, exc);
                }
            };

            ApiTask task = ApiTask.create(pr, callback, "comments-delete");
            pendingRequests.add(task.execute());
        }
        commentsStore.removeItem(replyBinder);
    }

    /**
     * Marks the comment as spam and hides it at once. A failed request only shows an error and
     * does not restore the row.
     */
    public void reportComment(CommentReplyBinder replyBinder) {
        ParamsRequest pr = new ParamsRequest("discussions.markCommentAsSpam")
            .addParam("discussionId", discussionId)
            .addParam("discussionType", discussionType)
            .addParam("comment_id", replyBinder.comment.id);

        LoadCallback<JsonBody> callback = new LoadCallback<JsonBody>() {
            @Override
            public void onSuccess(JsonBody response) {
            }

            @Override
            public void onError(Exception exc) {
                controller.showError(CommentError.FAILED_TO_REPORT_COMMENT, exc);
            }
        };

        ApiTask task = ApiTask.create(pr, callback, "comments-report");
        pendingRequests.add(task.execute());
        commentsStore.removeItem(replyBinder);
    }

    /**
     * Sets the status back to sending, resends, and replaces the item with itself so its row is
     * redrawn with the sending icon.
     */
    public void retryComment(CommentReplyBinder replyBinder) {
        replyBinder.comment.status = Comment.CommentStatus.sending;
        submitComment(replyBinder);
        commentsStore.replaceItem(replyBinder, replyBinder);
    }

    @Override
    public void onLoad() {
        controller.setCommentsEnabled(commentsEnabled);
    }

    @Override
    public void onUnload() {
        for (ApiTask task : pendingRequests) {
            task.resultHandler.detach();
        }
    }

    /**
     * Flips the like at once and sends like.like or like.unlike, undoing the change on failure.
     * Example: count 5, not liked, becomes liked with 6; if the request fails it returns to 5, not
     * liked.
     */
    public void toggleLike(final CommentReplyBinder replyBinder) {
        final Comment c = replyBinder.comment;

        if (likeInProgress.contains(c.id)) return;

        // Without a like id there is nothing to send, so the case is logged and the tap is ignored
        // before any state changes.
        if (c.likeInfo.likeId == null || c.likeInfo.likeId.isEmpty()) {
            new CrashlyticsLogSink().logException(new NullPointerException("c.like.likeId = " + c.likeInfo.likeId));
            return;
        }

        OneLog.logUiClick("discussion.like");

        likeInProgress.add(c.id);

        // The direction is captured here so the error callback undoes exactly this change even if
        // the comment's state changes meanwhile.
        final boolean like = !c.likeInfo.self;
        if (like) {
            c.likeInfo.self = true;
            ++c.likeInfo.count;
        } else {
            c.likeInfo.self = false;
            --c.likeInfo.count;
        }

        commentsStore.replaceItem(replyBinder, replyBinder);

        ParamsRequest pr = new ParamsRequest(like ? "like.like" : "like.unlike")
            .addParam("like_id", c.likeInfo.likeId);

        LoadCallback<JsonBody> callback = new LoadCallback<JsonBody>() {
            @Override
            public void onSuccess(JsonBody response) {
                likeInProgress.remove(c.id);
            }

            @Override
            public void onError(Exception exc) {
                likeInProgress.remove(c.id);
                if (like) {
                    c.likeInfo.self = false;
                    --c.likeInfo.count;
                } else {
                    c.likeInfo.self = true;
                    ++c.likeInfo.count;
                }
                // The count is restored even with no view attached, but the row refresh and error
                // message only happen while a view is present.
                if (controller != null) {
                    commentsStore.replaceItem(replyBinder, replyBinder);
                    controller.showError(like ? CommentError.FAILED_TO_LIKE : CommentError.FAILED_TO_UNLIKE, exc);
                }
            }
        };

        ApiTask task = ApiTask.create(pr, callback, "comments-like");
        pendingRequests.add(task.execute());
    }

    /**
     * What the presenter needs from its screen: a target for page data, single-row refreshes,
     * error display and the can-send flag.
     */
    interface CommentsView {
        PagingListener<CommentReplyBinder> getDataHolder();

        void updateComment(CommentReplyBinder replyBinder);

        void showError(CommentsPresenter.CommentError error, Exception exc);

        void setCommentsEnabled(boolean commentsEnabled);
    }
}
