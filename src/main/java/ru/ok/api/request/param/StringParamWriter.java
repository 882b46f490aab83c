/*
 * Writes one string unchanged through putString; with ApiRequestBuilder a null or empty value
 * raises IllegalArgumentException.
 */
package ru.ok.api.request.param;

import ru.ok.api.request.builder.ParamKey;
import ru.ok.api.request.builder.RequestBuilder;

public class StringParamWriter extends ParamWriter {
    private final String value;

    public StringParamWriter(String value) {
        this.value = value;
    }

    @Override
    public void writeTo(ParamKey paramName, RequestBuilder<?> builder) {
        builder.putString(paramName, value);
    }
}
