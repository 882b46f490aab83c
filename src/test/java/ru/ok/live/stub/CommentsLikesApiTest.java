package ru.ok.live.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Collections;

import ru.ok.a.like.model.LikeInfo;
import ru.ok.a.like.parse.LikeInfoParser;
import ru.ok.a.like.request.LikeRequest;
import ru.ok.a.like.request.UnlikeRequest;
import ru.ok.a.p.b.videosearch.VideoListParser;
import ru.ok.a.p.video.VideoGetRequest;
import ru.ok.api.Session;
import ru.ok.api.video.model.Video;
import ru.ok.comments.model.Comment;
import ru.ok.comments.parser.list.CommentListParser;
import ru.ok.request.ParamsRequest;
import ru.ok.request.impl.ApiBatch;
import ru.ok.a.n.parser.UserListParser;
import ru.ok.model.User;
import org.json.JSONObject;
import java.util.List;

/** Comments (the requests CommentsPresenter sends) and likes, read back through the video's summaries. */
public class CommentsLikesApiTest extends ApiStubTestBase {

    private static Video video(Session s, String vid) throws Exception {
        return new VideoListParser(call(s, new VideoGetRequest(Collections.singletonList(vid), VideoGetRequest.VideoField.values())).getJsonObject(),
                null, null).parse().get(0);
    }

    @Test
    public void commentAddsToDiscussionAndItsAuthorMayDeleteIt() throws Exception {
        Session anna = session(signIn("anna", "anna-pass1"));
        int before = video(anna, "4004").discussion.commentsCount;
        Comment sent = CommentListParser.parseComment(call(anna, new ParamsRequest("discussions.addDiscussionComment").addParam("entityId", "4004")
                .addParam("entityType", "MOVIE").addParam("fields", "comment.*").addParam("comment", "Nice rehearsal"))
                .getJsonObject().getJSONObject("comment"), null);
        assertEquals("Nice rehearsal", sent.text);
        assertEquals("1001", sent.authorId);
        String id = sent.id;
        assertEquals(before + 1, video(anna, "4004").discussion.commentsCount);

        call(anna, new ParamsRequest("discussions.deleteDiscussionComment").addParam("discussionId", "4004")
                .addParam("discussionType", "MOVIE").addParam("comment_id", id));
        assertEquals(before, video(anna, "4004").discussion.commentsCount);
    }

    @Test
    public void likeAndUnlikeChangeTheVideosLikeSummary() throws Exception {
        Session vera = session(signIn("vera", "vera-pass3"));
        LikeInfo before = video(vera, "4002").likeInfo;
        assertFalse(before.self);

        LikeInfo liked = new LikeInfoParser(call(vera, new LikeRequest(before.likeId)).getJsonObject()).parse();
        assertTrue(liked.self);
        assertEquals(before.count + 1, video(vera, "4002").likeInfo.count);

        call(vera, new UnlikeRequest(before.likeId));
        assertFalse(video(vera, "4002").likeInfo.self);
        assertEquals(before.count, video(vera, "4002").likeInfo.count);
    }

    @Test
    public void commentsScreenBatchSuppliesAuthorsAndTellsWhoMayComment() throws Exception {
        JSONObject outsider = commentsBatch(session(signIn("boris", "boris-pass2")), "4003");
        assertEquals("", outsider.getJSONObject("discussions_get_response").getJSONObject("discussion").getJSONObject("attrs").getString("flags"));

        JSONObject member = commentsBatch(session(signIn("vera", "vera-pass3")), "4003");
        assertEquals("c", member.getJSONObject("discussions_get_response").getJSONObject("discussion").getJSONObject("attrs").getString("flags"));
        List<Comment> comments = CommentListParser.parseList(member.getJSONObject("discussions_getComments_response").getJSONArray("comments"));
        List<User> authors = UserListParser.parseUsers(member.getJSONArray("users_getInfo_response"));
        assertEquals(comments.get(0).authorId, authors.get(0).uid);
    }

    /** The batch DiscussionComments.load sends. */
    private static JSONObject commentsBatch(Session s, String vid) throws Exception {
        return call(s, new ApiBatch("comments-repository")
                .add(new ParamsRequest("discussions.getComments").addParam("discussionId", vid).addParam("discussionType", "MOVIE")
                        .addParam("fields", "comment.*").addParam("count", "20"))
                .add(new ParamsRequest("users.getInfo").setSupplier("uids", "discussions.getComments.user_ids").addParam("fields", "user.name"))
                .add(new ParamsRequest("messagesV2.getAttachedResources").setSupplier("attach_ids", "discussions.getComments.attachment_ids")
                        .addParam("fields", "attachment_photo.pic1024max"))
                .add(new ParamsRequest("discussions.get").addParam("discussionId", vid).addParam("discussionType", "MOVIE")
                        .addParam("fields", "discussion.*"))).getJsonObject();
    }
}
