/*
 * Shared base for installation checks: it places a file named VERIFY_INSTALLATION in the device
 * data directory and asks a single static IdHelper whether that file has an id.
 */
package ru.pelraro.verify.core.device;

import android.content.Context;

import java.io.File;

import ru.pelraro.verify.core.utils.DeviceUtils;

public abstract class InstallationFiles {

    protected static final String LOG_TAG = "Installation";
    protected static final String INSTALLATION_FILE_NAME = "VERIFY_INSTALLATION";
    protected static final IdHelper idHelper = new IdHelper();

    protected static File getInstallationFile(Context context) {
        return new File(DeviceUtils.getDataDirectory(context), INSTALLATION_FILE_NAME);
    }

    public static boolean hasInstallation(Context context) {
        return idHelper.hasId(getInstallationFile(context));
    }
}
