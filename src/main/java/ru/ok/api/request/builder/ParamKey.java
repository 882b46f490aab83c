/*
 * Names a request parameter: its wire name and whether it may be posted.
 */
package ru.ok.api.request.builder;

public interface ParamKey {
    String getName();

    boolean getCanPost();
}
