/*
 * Builds the push.subscribe call that registers a device for push notifications. Besides the
 * device id, version and type, it sends an options list naming all four notification channels, so
 * each subscription asks for every channel.
 */
package ru.ok.push.request;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import ru.ok.notification.NotificationChannel2;
import ru.ok.request.BaseRequest;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public final class PushSubscribeRequest extends BaseRequest {

    private final String deviceId;
    private final String deviceVersion;
    private final String deviceType;

    public PushSubscribeRequest(@NonNull String deviceId, @NonNull String deviceVersion, @NonNull String deviceType) {
        this.deviceId = deviceId;
        this.deviceVersion = deviceVersion;
        this.deviceType = deviceType;
    }

    @NonNull
    @Override
    public String getMethod() {
        return "push.subscribe";
    }

    @Override
    public void fillParams(@NonNull RequestBuilder<?> builder) throws RequestException {
        // Joined with commas in a fixed order, giving "DETAILED,SOUND,VIBRATION,LED". A channel
        // added to the enum is not sent unless it is also listed in this array.
        final String options = TextUtils.join(",",
                new String[]{
                        NotificationChannel2.DETAILED.value,
                        NotificationChannel2.SOUND.value,
                        NotificationChannel2.VIBRATION.value,
                        NotificationChannel2.LED.value
                }
        );
        // putString returns the builder, so the calls chain; all four parameters are sent
        // unconditionally.
        builder
                .putString(ApiParam.DEVICE_ID, deviceId)
                .putString(ApiParam.DEVICE_VERSION, deviceVersion)
                .putString(ApiParam.OPTIONS, options)
                .putString(ApiParam.DEVICE_TYPE, deviceType);
    }
}
