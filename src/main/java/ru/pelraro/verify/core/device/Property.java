/*
 * Names the facts that InstanceProperties.getStringProperty can be asked for, with one constant
 * per fact.
 */
package ru.pelraro.verify.core.device;

/**
 * Device and app facts an instance reports.
 */
public enum Property {
    APPLICATION_ID,
    ADVERTISING_ID,
    DEVICE_ID,
    DEVICE_MODEL,
    DEVICE_MANUFACTURER,
    DEVICE_FINGERPRINT,
    OS_VERSION,
    OS_LIBRARY_VERSION,
    APPLICATION_VERSION,
    CPU_CORES_COUNT,
    MEMORY_MB,
    DISPLAY_HEIGHT,
    DISPLAY_WIDTH,
    DEVICE_TYPE
}
