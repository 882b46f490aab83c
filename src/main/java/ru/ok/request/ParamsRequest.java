/*
 * Generic named request built at runtime. Callers chain addParam calls to collect parameters, may
 * switch the HTTP transport, and may attach a supplier that is sent as a nested request under a
 * key they choose. fillParams replays the collected parameters into the builder in insertion
 * order, then adds the supplier if one was set.
 */
package ru.ok.request;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import ru.ok.api.RequestParam;
import ru.ok.request.impl.SupplierRequest;
import ru.ok.api.request.builder.ParamKey;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.api.request.params.transport.ApiTransport;

public class ParamsRequest extends NamedRequest {

    /**
     * Duplicate keys are kept; each entry is passed to the builder in turn.
     */
    private final List<RequestParam> params = new ArrayList<>();
    private SupplierRequest supplier = null;
    private String paramKey = null;

    public ParamsRequest(@NonNull String method) {
        super(method);
    }


    @NonNull
    public ParamsRequest addParam(@NonNull String key, @NonNull String value) {
        // Plain string pair; the third RequestParam argument is always false for this overload.
        params.add(new RequestParam(key, value, false));
        return this;
    }

    @NonNull
    public ParamsRequest addParam(@NonNull RequestParam param) {
        params.add(param);
        return this;
    }

    @NonNull
    public ParamsRequest setHttpMethod(@NonNull ApiTransport httpTransport) {
        this.httpMethod = httpTransport;
        return this;
    }

    public ParamsRequest setSupplier(@NonNull String paramKey, @NonNull String supplier) {
        this.paramKey = paramKey;
        this.supplier = new SupplierRequest(supplier);
        return this;
    }

    @Override
    public void fillParams(@NonNull RequestBuilder<?> builder) throws RequestException {
        for (RequestParam param : params) {
            builder.addParam(param);
        }
        // setSupplier sets the key and the supplier together, so through the shown setters either
        // both are present or neither is.
        String paramKey = this.paramKey;
        if (paramKey != null && supplier != null) {
            builder.putRequest(new NamedParamKey(paramKey), supplier);
        }
    }

    /**
     * Parameter key with a name chosen at runtime; getCanPost always reports false.
     */
    public static class NamedParamKey implements ParamKey {
        private final String name;

        public NamedParamKey(String name) {
            this.name = name;
        }

        @NonNull
        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean getCanPost() {
            return false;
        }
    }
}
