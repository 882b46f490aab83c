package ru.ok.api;

import java.io.IOException;

import ru.ok.api.request.builder.RequestException;

/**
 * In BaseApiRequest, setScope fills and prunes the params added so far, so params should be added
 * before it is called.
 */
public interface ApiRequest<T> {

    /**
     * Sets API authentication scope.
     *
     * @see AuthScope
     *
     * @param scope Scope, see {@link AuthScope}
     *
     * @return self
     *
     * @throws RequestException some of required request params are missing
     */
    public ApiRequest setScope(AuthScope scope) throws RequestException;

    /**
     * Add param to request.
     *
     * This method may be called several times, depending on params count.
     *
     * @param param param which adds to request. must not be null.
     *
     * @return self
     */
    public ApiRequest addParam(RequestParam param);

    /**
     * Executes request and returns some result.
     *
     * @return API method call result
     *
     * @throws IOException I/O error occurs
     * @throws RequestException other request errors occur
     */
    public T execute() throws IOException, RequestException;
}
