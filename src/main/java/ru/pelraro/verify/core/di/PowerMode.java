/*
 * Power setting read from AppModule.Settings; DISABLED makes PowerStateProviderImpl pass true to
 * PowerStateUtils.
 */
package ru.pelraro.verify.core.di;

public enum PowerMode {

    DEFAULT, DISABLED;
}
