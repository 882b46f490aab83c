/*
 * Reports power state by delegating to PowerStateUtils with the stored context and a flag derived
 * from the settings.
 */
package ru.pelraro.verify.core.di;

import android.content.Context;

import ru.pelraro.verify.core.utils.PowerStateUtils;
import ru.pelraro.verify.core.utils.PowerStateUtils.PowerState;

class PowerStateProviderImpl implements PowerStateProvider {

    private final Context context;
    private final AppModule.Settings settings;

    PowerStateProviderImpl(Context context, AppModule.Settings settings) {
        this.context = context;
        this.settings = settings;
    }

    @Override
    public PowerState getState() {
        // The mode is read on every call, so a changed setting affects the next result; any mode
        // other than DISABLED, DEFAULT included, passes false.
        return PowerStateUtils.getPowerState(context, settings.getPowerMode() == PowerMode.DISABLED);
    }

}
