/*
 * Loads, off the main thread, the data used to prefill the promo form: the current user's profile,
 * then that user's mobile phone and location from a second request.
 */
package ru.ok.streamer.ui.movies.promo.question;

import android.content.Context;
import android.util.Pair;

import org.json.JSONException;
import org.json.JSONObject;

import ok.android.api.loader.BaseLoader;
import ok.android.client.ApiClient;
import ru.ok.net.error.ApiException;
import ru.ok.json.JsonBody;
import ru.ok.model.Location2;
import ru.ok.model.User;
import ru.ok.a.n.parser.UserParser;
import ru.ok.a.n.request.CurrentUserRequest;
import ru.ok.a.n.request.GetUsersInfoRequest;

public class PromoUserLoader extends BaseLoader {

	public PromoUserLoader(Context context) {
		super(context);
	}

	@Override
	public Object loadInBackground() {
		return loadUserInfo();
	}

	/**
	 * Returns null when the profile cannot be parsed or either request throws ApiException; when
	 * only the second reply fails to parse, the profile comes back with null phone and location.
	 */
	public PromoUserInfo loadUserInfo() {
		try {
			User user = fetchProfile();
			if (user != null) {
				Pair<String, Location2> locationAndPhone = fetchLocation(user.uid);
				if (locationAndPhone == null) {
					return new PromoUserInfo(user, null, null);
				}
				return new PromoUserInfo(user, locationAndPhone.first, locationAndPhone.second);
			}
		} catch (ApiException e) {
			e.printStackTrace();
		}

		return null;
	}

	private User fetchProfile() throws ApiException {
		CurrentUserRequest request = new CurrentUserRequest();
		JsonBody jsonBody = ApiClient.getInstance().execute(request);
		try {
			// A parse failure is logged and turned into null, which loadUserInfo treats as no
			// profile.
			return UserParser.parseUser(jsonBody.getJsonObject());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private Pair<String, Location2> fetchLocation(String uid) throws ApiException {
		GetUsersInfoRequest request = new GetUsersInfoRequest(uid, GetUsersInfoRequest.UserInfoField.ODKL_MOBILE, GetUsersInfoRequest.UserInfoField.LOCATION);
		JsonBody jsonBody = ApiClient.getInstance().execute(request);
		try {
			// Reads only the first element of the reply array; optString yields an empty string,
			// not null, when mobile is missing.
			JSONObject json = jsonBody.getJsonArray().getJSONObject(0);
			String phone = json.optString("mobile");
			Location2 location = UserParser.parseLocation(json);
			return new Pair<>(phone, location);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}
}
