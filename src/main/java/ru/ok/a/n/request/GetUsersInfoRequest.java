/*
 * Describes an odkl_user.getInfo call for the given user ids, asking for the fields named by the
 * chosen UserInfoField values. The field names are joined once in the constructor, and fillParams
 * writes them together with the ids.
 */
package ru.ok.a.n.request;

import android.text.TextUtils;

import ru.ok.api.util.fields.FieldSpec;
import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;

public class GetUsersInfoRequest extends BaseRequest {

    /**
     * The ids string is sent exactly as the caller passed it.
     */
    private final String userIds;
    private final String fields;

    public GetUsersInfoRequest(String userIds, UserInfoField... fields) {
        this.userIds = userIds;
        this.fields = joinFields(fields);
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) {
        builder
                .putString(ApiParam.USER_IDS, userIds)
                .putString(ApiParam.FIELDS, fields);
    }

    /**
     * Skips empty names and puts commas only between names. For example, (ODKL_MOBILE, LOCATION)
     * gives "odkl_mobile,location", and no fields gives "".
     */
    private static String joinFields(UserInfoField[] fields) {
        StringBuilder strb = new StringBuilder();
        for (UserInfoField field : fields) {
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
        return "odkl_user.getInfo";
    }

    /**
     * Fields that can be requested from odkl_user.getInfo, all in the "user" namespace.
     */
    public enum UserInfoField implements FieldSpec {
        ODKL_MOBILE("odkl_mobile"),
        LOCATION("location");

        private String name;

        UserInfoField(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getNamespace() {
            return "user";
        }
    }
}
