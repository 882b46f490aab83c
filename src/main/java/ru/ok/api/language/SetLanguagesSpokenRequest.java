/*
 * Builds a users.setLanguagesSpoken request that carries the single string given to the
 * constructor, written by fillParams under LANGUAGES_SPOKEN.
 */
package ru.ok.api.language;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class SetLanguagesSpokenRequest extends BaseRequest {
    private final String languagesSpoken;

    public SetLanguagesSpokenRequest(String languagesSpoken) {
        this.languagesSpoken = languagesSpoken;
    }

    @Override
    public void fillParams(RequestBuilder<?> params) throws RequestException {
        // The string goes out exactly as the caller built it, with no empty check, so its format
        // is decided entirely by the caller.
        params.putString(ApiParam.LANGUAGES_SPOKEN, languagesSpoken);
    }

    @Override
    public String getMethod() {
        return "users.setLanguagesSpoken";
    }
}
