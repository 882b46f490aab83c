/*
 * Marker interface adding nothing to InstanceProperties; InstanceData implements it.
 */
package ru.pelraro.verify.core.device;

public interface InstanceInfo extends InstanceProperties {
}
