/*
 * Writes a string collection as a single comma-separated parameter.
 */
package ru.ok.api.request.param;

import android.text.TextUtils;

import java.util.Collection;

import ru.ok.api.request.builder.ParamKey;
import ru.ok.api.request.builder.RequestBuilder;

public final class CollectionParamWriter extends ParamWriter {
    private final Collection<String> values;

    public CollectionParamWriter(Collection<String> values) {
        this.values = values;
    }

    @Override
    public void writeTo(ParamKey paramName, RequestBuilder<?> builder) {
        // ["1","2"] becomes "1,2"; an empty collection joins to "", which
        // ApiRequestBuilder.putString rejects.
        builder.putString(paramName, TextUtils.join(",", values));
    }
}
