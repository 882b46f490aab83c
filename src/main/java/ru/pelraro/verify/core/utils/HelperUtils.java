package ru.pelraro.verify.core.utils;

import java.security.SecureRandom;

/**
 * Random values for request ids and salts.
 */
public class HelperUtils {

    private final SecureRandom random = new SecureRandom();

    public int nextInt(int bound) {
        return random.nextInt(bound);
    }
}
