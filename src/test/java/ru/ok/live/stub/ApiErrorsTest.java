package ru.ok.live.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import ok.android.client.ApiClient;
import ok.android.utils.error.ErrorUtils;
import ok.android.utils.error.ServerErrorType;
import ru.ok.a.n.parser.UserParser;
import ru.ok.a.n.request.CurrentUserRequest;
import ru.ok.c.a.a.auth.LoginRequest;
import ru.ok.net.error.ErrorResponseException;
import ru.ok.request.BaseRequest;
import ru.ok.request.ParamsRequest;
import ru.ok.sdk.auth.session.model.UserInfo;
import ru.ok.streamer.account.AccountUtils;
import ru.ok.video.live.CreateLiveVideoRequest;
import ru.ok.video.sharing.Privacy;

/** The errors the app handles, as the stand-in sends them and the app's API client reads them. */
public class ApiErrorsTest extends ApiStubTestBase {

    /**
     * Returns the ErrorResponseException the call throws; if the call succeeds, fail() throws
     * AssertionError, so the trailing return is never reached.
     */
    private static ErrorResponseException error(BaseRequest request) throws Exception {
        try {
            ApiClient.getInstance().executeRequest(request);
        } catch (ErrorResponseException e) {
            return e;
        }
        fail(request.getMethod() + " succeeded");
        return null;
    }

    private void signInStored(String login, String password) throws Exception {
        // Saves the session where the app's account code keeps it, so later ApiClient requests go
        // out as that user.
        AccountUtils.saveSession(context(), signIn(login, password));
    }

    @Test
    public void blockedUserIsRefusedAndTheSessionEnds() throws Exception {
        ErrorResponseException e = error(new LoginRequest("blocked", "blocked-pass4", null, "d"));
        assertEquals(ServerErrorType.USER_BLOCKED, ErrorUtils.getServerErrorType(e));
        // sessionEnded counts the base class's logout callback; a blocked-user error must end the
        // session exactly once.
        assertEquals(1, sessionEnded);
    }

    @Test
    public void expiredSessionIsRenewedWithTheStoredToken() throws Exception {
        UserInfo anna = signIn("anna", "anna-pass1");
        // Same user, secret and token, but the session key is "expired"; the client is expected to
        // renew it with the stored token and save the new key.
        AccountUtils.saveSession(context(), new UserInfo(anna.userId, "expired", anna.secretSessionKey, anna.authToken, anna.baseApiUrl, null, anna.hash));

        // The request succeeds despite the stale key: the parsed uid is "1001", and the stored key
        // afterwards is no longer "expired".
        assertEquals("1001", new UserParser(ApiClient.getInstance().executeRequest(new CurrentUserRequest()).getJsonObject()).parse().uid);
        assertNotEquals("expired", AccountUtils.loadSession(context()).sessionKey);
    }

    @Test
    public void groupAndPrivacyRestrictionsComeAsTheErrorsTheAppTellsApart() throws Exception {
        signInStored("boris", "boris-pass2");
        ErrorResponseException notMember = error(new ParamsRequest("discussions.addDiscussionComment").addParam("entityId", "4003")
                .addParam("entityType", "MOVIE").addParam("comment", "hi"));
        // The not-member case has no ServerErrorType of its own here; it is told apart only by its
        // reason text.
        assertTrue(ErrorResponseException.hasReason(notMember, "REQUEST : Invalid request : error.groups.common.notmember"));

        ErrorResponseException blocked = error(new ParamsRequest("discussions.addDiscussionComment").addParam("entityId", "4004")
                .addParam("entityType", "MOVIE").addParam("comment", "hi"));
        assertEquals(ServerErrorType.FRIEND_PRIVACY_RESTRICTION, ErrorUtils.getServerErrorType(blocked));

        // Creating a live video for group "2001" while signed in as boris must come back as
        // GROUP_VIDEO_CANNOT_CREATE.
        ErrorResponseException groupVideo = error(new CreateLiveVideoRequest("mine", null, false, false, "2001", Privacy.PUBLIC, null, false, true));
        assertEquals(ServerErrorType.GROUP_VIDEO_CANNOT_CREATE, ErrorUtils.getServerErrorType(groupVideo));
    }
}
