package io.obronia.oauthclient;

import java.io.IOException;

/**
 * An {@link IOException} signalling that the request never reached the server, so it can
 * be sent again without repeating an operation.
 */
class RequestNotSentException extends IOException {

    private static final long serialVersionUID = 1L;

    public RequestNotSentException(String message, Throwable cause) {
        super(message, cause);
    }
}
