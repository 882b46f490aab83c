/*
 * Requests friends.get with no parameters, so every instance is identical and only the method name
 * and inherited settings shape the call.
 */
package ru.ok.api.social.request;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class FriendsGetRequest extends BaseRequest {
    @Override
    public String getMethod() {
        return "friends.get";
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
    }
}
