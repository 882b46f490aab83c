/*
 * Fetches the current user's profile through the shared ApiClient and parses the response into a
 * User. Any parsed user is saved to UserDataCache before being returned, and every failure yields
 * null.
 */
package ru.ok.streamer.ui.profile.user;

import android.content.Context;

import org.json.JSONException;

import ok.android.api.loader.CachedLoader;
import ok.android.client.ApiClient;
import ru.ok.json.JsonBody;
import ru.ok.a.n.parser.UserParser;
import ru.ok.a.n.request.CurrentUserRequest;
import ru.ok.streamer.usercache.UserDataCache;
import ru.ok.model.User;

public class UserInfoLoader extends CachedLoader<User> {

    public UserInfoLoader(Context context){
        super(context);
    }

    @Override
    public User load() {
        CurrentUserRequest userRequest = new CurrentUserRequest();
        try {
            final ApiClient client = ApiClient.getInstance();
            JsonBody response = client.send(userRequest);
            try {
                // Caching happens only after a successful parse, so a null parse result leaves the
                // cache untouched.
                final User cur = UserParser.parseUser(response.getJsonObject());
                if(cur != null) {
                    UserDataCache.save(getContext(), cur);
                }
                return cur;
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
