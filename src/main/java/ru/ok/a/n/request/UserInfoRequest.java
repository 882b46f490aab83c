/*
 * Describes a users.getInfo call for user ids supplied by a ParamWriter, asking for the chosen
 * UserField names. The field names are joined once in the constructor. fillParams writes the ids,
 * the fields, the client "android_8" and the empty-pictures flag.
 */
package ru.ok.a.n.request;

import android.text.TextUtils;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.api.request.param.ParamWriter;

public final class UserInfoRequest extends BaseRequest {

    private final ParamWriter uids;
    private final String fields;
    private final boolean emptyPictures;

    public UserInfoRequest(ParamWriter uids, boolean emptyPictures, UserField... fields) {
        this.uids = uids;
        this.fields = joinFields(fields);
        this.emptyPictures = emptyPictures;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder
                .putRequest(ApiParam.USERS_IDS, uids)
                .putString(ApiParam.FIELDS, fields)
                .putString(ApiParam.CLIENT, "android_8")
                .putString(ApiParam.EMPTY_PICTURES, String.valueOf(this.emptyPictures));
    }

    @Override
    public String toString() {
        // Only uids appear in this text; the fields and the flag are left out.
        return "UserInfoRequest{" +
                "uids=" + uids +
                '}';
    }

    /**
     * Skips empty names and puts commas only between names. For example, (UID, NAME) gives
     * "uid,name", and no fields gives "".
     */
    private static String joinFields(UserField[] fields) {
        StringBuilder strb = new StringBuilder();
        for (UserField field : fields) {
            if (!TextUtils.isEmpty(field.getName())) {
                if (strb.length() != 0) {
                    strb.append(",");
                }
                strb.append(field.getName());
            }
        }
        return strb.toString();
    }

    @Override
    public String getMethod() {
        return "users.getInfo";
    }
}
