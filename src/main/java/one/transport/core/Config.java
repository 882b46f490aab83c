/*
 * Holds connection settings as copy-on-write values. Each with method copies every field into a
 * new Config, changes one field and returns the copy, leaving the receiver as it was. The timeout
 * defaults to one hour and verifyKey stays null until withVerifyKey sets it.
 */
package one.transport.core;

import java.util.concurrent.TimeUnit;

import one.transport.keyexchange.EcHelper;

/**
 * A connection initialization and configuration object
 */
public class Config {

    /**
     * Kept in nanoseconds whatever unit withTimeout was given, e.g. 30 seconds becomes
     * 30000000000.
     */
    long timeoutNanos;
    /**
     * Set only through withVerifyKey, from a hex string.
     */
    org.bouncycastle.crypto.params.ECPublicKeyParameters verifyKey;

    public Config() {
        this.timeoutNanos = TimeUnit.HOURS.toNanos(1);
    }

    private Config(Config config) {
        this.timeoutNanos = config.timeoutNanos;
        this.verifyKey = config.verifyKey;
    }

    public Config withVerifyKey(String verifyKeyHex) {
        Config config = new Config(this);
        config.verifyKey = EcHelper.decodePointHex(verifyKeyHex);
        return config;
    }

    public Config withTimeout(long duration, TimeUnit unit) {
        Config config = new Config(this);
        config.timeoutNanos = unit.toNanos(duration);
        return config;
    }

}
