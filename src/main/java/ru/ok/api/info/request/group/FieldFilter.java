package ru.ok.api.info.request.group;

import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.api.util.fields.FieldSpec;
import ru.ok.api.util.fields.FieldsBuilder;
import ru.ok.request.BaseRequest;

/**
 * "group.getUserGroupsInfo": the current user's groups with the given fields. Later requests of
 * the same batch read its "group_ids" through a supplier.
 */
public final class FieldFilter extends BaseRequest {
    private final String fields;

    public FieldFilter(FieldSpec... fields) {
        this.fields = new FieldsBuilder().add(fields).build();
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        builder.putString(ApiParam.FIELDS, fields);
    }

    @Override
    public String getMethod() {
        return "group.getUserGroupsInfo";
    }
}
