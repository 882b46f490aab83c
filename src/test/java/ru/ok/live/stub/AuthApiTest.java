package ru.ok.live.stub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import ru.ok.a.n.parser.UserParser;
import ru.ok.a.n.request.CurrentUserRequest;
import ru.ok.api.Session;
import ru.ok.api.registration.request.FinishRegistrationRequest;
import ru.ok.api.registration.request.StartLibverifyRequest;
import ru.ok.api.registration.request.UpdateCredentialsRequest;
import ru.ok.api.registration.request.VerifyPhoneRequest;
import org.json.JSONObject;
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

    @Test
    public void newPhoneRegistersWithTheSmsCodeAndSignsInWithItsNewPassword() throws Exception {
        Session device = anonymous();
        String phone = "79005550101";
        String sessionId = call(device, new VerifyPhoneRequest(phone, "en", false)).getJsonObject().getString("session_id");
        JSONObject registration = call(device, new StartLibverifyRequest(smsCode(phone), sessionId, phone, "en"))
                .getJsonObject().getJSONObject("registration");
        assertFalse(registration.getBoolean("login_taken"));
        String token = registration.getString("token");

        assertTrue(call(device, new UpdateCredentialsRequest(token, "newbie", "newbie-pass5")).getJsonObject().getBoolean("success"));
        UserInfo registered = new SessionParser(call(device, new FinishRegistrationRequest(token, "d2")).getJsonObject()).parse();
        assertEquals(registered.userId, signIn("newbie", "newbie-pass5").userId);
    }
}
