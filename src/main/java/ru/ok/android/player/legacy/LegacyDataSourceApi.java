/*
 * Deprecated marker interface with no methods, implemented by LegacyDataSource.
 */
package ru.ok.android.player.legacy;

@Deprecated
public interface LegacyDataSourceApi {
}
