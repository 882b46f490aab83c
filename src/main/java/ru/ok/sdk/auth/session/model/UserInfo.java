package ru.ok.sdk.auth.session.model;

/**
 * A signed-in session as login returns it (SessionParser) and AccountUtils stores it.
 */
public final class UserInfo {
    public final String userId;
    public final String sessionKey;
    public final String secretSessionKey;
    public final String authToken;
    /** The api server the session is bound to, may be empty. */
    public final String baseApiUrl;
    public final String authSig;
    public final String hash;

    public UserInfo(String userId, String sessionKey, String secretSessionKey, String authToken, String baseApiUrl,
                    String authSig, String hash) {
        this.userId = userId;
        this.sessionKey = sessionKey;
        this.secretSessionKey = secretSessionKey;
        this.authToken = authToken;
        this.baseApiUrl = baseApiUrl;
        this.authSig = authSig;
        this.hash = hash;
    }

    @Override
    public String toString() {
        return "UserInfo{uid=" + userId + '}';
    }
}
