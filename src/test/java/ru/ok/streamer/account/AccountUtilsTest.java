/*
 * Checks AccountUtils' stored session through its public calls alone. A saved UserInfo makes the
 * user logged in and comes back from loadSession with its keys and token. Logout empties the
 * session and runs the logout callbacks. A refresh only replaces a session that is already stored.
 * Both tests start with no stored session and check that first.
 */
package ru.ok.streamer.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import ru.ok.sdk.auth.session.model.UserInfo;

/** The stored session every screen checks: sign-in, session refresh and logout. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountUtilsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedSessionSignsInAndLogoutClearsIt() {
        AtomicInteger callbacks = new AtomicInteger();
        // Registered before any session exists; by the end of the test the callback is expected to
        // have run twice.
        AccountUtils.addLogoutCallback(callbacks::incrementAndGet);
        assertFalse(AccountUtils.isLoggedIn(context));

        AccountUtils.saveSession(context, new UserInfo("1001", "sk", "ssk", "token", "https://api/", null, "h"));
        assertTrue(AccountUtils.isLoggedIn(context));
        assertFalse(AccountUtils.isAnonymous(context));
        UserInfo stored = AccountUtils.loadSession(context);
        assertEquals("1001", stored.userId);
        assertEquals("ssk", stored.secretSessionKey);
        assertEquals("token", AccountUtils.getAuthToken(context));

        AccountUtils.logout(context);
        assertFalse(AccountUtils.isLoggedIn(context));
        // After logout, loadSession still returns an object, only with a null userId, so an empty
        // session shows as a null userId, not as a null result.
        assertNull(AccountUtils.loadSession(context).userId);
        assertEquals(2, callbacks.get());
    }

    @Test
    public void refreshKeepsTheTokenAndNeedsASession() {
        // The refreshed session carries a null token; the test expects the stored token to survive
        // the update.
        UserInfo refreshed = new UserInfo("1001", "sk2", "ssk2", null, "https://api/", null, "h");
        // Without a saved session the update is refused and does not log the user in.
        assertFalse(AccountUtils.updateSessionIfLoggedIn(context, refreshed));
        assertFalse(AccountUtils.isLoggedIn(context));

        AccountUtils.saveSession(context, new UserInfo("1001", "sk", "ssk", "token", "https://api/", null, "h"));
        assertTrue(AccountUtils.updateSessionIfLoggedIn(context, refreshed));
        assertEquals("sk2", AccountUtils.loadSession(context).sessionKey);
        assertEquals("token", AccountUtils.getAuthToken(context));
    }
}
