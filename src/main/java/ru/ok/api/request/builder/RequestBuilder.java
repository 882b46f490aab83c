/*
 * A parameter sink that requests fill; each put returns the builder so calls can be chained. put
 * hands control to a ParamWriter, which calls back into one of the abstract put methods, so the
 * writer decides what form a value takes.
 */
package ru.ok.api.request.builder;

import ru.ok.api.RequestParam;
import ru.ok.request.BaseRequest;
import ru.ok.api.request.param.ParamWriter;

public abstract class RequestBuilder<T> {

    public abstract RequestBuilder<T> putString(ParamKey param, CharSequence value);

    public abstract RequestBuilder<T> addParam(RequestParam param);

    public abstract RequestBuilder<T> putInt(ParamKey param, int value);

    public abstract RequestBuilder<T> putBoolean(ParamKey param, boolean value);

    public abstract RequestBuilder<T> putLong(ParamKey param, long value);

    public abstract RequestBuilder<T> putDouble(ParamKey param, double value);

    public abstract RequestBuilder<T> putRequest(ParamKey param, BaseRequest request) throws RequestException;

    /**
     * Same as put: the writer chooses how the value is written (a string, or a supplier request).
     */
    public final RequestBuilder<T> putRequest(ParamKey param, ParamWriter writer) throws RequestException {
        return put(param, writer);
    }

    /**
     * The writer, not the builder, chooses between putString and putRequest.
     */
    public final RequestBuilder<T> put(ParamKey param, ParamWriter writer) throws RequestException {
        writer.writeTo(param, this);
        return this;
    }
}
