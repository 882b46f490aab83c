/*
 * Holds an application key and server fixed at construction, plus six session values set together
 * after login. getApiEndpoint prefers the login api url when it is non-empty. As a Parcelable it
 * writes all eight strings in a fixed order, and the creator reads them back in that order, first
 * into the constructor and then into setSessionData.
 */
package ru.ok.api;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * Credentials a request is sent with: the application key and server, and after login the
 * session data (AccountUtils.createSessionApi fills it from the stored UserInfo).
 */
public class Session implements Parcelable {

    private final String appKey;
    private final String serverUrl;

    private String sessionKey;
    private String secretSessionKey;
    private String authToken;
    private String hash;
    private String userId;
    private String baseApiUrl;

    public Session(String appKey, String serverUrl) {
        this.appKey = appKey;
        this.serverUrl = serverUrl;
    }

    /**
     * Replaces all six values at once; nulls clear them, so callers must pass every value they
     * want to keep.
     */
    public void setSessionData(String sessionKey, String secretSessionKey, String authToken, String hash,
                               String userId, String baseApiUrl) {
        this.sessionKey = sessionKey;
        this.secretSessionKey = secretSessionKey;
        this.authToken = authToken;
        this.hash = hash;
        this.userId = userId;
        this.baseApiUrl = baseApiUrl;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getApplicationKey() {
        return appKey;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getSecretKey() {
        return secretSessionKey;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The api server given at login when there is one, else the configured server.
     */
    public String getApiEndpoint() {
        // TextUtils.isEmpty treats null and an empty string alike, so either falls back to
        // serverUrl.
        return TextUtils.isEmpty(baseApiUrl) ? serverUrl : baseApiUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order must match createFromParcel exactly; a new field goes in at the same position
        // on both sides.
        dest.writeString(appKey);
        dest.writeString(serverUrl);
        dest.writeString(sessionKey);
        dest.writeString(secretSessionKey);
        dest.writeString(authToken);
        dest.writeString(hash);
        dest.writeString(userId);
        dest.writeString(baseApiUrl);
    }

    public static final Creator<Session> CREATOR = new Creator<Session>() {
        @Override
        public Session createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads yield appKey then serverUrl,
            // and the next six follow setSessionData's parameter order.
            Session session = new Session(in.readString(), in.readString());
            session.setSessionData(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString());
            return session;
        }

        @Override
        public Session[] newArray(int size) {
            return new Session[size];
        }
    };
}
