package ru.ok.api.request.params.transport;

/**
 * HTTP method a request is sent with; PaymentApiRequest puts POST params into the body.
 */
public enum ApiTransport {
    GET,
    POST
}
