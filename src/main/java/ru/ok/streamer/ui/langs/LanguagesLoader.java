/*
 * Loads the list of spoken languages in the background. It sends one API request, parses the
 * response only if it has a "languagesSpoken" field, and keeps the parsed items in the loader's
 * inherited data field. A successful call returns a fresh ListResult around that list. Any
 * exception is turned into a ListResult carrying an error type, plus a server error type when one
 * can be taken from the response.
 */
package ru.ok.streamer.ui.langs;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import ok.android.api.loader.BaseLoader;
import ok.android.api.a.movies.ListResult;
import ok.android.client.ApiClient;
import ok.android.utils.error.ErrorType;
import ok.android.utils.error.ErrorUtils;
import ok.android.utils.error.ServerErrorType;
import ru.ok.parcel.StringPairItem;
import ru.ok.video.language.LanguagesParser;
import ru.ok.api.language.GetLanguagesSpokenRequest;
import ru.ok.json2.DebugLog;
import ru.ok.net.error.ErrorResponseException;
import ru.ok.json.JsonBody;

class LanguagesLoader extends BaseLoader<ListResult<StringPairItem>> {

    @Override
    public ListResult<StringPairItem> loadInBackground() {
        return loadLanguages();
    }

    LanguagesLoader(Context context) {
        super(context);
    }

    public ListResult<StringPairItem> loadLanguages() {
        try {
            GetLanguagesSpokenRequest param = new GetLanguagesSpokenRequest();
            final JsonBody result = ApiClient.getInstance().execute(param);

            // Without this field, parsing is skipped and the earlier result, or an empty list, is
            // returned.
            if (result.getJsonObject().has("languagesSpoken")) {
                LanguagesParser parser = new LanguagesParser(result.getJsonObject());
                List<StringPairItem> layout = parser.parse();

                // A reload reuses the list already held in data, replacing its contents in place.
                if (data != null && data.getValue() != null) {
                    data.getValue().clear();
                    data.getValue().addAll(layout);
                } else {
                    data = new ListResult<>(layout);
                }
            }
        } catch (Exception e) {
            DebugLog.error(e);
            final ErrorType errorType = ErrorUtils.getErrorType(e);
            final ServerErrorType serverErrorType;
            // Server error details are read only when the error type says the server returned an
            // error and the exception carries that response.
            if (errorType == ErrorType.SERVER_RETURN_ERROR && e instanceof ErrorResponseException) {
                serverErrorType = ErrorUtils.getServerErrorType((ErrorResponseException) e);
            } else {
                serverErrorType = null;
            }
            return new ListResult<>(errorType, serverErrorType);
        }
        return new ListResult<>(data != null ? data.getValue() : new ArrayList<>());
    }
}
