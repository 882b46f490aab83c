/*
 * Reports whether a NOTIFY_INSTALLATION file in the device data directory has an id, using its own
 * static IdHelper; the File is built on first call and reused afterward without locking.
 */
package ru.pelraro.verify.core.device;

import android.content.Context;

import java.io.File;

import ru.pelraro.verify.core.utils.DeviceUtils;

public final class NotifyInstallation {

    private static final IdHelper notifyIdHelper = new IdHelper();
    private static File notifyFile;

    public static boolean hasNotifyInstallation(Context context) {
        return notifyIdHelper.hasId(getNotifyFile(context));
    }

    private static File getNotifyFile(Context context) {
        if (notifyFile == null) {
            notifyFile = new File(DeviceUtils.getDataDirectory(context), "NOTIFY_INSTALLATION");
        }
        return notifyFile;
    }
}
