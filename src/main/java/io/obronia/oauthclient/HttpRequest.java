/*
 * Holds one immutable request: method, URL, ordered headers and body bytes, plus per-request
 * options for resending, timeout, client certificate, response-size cap and connection use. Each
 * with or not method copies every field into a new instance, so a request already handed to a
 * transport never changes. redactUrl produces the printable form used by toString, with userinfo,
 * query and fragment stripped.
 */
package io.obronia.oauthclient;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A single HTTP request, as built by the client and executed by an
 * {@link HttpTransport}. Headers preserve insertion order; {@link #getBody()}
 * returns a copy so the request stays immutable.
 */
final class HttpRequest {

    private final String method;
    private final String url;
    private final Map<String, String> headers;
    private final byte[] body;
    private final boolean resendable;
    private final Duration timeout;
    private final ClientKey clientCertificate;
    private final int maxResponseBytes;
    private final boolean ownConnection;

    HttpRequest(String method, String url, Map<String, String> headers, byte[] body) {
        // Defaults: resendable, no timeout, no client certificate, a response cap of 0 and no
        // connection of its own.
        this(method, url, headers, body, true, null, null, 0, false);
    }

    private HttpRequest(String method, String url, Map<String, String> headers, byte[] body,
                        boolean resendable, Duration timeout, ClientKey clientCertificate,
                        int maxResponseBytes, boolean ownConnection) {
        this.method = method;
        this.url = url;
        // Headers are copied into a new LinkedHashMap, so later changes to the caller's map do not
        // affect this request, and iteration keeps insertion order.
        this.headers = Collections.unmodifiableMap(new LinkedHashMap<>(headers));
        // The body is cloned on the way in and again on the way out, so neither the caller's array
        // nor a returned one can change what is sent.
        this.body = body == null ? null : body.clone();
        this.resendable = resendable;
        this.timeout = timeout;
        this.clientCertificate = clientCertificate;
        this.maxResponseBytes = maxResponseBytes;
        this.ownConnection = ownConnection;
    }

    /** Copy of this request marked as not safe to send twice. */
    HttpRequest notResendable() {
        return new HttpRequest(method, url, headers, body, false, timeout, clientCertificate,
                maxResponseBytes, ownConnection);
    }

    /**
     * Copy carrying a certificate to present for this request's TLS handshake.
     */
    HttpRequest withClientCertificate(ClientKey certificate) {
        return new HttpRequest(method, url, headers, body, resendable, timeout, certificate,
                maxResponseBytes, ownConnection);
    }

    /**
     * Copy capped at {@code maxResponseBytes} of the response body.
     */
    HttpRequest withMaxResponseBytes(int maxResponseBytes) {
        return new HttpRequest(method, url, headers, body, resendable, timeout, clientCertificate,
                maxResponseBytes, ownConnection);
    }

    /**
     * Copy that asks for a connection of its own.
     */
    HttpRequest withOwnConnection() {
        return new HttpRequest(method, url, headers, body, resendable, timeout, clientCertificate,
                maxResponseBytes, true);
    }

    boolean isOwnConnection() {
        return ownConnection;
    }

    /** The response body cap in bytes, or {@code 0} when unset. */
    int getMaxResponseBytes() {
        return maxResponseBytes;
    }

    /** The certificate this request must present, or {@code null}. */
    ClientKey getClientCertificate() {
        return clientCertificate;
    }

    /**
     * Whether the request may safely be sent more than once; {@code true} unless
     * marked by {@link #notResendable()}.
     */
    public boolean isResendable() {
        return resendable;
    }

    /**
     * Copy with an explicit timeout for this one request. The client uses it to
     * give each attempt only whatever is left of the call's absolute deadline.
     */
    public HttpRequest withTimeout(Duration timeout) {
        return new HttpRequest(method, url, headers, body, resendable, timeout, clientCertificate,
                maxResponseBytes, ownConnection);
    }

    /** The per-request timeout, or {@code null} when the transport default applies. */
    public Duration getTimeout() {
        return timeout;
    }

    public static HttpRequest get(String url, Map<String, String> headers) {
        return new HttpRequest("GET", url, headers, null);
    }

    public static HttpRequest post(String url, Map<String, String> headers, String body) {
        // A string body is sent as UTF-8 bytes, and a null body stays null.
        return new HttpRequest("POST", url, headers, body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    /** The request body, or {@code null} if there is none. Returns a defensive copy. */
    public byte[] getBody() {
        return body == null ? null : body.clone();
    }

    /** Method plus a URL with its userinfo, query and fragment redacted. */
    @Override
    public String toString() {
        return method + " " + redactUrl(url);
    }

    /**
     * The URL with userinfo, query and fragment removed, since they can carry
     * secrets and request URLs appear in exception messages and logs. Control and
     * format characters are replaced with {@code '?'}.
     *
     * <p>The userinfo ends at the last {@code '@'}, unless that {@code '@'} lies
     * after the first {@code '?'} or {@code '#'} and the text before the host end
     * does not look like a credential (a colon not followed by port digits only);
     * then the last {@code '@'} before the query is used.</p>
     */
    public static String redactUrl(String url) {
        if (url == null) {
            return null;
        }
        // Done first so that the redacted text holds no line breaks or other control characters,
        // whatever the URL contained.
        url = Strings.safe(url);
        String rest = url;
        String prefix = "";
        int scheme = url.indexOf("://");
        if (scheme >= 0) {
            prefix = url.substring(0, scheme + 3);
            rest = url.substring(scheme + 3);
            int at = rest.lastIndexOf('@');
            if (at >= 0) {
                int slash = rest.indexOf('/');
                int q = firstOf(rest, 0);
                // hostEnd is the earlier of the first '/' and the first '?' or '#'. It is used
                // only when q is at least 0, so a value of -1 never reaches substring.
                int hostEnd = (slash >= 0 && slash < q) ? slash : q;
                boolean queryAt = q >= 0 && q < at
                        && !looksLikeUserInfo(rest.substring(0, hostEnd));
                int cutAt = queryAt ? rest.lastIndexOf('@', q) : at;
                if (cutAt >= 0) {
                    // A cut past the first '/' may have removed more than userinfo:
                    // mark the elision.
                    boolean ambiguous = slash >= 0 && cutAt > slash;
                    rest = (ambiguous ? "...@" : "") + rest.substring(cutAt + 1);
                }
            }
        }
        // Query and fragment are always dropped and marked by ?..., even for URLs without a
        // scheme.
        int cut = firstOf(rest, 0);
        return cut < 0 ? prefix + rest : prefix + rest.substring(0, cut) + "?...";
    }

    /** {@code host[:port]} has only a colon followed by digits; anything else leads the userinfo. */
    private static boolean looksLikeUserInfo(String authority) {
        int colon = authority.indexOf(':');
        // Example: host:8443, host: and host give false, while user:pw gives true.
        return colon >= 0 && !authority.substring(colon + 1).matches("[0-9]*");
    }

    private static int firstOf(String s, int from) {
        int q = s.indexOf('?', from);
        int f = s.indexOf('#', from);
        // Returns the index of whichever of '?' or '#' comes first, or -1 when neither occurs.
        return q < 0 ? f : (f < 0 ? q : Math.min(q, f));
    }
}
