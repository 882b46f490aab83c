/*
 * Builds the restore.finishRestore call from a token and a device id; it adds no client parameter
 * and sets no auth scope, so the inherited value applies.
 */
package ru.ok.api.registration.request;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;

public class FinishRestoreRequest extends BaseRequest {
    private final String deviceId;
    private final String token;

    public FinishRestoreRequest(String token, String deviceId) {
        this.token = token;
        this.deviceId = deviceId;
    }

    @Override
    public void fillParams(RequestBuilder<?> builder) {
        builder.putString(ApiParam.TOKEN, this.token)
                .putString(ApiParam.DEVICEID, this.deviceId);
    }

    @Override
    public String getMethod() {
        return "restore.finishRestore";
    }
}
