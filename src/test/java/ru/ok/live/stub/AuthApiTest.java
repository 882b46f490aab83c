package ru.ok.live.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

import ru.ok.a.n.parser.UserParser;
import ru.ok.a.n.request.CurrentUserRequest;
import ru.ok.api.registration.request.LoginBySocialRequest;
import ru.ok.c.a.a.auth.AnonymLoginRequest;
import ru.ok.c.a.a.auth.TokenLoginRequest;
import ru.ok.c.a.a.session.SessionParser;
import ru.ok.sdk.auth.session.model.UserInfo;

/** Sign-in through the app's auth requests and SessionParser against the API stand-in. */
public class AuthApiTest extends ApiStubTestBase {

    @Test
    public void passwordSignInGivesSessionAndTokenThatSignInAgain() throws Exception {
        UserInfo anna = signIn("anna", "anna-pass1");
        assertEquals("1001", anna.userId);
        assertEquals("1001", new UserParser(call(session(anna), new CurrentUserRequest()).getJsonObject()).parse().uid);

        UserInfo again = new SessionParser(call(appSession(), new TokenLoginRequest(anna.authToken, "test-device")).getJsonObject()).parse();
        assertEquals("1001", again.userId);
        assertNotEquals(anna.sessionKey, again.sessionKey);
    }

    @Test
    public void anonymousSessionThenSocialTokenSignsInTheNamedSeedUser() throws Exception {
        UserInfo anonymous = new SessionParser(call(appSession(), new AnonymLoginRequest("{\"device_id\":\"d1\"}")).getJsonObject()).parse();
        assertFalse(anonymous.sessionKey.isEmpty());
        UserInfo social = new SessionParser(call(session(anonymous), new LoginBySocialRequest("any-facebook-token", "d1")).getJsonObject()).parse();
        assertEquals("1001", social.userId);
    }
}
