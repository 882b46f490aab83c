/*
 * Wraps a set of batched requests under the login_batch name, switching the transport to POST and
 * the auth scope to application for the whole batch.
 */
package ru.ok.api.login.batch;

import ru.ok.api.AuthScope;
import ru.ok.request.impl.ApiBatch;
import ru.ok.request.impl.BatchRequests;
import ru.ok.api.request.params.transport.ApiTransport;

public class LoginBatchRequest extends ApiBatch {
    public LoginBatchRequest(BatchRequests batchRequests) {
        super(batchRequests, "login_batch");
        this.httpMethod = ApiTransport.POST;
        this.authType = AuthScope.APPLICATION;
    }
}
