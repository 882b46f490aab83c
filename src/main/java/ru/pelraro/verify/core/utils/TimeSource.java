package ru.pelraro.verify.core.utils;

import ru.pelraro.verify.core.clock.Clock;

/**
 * Clock the verification library reads its timestamps from.
 */
public interface TimeSource extends Clock {
}
