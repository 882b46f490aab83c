/*
 * Builds the push.unsubscribe call, identifying the device by id and version only; unlike
 * subscribe, it sends no device type and no channel options.
 */
package ru.ok.push.request;

import androidx.annotation.NonNull;

import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public final class PushUnsubscribeRequest extends BaseRequest {

	private final String deviceId;
	private final String deviceVersion;

	public PushUnsubscribeRequest(@NonNull String deviceId, @NonNull String deviceVersion) {
		this.deviceId = deviceId;
		this.deviceVersion = deviceVersion;
	}

	@NonNull
	@Override
	public String getMethod() {
		return "push.unsubscribe";
	}

	@Override
	public void fillParams(@NonNull RequestBuilder<?> builder) throws RequestException {
		// Both values are sent unconditionally, matching their non-null contract.
		builder
			.putString(ApiParam.DEVICE_ID, deviceId)
			.putString(ApiParam.DEVICE_VERSION, deviceVersion);
	}
}
