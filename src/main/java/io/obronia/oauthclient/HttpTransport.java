package io.obronia.oauthclient;

import java.io.IOException;

/**
 * Strategy for executing HTTP requests.
 *
 * <p>Implementations should:
 * <ul>
 *   <li>use {@link HttpRequest#getTimeout()} when it is non-null;</li>
 *   <li>present the request's {@link HttpRequest#getClientCertificate()} for the
 *       TLS handshake when it is non-null;</li>
 *   <li>throw {@link IOException} for network problems, and
 *       {@link RequestNotSentException} when the request certainly never left;</li>
 *   <li>return 4xx/5xx statuses as a response, <em>not</em> an exception.</li>
 * </ul>
 */
interface HttpTransport {

    /** Executes the request and returns the raw response (any status). */
    HttpResponse execute(HttpRequest request) throws IOException;
}
