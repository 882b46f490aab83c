/*
 * Exposes the current PowerState; the graph binds PowerStateProviderImpl to it.
 */
package ru.pelraro.verify.core.di;

import ru.pelraro.verify.core.utils.PowerStateUtils.PowerState;

public interface PowerStateProvider {

    PowerState getState();
}
