package ru.pelraro.verify.core.device;

import android.content.Context;

import java.util.Locale;

/**
 * What an installation of the library knows about itself and the device.
 */
public interface InstanceProperties {

    Context getContext();

    /** The installation's own id. */
    String getId();

    Locale getCurrentLocale();

    Boolean isDisabledSimDataSend();

    String getStringProperty(Property property);
}
