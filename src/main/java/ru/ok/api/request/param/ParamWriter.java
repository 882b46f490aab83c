/*
 * A strategy that writes one value under a key by calling back into a RequestBuilder.
 */
package ru.ok.api.request.param;

import ru.ok.api.request.builder.ParamKey;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;

public abstract class ParamWriter {
    public abstract void writeTo(ParamKey paramName, RequestBuilder<?> builder) throws RequestException;
}
