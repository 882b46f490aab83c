/*
 * Checks LoginValidator's codes: 0 for valid, 1 for empty, 2 for containing a space, for one
 * credential and for a login and password pair.
 */
package ru.ok.streamer.ui.login;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The rule that enables "next" on the new-login and password screens. */
public class LoginValidatorTest {

    @Test
    public void spaceOutranksEmptyAndValidIsZero() {
        assertEquals(0, LoginValidator.checkCredentials("login", "secret"));
        assertEquals(1, LoginValidator.checkCredentials("login", ""));
        // An empty login with a spaced password gives 2, not 1, so the space check wins.
        assertEquals(2, LoginValidator.checkCredentials("", "a b"));
        assertEquals(1, LoginValidator.checkCredential(""));
        assertEquals(2, LoginValidator.checkCredential("pass word"));
        assertEquals(0, LoginValidator.checkCredential("password"));
    }
}
