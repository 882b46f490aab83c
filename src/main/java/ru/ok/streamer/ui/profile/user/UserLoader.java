/*
 * Loads the signed-in user with CurrentUserRequest, parses the response and stores a parsed user
 * in ResourceCache. Any failure, whether from the request or from parsing, ends in null;
 * loadInBackground runs this on the loader's thread.
 */
package ru.ok.streamer.ui.profile.user;

import android.content.Context;

import org.json.JSONException;

import ok.android.api.loader.BaseLoader;
import ok.android.client.ApiClient;
import ru.ok.json.JsonBody;
import ru.ok.model.User;
import ru.ok.a.n.parser.UserParser;
import ru.ok.a.n.request.CurrentUserRequest;
import ru.ok.json2.DebugLog;
import ru.ok.streamer.utils.ResourceCache;

public class UserLoader extends BaseLoader {
    public UserLoader(Context context) {
        super(context);
    }

    public User loadUser() {
        final CurrentUserRequest request = new CurrentUserRequest();

        try {
            final JsonBody jsonBody = ApiClient.getInstance().executeRequest(request);
            // A parse error is only printed and falls through to the null return; request errors
            // go to the outer catch and are logged.
            try {
                final User parsedUser = UserParser.parseUser(jsonBody.getJsonObject());
                // A null parse result is returned without being cached.
                if (parsedUser != null) {
                    ResourceCache.save(getContext(), parsedUser);
                }
                return parsedUser;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            DebugLog.error(e);
        }
        return null;
    }

    @Override
    public Object loadInBackground() {
        return loadUser();
    }
}
