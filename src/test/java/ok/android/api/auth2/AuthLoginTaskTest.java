/*
 * Feeds AuthLoginTask a fixed batch JSON body under Robolectric and checks how fetch() splits it
 * into the account's session fields, the user profile and two flags. A second case checks that a
 * login section without session keys makes fetch() throw ApiCauseException.
 */
package ok.android.api.auth2;

import android.app.Application;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import ru.ok.json.JsonBody;
import ru.ok.net.error.ApiCauseException;

/** The session and user family: a login batch answer read into the session and the profile. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AuthLoginTaskTest {

    /**
     * Login section of the batch; its uid, session keys and API server address are expected in the
     * account.
     */
    private static final String SESSION = "\"auth_login_response\":{\"uid\":\"7\",\"session_key\":\"SK\","
            + "\"session_secret_key\":\"SSK\",\"auth_token\":\"T\",\"api_server\":\"https://api2.test/\"}";

    @Test
    public void loginBatchGivesSessionAndProfile() throws Exception {
        String body = "{" + SESSION + ","
                + "\"users_getCurrentUser_response\":{\"uid\":\"7\",\"name\":\"Ann Lee\",\"gender\":\"male\",\"age\":30},"
                + "\"group_getUserGroupsInfo_response\":{\"userGroups\":[{\"groupId\":\"1\"},{\"groupId\":\"2\"}]},"
                + "\"users_getLanguagesSpoken_response\":{\"languagesSpoken\":[{\"code\":\"en\",\"spoken\":true}]}}";
        // JsonBody carries status 200 with the raw text; fetch() returns an AuthResult holding
        // account, profile and flags.
        AuthResult r = new AuthLoginTask(new JsonBody(200, body)).fetch();

        assertEquals("7", r.account.userId);
        assertEquals("SK", r.account.sessionKey);
        assertEquals("SSK", r.account.secretSessionKey);
        assertEquals("https://api2.test/", r.account.baseApiUrl);
        assertEquals("Ann Lee", r.profile.name);
        assertEquals(30, r.profile.age);
        // the number of groups becomes the profile's rating field
        assertEquals(2, r.profile.groupsCount);
        // The languages section lists a spoken language, so languageSpoken is true; no push
        // section is present, so pushSubscribed stays false.
        assertTrue(r.languageSpoken);
        assertFalse(r.pushSubscribed);
    }

    @Test
    public void answerWithoutSessionKeysFails() throws Exception {
        // The login section carries only a uid, with neither session_key nor session_secret_key.
        String body = "{\"auth_login_response\":{\"uid\":\"7\"},"
                + "\"users_getCurrentUser_response\":{\"uid\":\"7\"},\"group_getUserGroupsInfo_response\":{}}";
        try {
            new AuthLoginTask(new JsonBody(200, body)).fetch();
            fail();
        } catch (ApiCauseException expected) {
        }
    }
}
