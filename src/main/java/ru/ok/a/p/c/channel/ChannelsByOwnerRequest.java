/*
 * Builds a video.getChannelsByOwner call that lists the channels of the given users, groups or
 * both, limited to one ChannelType. Three constructors accept the owner ids either as strings or
 * as ParamWriters. String ids are wrapped in a StringParamWriter only when non-empty, so an empty
 * string ends up as a null writer. fillParams always sends the album type and fields, and adds
 * each id parameter only when its writer is non-null.
 */
package ru.ok.a.p.c.channel;

import android.text.TextUtils;

import ru.ok.api.util.fields.FieldsBuilder;
import ru.ok.request.BaseRequest;
import ru.ok.api.request.param.ParamWriter;
import ru.ok.api.request.param.StringParamWriter;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public final class ChannelsByOwnerRequest extends BaseRequest {

    private final ChannelType ownerAlbumType;
    private final String fields;
    private ParamWriter usersIds = null;
    private ParamWriter groupIds = null;

    public enum ChannelType {
        UPLOADED, LIVE
    }

    public ChannelsByOwnerRequest(String usersIds, String groupIds, ChannelType ownerAlbumType, ChannelField... fields) {
        // TextUtils.isEmpty treats both null and "" as empty, so either one leaves usersIds null
        // and USERS_IDS is not sent.
        if (!TextUtils.isEmpty(usersIds))
            this.usersIds = new StringParamWriter(usersIds);
        if (!TextUtils.isEmpty(groupIds))
            this.groupIds = new StringParamWriter(groupIds);
        this.ownerAlbumType = ownerAlbumType;
        this.fields = buildFields(fields);
    }

    public ChannelsByOwnerRequest(String usersIds, ChannelType ownerAlbumType, ChannelField... fields) {
        if (!TextUtils.isEmpty(usersIds))
            this.usersIds = new StringParamWriter(usersIds);
        this.groupIds = null;
        this.ownerAlbumType = ownerAlbumType;
        this.fields = buildFields(fields);
    }

    /**
     * Unlike the string constructors, this one stores the ParamWriter arguments exactly as given,
     * including null.
     */
    public ChannelsByOwnerRequest(ParamWriter usersIds, ParamWriter groupIds, ChannelType ownerAlbumType, ChannelField... fields) {
        this.usersIds = usersIds;
        this.groupIds = groupIds;
        this.ownerAlbumType = ownerAlbumType;
        this.fields = buildFields(fields);
    }

    private String buildFields(ChannelField[] fields) {
        FieldsBuilder fieldsBuilder = new FieldsBuilder();
        fieldsBuilder.addFields(fields);
        return fieldsBuilder.build();
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) throws RequestException {
        // The enum's name(), for example UPLOADED or LIVE, is the value sent as OWNER_ALBUM_TYPE.
        builder.putString(ApiParam.OWNER_ALBUM_TYPE, ownerAlbumType.name()).putString(ApiParam.FIELDS, fields);
        if (usersIds != null) {
            builder.putRequest(ApiParam.USERS_IDS, usersIds);
        }
        if (groupIds != null) {
            builder.putRequest(ApiParam.GROUP_IDS, groupIds);
        }
    }

    @Override
    public String getMethod() {
        return "video.getChannelsByOwner";
    }
}
