/*
 * Builds the "auth.anonymLogin" request under application-scope auth, sending the given session
 * data as its only parameter.
 */
package ru.ok.c.a.a.auth;

import ru.ok.api.AuthScope;
import ru.ok.request.NamedRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;

public class AnonymLoginRequest extends NamedRequest {
    private final String sessionData;

    public AnonymLoginRequest(String sessionData) {
        super("auth.anonymLogin");
        this.sessionData = sessionData;
        authType = AuthScope.APPLICATION;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) {
        builder.putString(ApiParam.SESSION_DATA, sessionData);
    }
}
