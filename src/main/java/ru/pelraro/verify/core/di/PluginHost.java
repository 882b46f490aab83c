/*
 * Hosts a plugin list whose entries are Lazy, so a plugin is obtained only when its entry is first
 * read.
 */
package ru.pelraro.verify.core.di;

import java.util.List;

import dagger.Lazy;

public interface PluginHost {

    void initialize();

    List<Lazy<Plugin>> getPlugins();
}
