/*
 * Describes the users.setProfileData call. The constructor normalizes its inputs, and fillParams
 * writes the client identifier, first name, last name and gender.
 */
package ru.ok.a.n.request;

import android.text.TextUtils;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class SetProfileDataRequest extends BaseRequest {

    private String firstName;
    private String lastName;
    private String birthday;
    private String nickname;
    private String gender;

    public SetProfileDataRequest(String firstName, String lastName, String birthday, String nickname, int gender) {
        // An empty or null first name, last name or nickname becomes a single space, while an
        // empty birthday becomes an empty string.
        this.firstName = TextUtils.isEmpty(firstName) ? " " : firstName;
        this.lastName = TextUtils.isEmpty(lastName) ? " " : lastName;
        this.birthday = TextUtils.isEmpty(birthday) ? "" : birthday;
        this.nickname = TextUtils.isEmpty(nickname) ? " " : nickname;
        // The numeric gender is sent as its decimal text; for example, 1 becomes "1".
        this.gender = String.valueOf(gender);
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder
                .putString(ApiParam.CLIENT, "android_8")
                .putString(ApiParam.FIRST_NAME, firstName)
                .putString(ApiParam.LAST_NAME, lastName)
                .putString(ApiParam.GENDER, gender);
    }

    @Override
    public String getMethod() {
        return "users.setProfileData";
    }
}
