/*
 * Serves one discussion's comments page by page. Each load call sends one batched API request for
 * the comments, their authors' profiles, their attached photo resources and the discussion itself,
 * and the request runs on the network executor. CommentsResponseParser then resolves authors
 * against user and group maps, swaps photo attachment stubs for resolved resources, and wraps the
 * comments in binders with highlighting. It also works out the forward and backward anchors for
 * the next pages. The anchor given to the constructor decides whether the first page is loaded
 * around one comment and changes how later anchors are computed.
 */
package ru.ok.streamer.ui.comments.comments;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.json2.DebugLog;
import ru.ok.model.SimpleUser;
import ru.ok.model.User;
import ru.ok.a.n.parser.UserListParser;
import ru.ok.a.n.parser.group.GroupParser;
import ru.ok.comments.model.Attachment;
import ru.ok.comments.model.Comment;
import ru.ok.comments.parser.list.CommentListParser;
import ru.ok.json.JsonBody;
import ru.ok.request.ParamsRequest;
import ru.ok.request.impl.ApiBatch;
import ru.ok.streamer.api.ApiTask;
import ru.ok.streamer.paging.Function;
import ru.ok.streamer.paging.LoadCallback;
import ru.ok.streamer.paging.LoadDirection;
import ru.ok.streamer.paging.PageResult;
import ru.ok.streamer.paging.PageSource;
import ru.ok.streamer.paging.adapter.ExtraKey;
import ru.ok.streamer.executor.NetworkExecutor;

public class DiscussionComments implements PageSource<CommentReplyBinder> {

    /**
     * Extra key on every page result; its value says whether the discussion's flags allow sending
     * comments, read from the discussions.get part of the batch.
     */
    public final static ExtraKey<Boolean> canSendCommentsFlag = new ExtraKey<>("discussion_can_send_comments");

    /**
     * Package-visible identity of the discussion; photoFields also selects the photo fields when
     * attachments are parsed.
     */
    final String discussionId, discussionType, photoFields;
    private final String highlightedCommentId, userFields;
    /**
     * Comment id to open at, or null to start from the default position; when set, the first page
     * is fetched around it and the parser builds next-page anchors differently.
     */
    public final String anchor;

    public DiscussionComments(String discussionId, String discussionType, String photoFields, String highlightedCommentId, int paginationSize, String anchor, String userFieldsEx) {
        this.discussionId = discussionId;
        this.discussionType = discussionType;
        this.photoFields = photoFields;
        this.highlightedCommentId = highlightedCommentId;
        this.anchor = anchor;
        // The extra user fields are appended as given to two field lists: after the group_photo
        // prefix for discussions.get and after the basic user fields for users.getInfo.
        this.userFields = userFieldsEx;
    }


    /**
     * Builds and enqueues the batch and returns at once; the callback gets the parsed page through
     * ApiTask. The anchor parameter is the server anchor from the previous page, while this.anchor
     * is the comment id from the constructor.
     */
    @Override
    public void load(String anchor, LoadDirection direction, LoadCallback<PageResult<CommentReplyBinder>> callback, int pageSize) {

        // Requested on every page, not only the first, because the parser needs its flags for the
        // send-comments extra and its group entities to resolve group authors.
        final ParamsRequest discussions = new ParamsRequest("discussions.get")
                .addParam("discussionId", discussionId)
                .addParam("discussionType", discussionType)
                .addParam("fields", "discussion.*,theme.*,user.*,group.*,group_photo." + userFields);

        final ParamsRequest discussionsGetComments = new ParamsRequest("discussions.getComments")
                .addParam("discussionId", discussionId)
                .addParam("discussionType", discussionType)
                .addParam("fields", "comment.*,comment.attachments").addParam("count", String.valueOf(pageSize));

        // Initial loads ignore the anchor parameter: with a constructor anchor they ask for
        // comments around that comment, otherwise they take the server's default start. Later
        // loads need the anchor from the previous page and fail at once without it.
        if (direction == LoadDirection.INITIAL) {
            if (this.anchor != null) {
                // The comment id is wrapped into anchor form, so comment 42 is sent as id:42.
                discussionsGetComments.addParam("direction", "AROUND").addParam("anchor", toAnchorId(this.anchor));
            }
        } else if (anchor != null) {
            discussionsGetComments.addParam("anchor", anchor);
            if (direction == LoadDirection.BACKWARD) {
                discussionsGetComments.addParam("direction", "FORWARD");
            } else if (direction != LoadDirection.FORWARD) {
                throw new RuntimeException("unknown direction" + direction);
            }
        } else {
            throw new RuntimeException("anchor == null");
        }

        final String usersGetInfoFields = "user.gender,user.name," + userFields;
        // The user ids are not known ahead of time: setSupplier fills uids from the user_ids of
        // the getComments result in the same batch, and getComments is added to the batch first.
        ParamsRequest usersGetInfo = new ParamsRequest("users.getInfo")
                .setSupplier("uids", "discussions.getComments.user_ids")
                .addParam("fields", usersGetInfoFields);

        // Attachment ids come the same way, from the attachment_ids of the getComments result.
        ParamsRequest attachmentsResources = new ParamsRequest("messagesV2.getAttachedResources")
                .setSupplier("attach_ids", "discussions.getComments.attachment_ids")
                .addParam("fields", "attachment_photo." + photoFields);


        ApiBatch batch = new ApiBatch("comments-repository")
                .add(discussionsGetComments)
                .add(usersGetInfo)
                .add(attachmentsResources)
                .add(discussions);
        // A new parser per call keeps the direction this page was requested in, which decides its
        // anchors and order.
        ApiTask<PageResult<CommentReplyBinder>> task = new ApiTask<>(
                batch, callback, new CommentsResponseParser(direction), "comments-repository");

        NetworkExecutor.executor.execute(task);
    }

    /**
     * Anchor form the server accepts for a comment, e.g. 42 becomes id:42; also builds paging
     * anchors from the edge comments of an initial page.
     */
    private String toAnchorId(String commentId) {
        return "id:" + commentId;
    }

    /**
     * Swaps each photo attachment in every comment's list, in place, for the resolved resource
     * with the same id, copying the stub's photoId onto it. Non-photo attachments stay as they
     * are, and with no attachments array nothing changes. The lists are changed with set, so they
     * must be mutable.
     */
    private void attachPhotos(JSONObject response, List<Comment> comments) throws JSONException {
        JSONArray jsonArray = response.optJSONArray("attachments");
        if (jsonArray != null) {
            Map<String, Attachment> attachments = Attachment.parseById(jsonArray, photoFields);
            for (Comment comment : comments) {
                List<Attachment> cas = comment.attachments;
                for (int i = 0; i < cas.size(); i++) {
                    Attachment ca = cas.get(i);
                    if (ca.type == Attachment.AttachmentType.PHOTO) {
                        Attachment a = attachments.get(ca.id);
                        if (a != null && a.url != null) {
                            a.photoId = ca.photoId;
                            cas.set(i, a);
                        } else {
                            // a photo without resolved resources is treated as a hard failure
                            throw null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Picks the author from the group or user map by type into replyAuthor, and the replied-to
     * author into author, the roles the row, the presenter and the screen read. A missing author
     * throws and fails the page. A missing reply author is only logged, and the reply fields are cleared so the comment
     * reads as a plain comment. A null users response means every non-group author throws.
     */
    private void resolveAuthors(JSONArray usersGetInfo, Map<String, SimpleUser> authorGroups, List<Comment> comments) {
        // A null users part becomes an empty map, so user lookups below simply miss.
        Map<String, User> authorUsers = usersGetInfo == null
                ? Collections.<String, User>emptyMap()
                : UserListParser.parseUserMap(usersGetInfo);

        for (Comment c : comments) {
            if (isGroupType(c.authorType)) {
                c.replyAuthor = authorGroups.get(c.authorId);
            } else {
                c.replyAuthor = authorUsers.get(c.authorId);
            }
            if (c.replyAuthor == null) {
                throw new RuntimeException("c.authorGroup == null && c.authorUser == null for "  + c.authorId + " " + c.authorType);
            }

            if (c.replyToId != null) {
                if (isGroupType(c.replyToType)) {
                    c.author = authorGroups.get(c.replyToId);
                } else {
                    c.author = authorUsers.get(c.replyToId);
                }
                if (c.author == null) {
                    DebugLog.error(new RuntimeException("c.reply_group == null && c.reply_user == null for " + c.replyToId + " " + c.replyToType));
                    // All three reply fields are cleared together, so nothing downstream sees a
                    // reply id or reply comment id without a reply author.
                    c.replyToId = null;
                    c.replyToType =null;
                    c.replyToCommentId =null;
                }
            }
        }
    }

    /**
     * Exact, case-sensitive match on GROUP; null, empty or any other type counts as a user.
     */
    private boolean isGroupType(String type) {
        return !TextUtils.isEmpty(type) && type.equals("GROUP");
    }

    /**
     * Turns the raw batch response into one page; call is the untyped Function entry that ApiTask
     * invokes.
     */
    private class CommentsResponseParser implements Function {

        private final LoadDirection direction;

        @Override
        public Object call(Object arg) {
            return parseResponse((JsonBody) arg);
        }

        public CommentsResponseParser(LoadDirection direction) {
            this.direction = direction;
        }

        public PageResult<CommentReplyBinder> parseResponse(JsonBody body) {
            try {
                JSONObject json = body.getJsonObject();
                JSONObject discussionsGetComments = json.getJSONObject("discussions_getComments_response");
                // The users part may come back as JSON null and is then passed on as null. The
                // other three parts are required: a missing one raises JSONException, which is
                // rethrown unchecked below.
                JSONArray usersGetInfo = json.isNull("users_getInfo_response") ? null : json.getJSONArray("users_getInfo_response");
                JSONObject attachmentsResources = json.getJSONObject("messagesV2_getAttachedResources_response");
                JSONObject discussionsGet = json.getJSONObject("discussions_get_response");

                final boolean canSendComments = hasCommentsFlag(discussionsGet);

                final boolean hasMore = discussionsGetComments.getBoolean("has_more");
                // Server anchor for the next page, or null when the response has none.
                final String anchor = discussionsGetComments.optString("anchor", null);

                JSONArray array = discussionsGetComments.optJSONArray("comments");
                final List<CommentReplyBinder> items;
                // With no comments array the page is empty, and author and photo resolution are
                // skipped.
                if (array == null) {
                    items = Collections.emptyList();
                } else {
                    Map<String, SimpleUser> groups = parseGroupEntities(discussionsGet);
                    List<Comment> cs = CommentListParser.parseList(array);
                    resolveAuthors(usersGetInfo, groups, cs);
                    items = new ArrayList<>();
                    for (Comment comment : cs) {
                        CommentReplyBinder binder = new CommentReplyBinder(comment);
                        // Without a highlighted id the binder keeps its default highlighted value.
                        if (highlightedCommentId != null) {
                            binder.highlighted = comment.id.equals(highlightedCommentId);
                        }
                        items.add(binder);
                    }
                    // Runs after the binders are built and changes the comments' attachment lists
                    // in place.
                    attachPhotos(attachmentsResources, cs);
                }

                // Without a constructor anchor, paging only goes forward, using the server anchor
                // while has_more is true. With one, an empty page ends paging in both directions;
                // otherwise the request direction decides.
                String forward = null, backward = null;
                if (DiscussionComments.this.anchor == null) {
                    if (hasMore) {
                        forward = anchor;
                    }
                } else if (!items.isEmpty()) {
                    switch (direction) {
                        case FORWARD:
                            if (hasMore) {
                                forward = anchor;
                            }
                            break;
                        case BACKWARD:
                            // Backward pages are reversed before they are returned, and the server
                            // anchor is kept only while has_more is true.
                            Collections.reverse(items);
                            backward = !hasMore ? null: anchor;
                            break;
                        case INITIAL:
                            // loaded around the anchor: paging continues from both ends of the page
                            Collections.reverse(items);
                            // After the reverse, a page holding comments 10, 11 and 12 in that
                            // order gives forward id:12 and backward id:10, so the next loads
                            // start from those edge comments.
                            forward = toAnchorId(items.get(items.size() - 1).comment.id);
                            backward = toAnchorId(items.get(0).comment.id);
                            break;
                        default:
                            throw new RuntimeException("unknown direction " + direction);
                    }
                }

                PageResult<CommentReplyBinder> result = new PageResult<>(items, forward, backward);
                // Attached to every page, so the send-comments state stays current on each load.
                result.setExtra(canSendCommentsFlag, canSendComments);
                return result;

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Splits the discussion's attrs.flags string on commas and looks for an exact c token:
         * "a,c,d" gives true and "ac" gives false. A missing discussion, attrs or flags raises
         * JSONException.
         */
        private boolean hasCommentsFlag(JSONObject discussionsGet) throws JSONException {
            return Arrays.asList(discussionsGet.getJSONObject("discussion")
                    .getJSONObject("attrs")
                    .getString("flags").split(",")).contains("c");
        }

        /**
         * Builds a uid-to-group map from entities.groups. A missing entities object or groups
         * array gives an empty map, a group the parser cannot read fails the page, and for a
         * duplicate uid the last group wins.
         */
        private Map<String, SimpleUser> parseGroupEntities(JSONObject json) throws JSONException {
            Map<String, SimpleUser> groups;
            JSONObject entities = json.optJSONObject("entities");
            if (entities == null) {
                groups = Collections.emptyMap();
            } else {
                JSONArray jGroups = entities.optJSONArray("groups");
                if (jGroups == null) {
                    groups = Collections.emptyMap();
                } else {
                    groups = new HashMap<>();
                    for (int i = 0; i < jGroups.length(); i++) {
                        SimpleUser sg = GroupParser.parseGroup(jGroups.getJSONObject(i));
                        if (sg == null) {
                            throw new RuntimeException();
                        }
                        groups.put(sg.uid, sg);
                    }
                }
            }
            return groups;
        }
    }
}
