/*
 * Serializes one batch entry by letting the request fill a JSON-collecting RequestBuilder, then
 * wrapping the collected objects under the request's method name. Numeric and boolean values are
 * stored as strings in params. A nested request must be a SupplierRequest and is stored by its
 * supplier in supplyParams, which is written only when non-empty. A JSON error while filling
 * params escapes as IllegalArgumentException, since fillParams runs outside the try; one while
 * building the wrapper becomes a RequestException.
 */
package ru.ok.api.request.params.batch;

import org.json.JSONException;
import org.json.JSONObject;

import ru.ok.api.RequestParam;
import ru.ok.api.request.builder.ApiParam;
import ru.ok.api.request.builder.ParamKey;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.request.BaseRequest;
import ru.ok.request.impl.SupplierRequest;

/**
 * Writes one request of a batch as {"method.name":{"params":{...},"supplyParams":{...},"onError":"SKIP"}}.
 * A parameter given as a SupplierRequest goes to supplyParams: the server fills it from the named
 * field of an earlier response of the same batch. onError is written only when includeErrors is set.
 */
public final class BatchSerializer {

    public CharSequence serialize(BaseRequest request, boolean includeErrors) throws RequestException {
        JsonParams builder = new JsonParams();
        request.fillParams(builder);
        try {
            JSONObject body = new JSONObject();
            body.put("params", builder.params);
            // Leaving out an empty supplyParams keeps a plain request as just
            // {"method":{"params":{...}}}.
            if (builder.supplyParams.length() > 0) {
                body.put("supplyParams", builder.supplyParams);
            }
            if (includeErrors) {
                body.put(ApiParam.ON_ERROR.getName(), "SKIP");
            }
            return new JSONObject().put(request.getMethod(), body).toString();
        } catch (JSONException e) {
            throw new RequestException("batch " + request.getMethod(), e);
        }
    }

    private static final class JsonParams extends RequestBuilder<JSONObject> {
        final JSONObject params = new JSONObject();
        final JSONObject supplyParams = new JSONObject();

        /**
         * JSONObject.put with a null value removes the name, so a null string parameter is left
         * out of params rather than written.
         */
        private JsonParams set(JSONObject target, String name, Object value) {
            try {
                target.put(name, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(name, e);
            }
            return this;
        }

        @Override
        public RequestBuilder<JSONObject> putString(ParamKey param, CharSequence value) {
            return set(params, param.getName(), value == null ? null : value.toString());
        }

        @Override
        public RequestBuilder<JSONObject> addParam(RequestParam param) {
            return set(params, param.getName(), param.getValue());
        }

        @Override
        public RequestBuilder<JSONObject> putInt(ParamKey param, int value) {
            // Numbers and booleans go as text: putInt with 20 stores "20", and putBoolean with
            // true stores "true".
            return putString(param, String.valueOf(value));
        }

        @Override
        public RequestBuilder<JSONObject> putBoolean(ParamKey param, boolean value) {
            return putString(param, String.valueOf(value));
        }

        @Override
        public RequestBuilder<JSONObject> putLong(ParamKey param, long value) {
            return putString(param, String.valueOf(value));
        }

        @Override
        public RequestBuilder<JSONObject> putDouble(ParamKey param, double value) {
            return putString(param, String.valueOf(value));
        }

        @Override
        public RequestBuilder<JSONObject> putRequest(ParamKey param, BaseRequest request) throws RequestException {
            // Only a supplier can be expressed inside a batch; any other nested request fails the
            // whole serialization.
            if (!(request instanceof SupplierRequest)) {
                throw new RequestException("only a supplier may stand as a batch param: " + param.getName(), new Exception());
            }
            // The supplier value is stored as is; it names the earlier response field the server
            // fills this parameter from.
            return set(supplyParams, param.getName(), ((SupplierRequest) request).supplier);
        }
    }
}
