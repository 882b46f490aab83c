/*
 * Supplies a SimCardData instance to code that needs SIM details.
 */
package ru.pelraro.verify.core.sim;

public interface SimCardDataProvider
{
    SimCardData getSimCardData();
}
