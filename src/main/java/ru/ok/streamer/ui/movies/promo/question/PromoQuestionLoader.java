/*
 * Loads the data that prefills the question form with two sequential API calls: first the current
 * user, then, with that user's uid, the mobile and location fields. loadInBackground combines them
 * into a PromoQuestionData. A missing user or an ApiException gives null, while a failed second
 * parse still yields the user alone.
 */
package ru.ok.streamer.ui.movies.promo.question;

import android.content.Context;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import ok.android.api.loader.CachedLoader;
import ok.android.client.ApiClient;
import ru.ok.net.error.ApiException;
import ru.ok.net.error.HttpException;
import ru.ok.net.error.NetworkException;
import ru.ok.net.error.ErrorResponseException;
import ru.ok.net.error.GenericApiException;
import ru.ok.api.request.builder.RequestException;
import ru.ok.json.JsonBody;
import ru.ok.a.n.parser.UserParser;
import ru.ok.a.n.request.CurrentUserRequest;
import q.a.b.s.request.OdklUserInfoRequest;
import ru.ok.model.Location2;
import ru.ok.model.User;

public class PromoQuestionLoader extends CachedLoader<PromoQuestionData> {

    public PromoQuestionLoader(Context context) {
        super(context);
    }

    private User fetchUserInfo() throws NetworkException, HttpException, ErrorResponseException, GenericApiException, RequestException {
        CurrentUserRequest request = new CurrentUserRequest();
        final JsonBody response =  ApiClient.getInstance().send(request);

        try {
            // A JSONException here is logged and turned into null, which loadInBackground treats
            // as no user.
            return UserParser.parseUser(response.getObject());
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    private Pair<String,Location2> fetchLocation(String userId) throws NetworkException, HttpException, ErrorResponseException, GenericApiException, RequestException {
        OdklUserInfoRequest request = new OdklUserInfoRequest(
                userId,
                OdklUserInfoRequest.OdklUserField.ODKL_MOBILE,
                OdklUserInfoRequest.OdklUserField.LOCATION
        );
        final JsonBody response = ApiClient.getInstance().send(request);

        try {
            // Only the first element of the returned array is read, matching the single uid
            // requested.
            JSONObject data = response.getArray().getJSONObject(0);
            final String mobile = data.optString("mobile");
            final Location2 location = UserParser.parseLocation(data);
            return new Pair<>(mobile, location);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public PromoQuestionData loadInBackground() {
        try {
            final User user = fetchUserInfo();
            if (user != null) {
                // Must follow fetchUserInfo, since the uid comes from the parsed user.
                final Pair<String, Location2> locationPhone = fetchLocation(user.uid);
                if (locationPhone == null) {
                    return new PromoQuestionData(user, null, null);
                }
                return new PromoQuestionData(user, locationPhone.first, locationPhone.second);
            }
        } catch (ApiException e) {
            e.printStackTrace();
        }

        return null;
    }
}
