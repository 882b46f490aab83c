/*
 * Loads one user's profile by id, combining the local ResourceCache with a batched server request.
 * By default the cache is tried first, and only a miss goes to the server, whose result is then
 * cached. With preferServer the server is asked first and the cache is the fallback when the fetch
 * yields nothing. loadInBackground just runs loadUser on the loader's background thread.
 */
package ru.ok.streamer.ui.profile.user;

import android.content.Context;
import android.text.TextUtils;

import ok.android.api.loader.BaseLoader;
import ok.android.client.ApiClient;
import ru.ok.net.error.ApiCauseException;
import ru.ok.net.error.ApiException;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.api.request.param.StringParamWriter;
import ru.ok.json.JsonBody;
import ru.ok.model.User;
import ru.ok.a.n.request.UserField;
import ru.ok.a.n.request.UserInfoRequest;
import ru.ok.api.social.request.photo.PhotoType;
import ru.ok.api.social.request.photo.UserPhotosRequest;
import ru.ok.streamer.api.user.GetUserInfoRequest;
import ru.ok.streamer.utils.ResourceCache;

public final class CachedUserLoader extends BaseLoader {
    private final String userId;
    /**
     * When true, fresh server data wins and the cache serves only as a fallback; when false, a
     * cached user is returned without any refresh.
     */
    private final boolean preferServer;

    public CachedUserLoader(Context context, String userId) {
        this(context, userId, false);
    }

    public CachedUserLoader(Context context, String userId, boolean preferServer) {
        super(context);
        this.userId = userId;
        this.preferServer = preferServer;
    }

    public User loadUser() {
        final Context context = getContext();

        // A null or empty id returns null without touching the cache or the network.
        if (TextUtils.isEmpty(userId)) {
            return null;
        }

        final User result;
        if (!preferServer) {
            result = ResourceCache.load(context, userId);
            if (result == null) {
                final User fetched = fetchUserFromServer();
                if (fetched != null) {
                    ResourceCache.save(context, fetched);
                }
                return fetched;
            }
        } else {
            // A null fetch, for example after an ApiException, falls back to the cache, and that
            // may also be null.
            final User fetched = fetchUserFromServer();
            if (fetched != null) {
                ResourceCache.save(context, fetched);
                result = fetched;
            } else {
                result = ResourceCache.load(context, userId);
            }
        }
        return result;
    }

    private User fetchUserFromServer() {
        // Asks for user info and the user's photos of every PhotoType in one batch named "user";
        // GetUserInfoRequest builds the User from the combined response.
        final UserInfoRequest userInfoRequest = new UserInfoRequest(new StringParamWriter(userId), false,
                UserField.NAME,
                UserField.AGE,
                UserField.GENDER,
                UserField.PIC_190x190,
                UserField.LOCATION
        );
        final UserPhotosRequest photosByUserRequest = new UserPhotosRequest(userId, PhotoType.values());
        BatchRequests batchRequests = new BatchRequests();
        batchRequests.add(userInfoRequest);
        batchRequests.add(photosByUserRequest);
        final ApiBatch batch = new ApiBatch(batchRequests, "user");
        final JsonBody response;
        try {
            response = ApiClient.getInstance().executeRequest(batch);
        } catch (ApiException e) {
            return null;
        }
        if (response == null) {
            return null;
        }
        final GetUserInfoRequest getUserInfoRequest = new GetUserInfoRequest(response);
        try {
            return getUserInfoRequest.getUserInfo();
        } catch (ApiCauseException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Object loadInBackground() {
        return loadUser();
    }
}
