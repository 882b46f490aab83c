// Written here in place of a missing part of the phone verification library (ru.pelraro.libverify: not served, and
// only pieces of it are in the tree): its entry point.
package ru.pelraro.libverify.api;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import ru.pelraro.verify.core.device.BasePreferencesEditor;
import ru.pelraro.verify.core.di.AppComponent;
import ru.pelraro.verify.core.di.AppModule;
import ru.pelraro.verify.core.di.DaggerAppComponent;
import ru.pelraro.verify.core.utils.Logger;

/**
 * Entry point of the verification library: builds its object graph once per process, keeps its
 * settings, runs its background work and takes its push messages.
 */
public final class VerificationFactory {

    public static final String SETTINGS_NAME = "libverify_settings";
    /** Push data key that carries a verification code. */
    public static final String PUSH_CODE_KEY = "libverify_sms_code";
    private static final String KEY_DISABLE_SIM_DATA_SEND = "instance_disable_sim_data_send";
    private static final String KEY_PUSH_TOKEN_STALE = "instance_push_token_stale";

    private static volatile AppComponent component;
    private static final Set<VerificationApi.SmsCodeReceiver> activeControllers = new CopyOnWriteArraySet<>();

    private VerificationFactory() {
    }

    public static AppComponent getComponent(Context context) {
        AppComponent local = component;
        if (local == null) {
            synchronized (VerificationFactory.class) {
                local = component;
                if (local == null) {
                    local = DaggerAppComponent.builder().setModule(new AppModule(context)).build();
                    local.getMessageDispatcher().start();
                    component = local;
                }
            }
        }
        return local;
    }

    public static void initialize(Context context) {
        getComponent(context);
        Logger.debug("VerificationFactory", "initialized, sim data send disabled: " + isDisableSimDataSend(context));
    }

    public static void setDisableSimDataSend(Context context, boolean disabled) {
        new BasePreferencesEditor(context, SETTINGS_NAME).putValue(KEY_DISABLE_SIM_DATA_SEND, disabled ? 1 : 0).commitSync();
    }

    public static boolean isDisableSimDataSend(Context context) {
        Integer value = new BasePreferencesEditor(context, SETTINGS_NAME).getIntegerValue(KEY_DISABLE_SIM_DATA_SEND, 0);
        return value != null && value > 0;
    }

    /**
     * The app's push token changed: the library's registration of it is marked stale.
     */
    public static void refreshGcmToken(Context context) {
        new BasePreferencesEditor(context, SETTINGS_NAME).putValue(KEY_PUSH_TOKEN_STALE, 1).commitSync();
    }

    /**
     * Takes the library's own push messages: a code pushed for a running verification goes to the
     * screens waiting for it. Other messages are left to the app.
     */
    public static void deliverGcmMessageIntent(Context context, String from, Map<String, String> data) {
        String code = data == null ? null : data.get(PUSH_CODE_KEY);
        if (code == null) {
            return;
        }
        Logger.debug("VerificationFactory", "code pushed by " + from);
        for (VerificationApi.SmsCodeReceiver controller : activeControllers) {
            controller.onSmsCodeReceived(code);
        }
    }

    public static void deliverGcmMessageIntent(Context context, String from, Bundle data) {
        Map<String, String> map = new HashMap<>();
        if (data != null) {
            for (String key : data.keySet()) {
                Object value = data.get(key);
                if (value != null) {
                    map.put(key, value.toString());
                }
            }
        }
        deliverGcmMessageIntent(context, from, map);
    }

    /** Runs a task on the library's worker pool; a failure goes to the handler. */
    public static void runInBackground(Context context, Runnable task, Thread.UncaughtExceptionHandler handler) {
        getComponent(context).getTaskRunner().run(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                if (handler == null) {
                    throw e;
                }
                handler.uncaughtException(Thread.currentThread(), e);
            }
        });
    }

    public static void addActiveController(VerificationApi.SmsCodeReceiver controller) {
        activeControllers.add(controller);
    }

    public static void removeActiveController(VerificationApi.SmsCodeReceiver controller) {
        activeControllers.remove(controller);
    }
}
