/*
 * Describes the group.join API call, sending the target group id together with the maybe flag
 * given to the constructor.
 */
package ru.ok.api.group.request;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public class JoinGroupRequest extends BaseRequest {
    private final String groupId;
    private final boolean groupMaybe;

    public JoinGroupRequest(String groupId, boolean maybe) {
        this.groupId = groupId;
        this.groupMaybe = maybe;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        // Both parameters are always written, so the maybe flag is sent explicitly even when
        // false.
        builder.putString(ApiParam.GROUP_ID, this.groupId);
        builder.putBoolean(ApiParam.GROUP_MAYBE, this.groupMaybe);
    }

    @Override
    public String getMethod() {
        return "group.join";
    }
}
