/*
 * Firebase entry point that forwards new tokens and incoming data messages to
 * PushNotificationHelper.
 */
package ru.ok.streamer.app.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import ru.pelraro.libverify.api.VerificationFactory;
import ru.ok.json2.DebugLog;

public final class AppMessagingService extends FirebaseMessagingService {

    PushNotificationHelper notifications = new PushNotificationHelper();

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // Storing the token first also clears the registered flag, so the registration job queued
        // by resetRegistration sends this new token. The verification library is then told to
        // refresh.
        PushNotificationHelper.storePushToken(getApplicationContext(), token);
        PushNotificationHelper.resetRegistration(this);
        VerificationFactory.refreshGcmToken(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        String sender = message.getFrom();
        Map<String, String> data = message.getData();

        DebugLog.debugFormat("%s", data);
        notifications.handleMessage(this, sender, data);
    }
}
