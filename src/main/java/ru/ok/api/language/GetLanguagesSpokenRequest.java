/*
 * Builds a parameterless request for the users.getLanguagesSpoken method: fillParams adds nothing
 * to the builder, and getMethod names the call.
 */
package ru.ok.api.language;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class GetLanguagesSpokenRequest extends BaseRequest {
    @Override
    public void fillParams(RequestBuilder<?> params) throws RequestException {
    }

    @Override
    public String getMethod() {
        return "users.getLanguagesSpoken";
    }
}
