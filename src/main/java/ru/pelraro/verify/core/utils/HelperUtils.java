package ru.pelraro.verify.core.utils;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Random values for request ids and salts.
 */
public class HelperUtils {

    private final SecureRandom random = new SecureRandom();

    public int nextInt(int bound) {
        return random.nextInt(bound);
    }

    /** A random id of 16 hex digits. */
    public String randomId() {
        return String.format(Locale.US, "%016x", random.nextLong());
    }
}
