/*
 * Collects an API method's parameters and prepares them for sending. Callers add params one by one
 * and then call setScope. setScope appends the application key, overwrites the values of params
 * named client, session_key or application_key from the session, drops params that have neither a
 * value nor a writer, and appends the session key for session scope. The secret key and endpoint
 * are copied from the session at construction. Params added after setScope are neither filled nor
 * filtered.
 */
package ru.ok.api;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ru.ok.api.request.builder.RequestException;
import ru.ok.api.request.params.transport.ApiTransport;

public abstract class BaseApiRequest<T> implements ApiRequest<T> {

    private final Session credentials;
    protected final List<RequestParam> params = new ArrayList<RequestParam>();
    protected final String methodName;
    protected String secretKey;
    protected final String baseUrl;
    protected final ApiTransport transport;

    public BaseApiRequest(Session credentails, String methodName, ApiTransport transport) {
        this.credentials = credentails;
        this.methodName = methodName;
        this.transport = transport;

        secretKey = credentails.getSecretKey();
        baseUrl = credentails.getApiEndpoint();
    }

    @Override
    public ApiRequest addParam(RequestParam param) {
        // Each param needs a writer or a non-empty value; a null param fails here with
        // NullPointerException.
        if (param.valueWriter == null && (param.value == null || param.value.isEmpty())) {
            throw new IllegalArgumentException("param = " + param);
        }
        params.add(param);
        return this;
    }

    @Override
    public ApiRequest setScope(AuthScope scope) throws RequestException {
        // Only a null scope reaches the else branch, since the enum has just these two constants.
        if (scope == AuthScope.APPLICATION || scope == AuthScope.SESSION) {
            prepareParams(scope);
        } else {
            throw new IllegalArgumentException("scope == " + scope);
        }
        return this;
    }

    private void addApplicationKey() {
        // The param is created with its value already set, and fillParams then sets the same key
        // on it again.
        params.add(new RequestParam("application_key", credentials.getApplicationKey(), false));
    }

    private void fillParams() {
        for (RequestParam param : params) {
            // Values are matched by name and overwritten, so any caller-supplied value for these
            // three names is replaced.
            if ("client".equals(param.getName())) {
                param.setValue("android_8");
            } else if ("session_key".equals(param.getName())) {
                param.setValue(credentials.getSessionKey());
            } else if ("application_key".equals(param.getName())) {
                param.setValue(credentials.getApplicationKey());
            }
        }
    }

    private void removeEmptyParams() {
        for (Iterator<RequestParam> iterator = params.iterator(); iterator.hasNext(); ) {
            RequestParam param = iterator.next();
            // This runs after fillParams, so a session_key param whose session key came back null
            // or empty is dropped here.
            if (TextUtils.isEmpty(param.getValue()) && param.valueWriter == null) {
                iterator.remove();
            }
        }
    }

    /**
     * Prepares request params: adds the application key, fills known params,
     * removes empty ones and adds the session key for session scope.
     *
     * @param scope scope to use
     * @throws RequestException if session scope is used and session key is missing
     */
    private void prepareParams(AuthScope scope) throws RequestException {
        addApplicationKey();

        fillParams();

        removeEmptyParams();

        if (scope == AuthScope.SESSION) {
            String sessionKey = credentials.getSessionKey();

            if (sessionKey == null) {
                throw new RequestException("sessionKey == null", new Exception());
            }
            
            // The key is appended after the filtering step, so it is not removed; a session_key
            // param added by the caller stays in the list next to it.
            params.add(new RequestParam("session_key", sessionKey, false));
        }
    }
}
