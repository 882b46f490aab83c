/*
 * Describes one group.getInfo call: the constructor fixes the group id writer and the fields
 * string, and fillParams puts both into whatever builder it is given.
 */
package ru.ok.api.social.request.group;

import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.api.request.param.ParamWriter;
import ru.ok.api.util.fields.FieldsBuilder;
import ru.ok.request.BaseRequest;

/**
 * Asks "group.getInfo" for the given group ids (a writer, so a batch supplier may fill them).
 */
public final class GroupInfoRequest extends BaseRequest {
    private final ParamWriter groupIds;
    private final String fields;

    public GroupInfoRequest(ParamWriter groupIds, GroupField... fields) {
        this.groupIds = groupIds;
        // Fields are joined once here in the given order, each name only once, so passing NAME
        // twice still sends "name" a single time; passing no fields gives an empty string.
        this.fields = new FieldsBuilder().add(fields).build();
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putRequest(ApiParam.USER_IDS, groupIds)
                .putString(ApiParam.FIELDS, fields);
    }

    @Override
    public String getMethod() {
        return "group.getInfo";
    }

    @Override
    public String toString() {
        return "GroupInfoRequest{gids=" + groupIds + '}';
    }
}
