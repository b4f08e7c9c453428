/*
 * An unchecked exception for failed service or token requests that carries the message, optional
 * OAuth error members, the HTTP status and an optional retry-after wait. Public constructors set
 * only the message and cause; package-private ones fill in the remaining fields.
 */
package io.obronia.oauthclient;

import java.time.Duration;

/**
 * An OAuth service request or token request failed.
 *
 * <p>Carries the HTTP status and the OAuth 2.0 error members when they are known.
 */
public class OAuthServiceException extends RuntimeException {

    /**
     * Fixed version for Java serialization of this exception type.
     */
    private static final long serialVersionUID = 1L;

    private final String error;
    private final String errorDescription;
    private final String errorUri;
    /**
     * -1 stands for "no HTTP status".
     */
    private final int httpStatus;
    /** How long the server asked to wait before retrying, or null. */
    private final Duration retryAfter;

    public OAuthServiceException(String message) {
        // Without a response, the error members are null and the status is -1.
        this(message, null, null, null, -1, null);
    }

    public OAuthServiceException(String message, Throwable cause) {
        this(message, null, null, null, -1, cause);
    }

    OAuthServiceException(String message, String error, String errorDescription, String errorUri,
            int httpStatus, Throwable cause) {
        // Leaves retryAfter null for failures where no wait was given.
        this(message, error, errorDescription, errorUri, httpStatus, null, cause);
    }

    OAuthServiceException(String message, String error, String errorDescription, String errorUri,
            int httpStatus, Duration retryAfter, Throwable cause) {
        // RuntimeException stores the message and cause; the remaining fields are set once and
        // never change.
        super(message, cause);
        this.error = error;
        this.errorDescription = errorDescription;
        this.errorUri = errorUri;
        this.httpStatus = httpStatus;
        this.retryAfter = retryAfter;
    }

    /** How long the server asked to wait before retrying, or null. */
    Duration retryAfter() {
        return retryAfter;
    }

    /** The OAuth 2.0 error, e.g. "invalid_client", or null when none was given. */
    public String getError() {
        return error;
    }

    /**
     * @return the OAuth 2.0 error description, or null when none was given
     */
    public String getErrorDescription() {
        return errorDescription;
    }

    /** The OAuth 2.0 error URI, or null when none was given. */
    public String getErrorUri() {
        return errorUri;
    }

    /** The HTTP status, or -1 when there was none. */
    public int getHttpStatus() {
        return httpStatus;
    }
}
