/*
 * Base of every API request: subclasses name the remote method and write their parameters into a
 * builder.
 */
package ru.ok.request;

import androidx.annotation.NonNull;

import ru.ok.api.AuthScope;
import ru.ok.api.request.builder.RequestBuilder;
import ru.ok.api.request.builder.RequestException;
import ru.ok.api.request.params.transport.ApiTransport;

public abstract class BaseRequest {

    /**
     * Public, mutable defaults of GET with session auth; subclasses such as PostRequest overwrite
     * them in their constructors.
     */
    public ApiTransport httpMethod = ApiTransport.GET;
    public AuthScope authType = AuthScope.SESSION;

    @NonNull
    public abstract String getMethod();

    public abstract void fillParams(@NonNull RequestBuilder<?> builder) throws RequestException;
}
