package io.obronia.oauthclient;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * A request {@link OAuthServiceClient#request(ServiceRequest)} makes against a protected API: the
 * method, URL, extra headers, optional body, and - the two OAuth-specific parts - the
 * {@linkplain #scopes(String...) scopes} to authorize the token for, or your own
 * {@linkplain #token(String) token}.
 *
 * <pre>{@code
 * client.request(ServiceRequest
 *         .post("https://payments.example/api/orders", "{\"amount\":1299}")
 *         .scopes("payments:write")
 *         .header("X-Api-Version", "2024-07-01"));
 * }</pre>
 *
 * <p>The {@code Authorization} header is always the library's: supplying one by hand is
 * rejected. Scopes and an own token exclude each other.</p>
 *
 * <p>Immutable: every setter returns a new request.</p>
 */
public final class ServiceRequest {

    static final String DEFAULT_TEXT_TYPE = "application/json; charset=UTF-8";
    static final String DEFAULT_BYTES_TYPE = "application/octet-stream";

    private static final Set<String> METHODS = new HashSet<>(Arrays.asList(
            "GET", "HEAD", "POST", "PUT", "PATCH", "DELETE", "OPTIONS"));
    private static final Set<String> NO_BODY = new HashSet<>(Arrays.asList("GET", "HEAD", "DELETE", "OPTIONS"));

    /** Headers the JDK sets itself, so they can't be set here. */
    private static final Set<String> JDK_HEADERS = new HashSet<>(Arrays.asList(
            "access-control-request-headers", "access-control-request-method", "connection",
            "content-length", "content-transfer-encoding", "host", "keep-alive", "origin",
            "trailer", "transfer-encoding", "upgrade", "via", "expect"));
    /** java.net.http refuses these with the PATCH method. */
    private static final Set<String> PATCH_REFUSED_HEADERS = new HashSet<>(Arrays.asList(
            "date", "from", "referer", "warning"));

    private final String method;
    private final String url;
    /** Sorted case-insensitively; Content-Type here wins over a generated one. */
    private final Map<String, String> headers;
    /** Defensive copy of the body; the UTF-8 bytes for a text body. */
    private final byte[] body;
    private final boolean textBody;
    private final List<String> scopes;
    private final String token;
    private final boolean retryOnFailure;
    /** Null when no per-request timeout is set. */
    private final Duration timeout;

    private ServiceRequest(String method, String url, Map<String, String> headers, byte[] body,
                           boolean textBody, List<String> scopes, String token, boolean retryOnFailure, Duration timeout) {
        this.method = method;
        this.url = url;
        this.headers = headers;
        this.body = body;
        this.textBody = textBody;
        this.scopes = scopes;
        this.token = token;
        this.retryOnFailure = retryOnFailure;
        this.timeout = timeout;
    }

    public static ServiceRequest get(String url) {
        return of("GET", url, null);
    }

    public static ServiceRequest head(String url) {
        return of("HEAD", url, null);
    }

    public static ServiceRequest delete(String url) {
        return of("DELETE", url, null);
    }

    public static ServiceRequest post(String url, String payload) {
        return of("POST", url, payload);
    }

    public static ServiceRequest put(String url, String payload) {
        return of("PUT", url, payload);
    }

    public static ServiceRequest patch(String url, String payload) {
        return of("PATCH", url, payload);
    }

    /**
     * Build a request by method name; a text {@code payload} becomes the UTF-8 body
     * (defaulting {@code Content-Type} to {@code application/json; charset=UTF-8}). The URL
     * is checked when the request is built.
     */
    public static ServiceRequest of(String method, String url, String payload) {
        String m = checkMethod(method);
        String problem = ClientInfo.urlProblem(url);
        if (problem != null) {
            throw new IllegalArgumentException("url " + problem);
        }
        ServiceRequest request = new ServiceRequest(m, url, emptyHeaders(), null, false,
                Collections.emptyList(), null, false, null);
        return payload == null ? request : request.body(payload);
    }

    /** Add a header for the service (a second one with the same name replaces the first). */
    public ServiceRequest header(String name, String value) {
        if (name != null && "authorization".equalsIgnoreCase(name.trim())) {
            throw new IllegalArgumentException("The Authorization header is set by the library;"
                    + " pass your own token with token(...)");
        }

        String problem = HttpExecutor.headerProblem(Collections.singletonMap(name, value));
        if (problem != null) {
            throw new IllegalArgumentException(problem);
        }
        if (JDK_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException(
                    "Header " + name + " is set by the JDK and can't be set here");
        }
        if ("PATCH".equals(method) && PATCH_REFUSED_HEADERS.contains(name.toLowerCase(Locale.ROOT))) {
            throw new IllegalArgumentException(
                    "Header " + name + " can't be sent with PATCH (java.net.http refuses it)");
        }

        Map<String, String> h = copyHeaders();
        h.remove(name);
        h.put(name, value);
        return new ServiceRequest(method, url, Collections.unmodifiableMap(h), body, textBody, scopes, token, retryOnFailure, timeout);
    }

    /** Set the Content-Type header (replacing the default sent with a body). */
    public ServiceRequest contentType(String type) {
        return header("Content-Type", type);
    }

    /** Send {@code text} as the UTF-8 body (rejected for GET, HEAD, DELETE and OPTIONS). */
    public ServiceRequest body(String text) {
        if (text == null) {
            throw new NullPointerException("body");
        }
        return withBody(text.getBytes(StandardCharsets.UTF_8), true);
    }

    /** Send {@code bytes} as the body (rejected for GET, HEAD, DELETE and OPTIONS). */
    public ServiceRequest body(byte[] bytes) {
        if (bytes == null) {
            throw new NullPointerException("body");
        }
        return withBody(bytes.clone(), false);
    }

    /**
     * The scopes the library's token for this request must authorize. Rejected when the
     * request carries its own token; replaces any earlier scopes set here.
     */
    public ServiceRequest scopes(String... scopes) {
        if (this.token != null) {
            throw new IllegalArgumentException("Scopes apply to the library's token; this request carries your own token");
        }
        List<String> problems = new ArrayList<>();
        List<String> checked = ClientInfo.checkScopes(Arrays.asList(scopes), problems);
        if (!problems.isEmpty()) {
            throw new IllegalArgumentException("Invalid scopes: " + String.join("; ", problems));
        }
        return new ServiceRequest(method, url, headers, body, textBody, checked, token, retryOnFailure, timeout);
    }

    /**
     * Send {@code token} - an access token the caller already holds - instead of the
     * library's. Rejected when scopes are set; the value is trimmed and must be printable
     * ASCII without spaces. Replaces any earlier token set here.
     */
    public ServiceRequest token(String token) {
        if (!this.scopes.isEmpty()) {
            throw new IllegalArgumentException(
                    "Scopes apply to the library's token, not your own; set one or the other");
        }
        if (Strings.isBlank(token)) {
            throw new IllegalArgumentException("token is blank");
        }
        String t = token.trim();
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);// only visible ASCII may go into the header value
            if (c < 0x21 || c > 0x7E) {
                throw new IllegalArgumentException("token has characters not allowed in an HTTP header"
                        + " (spaces, line breaks or non-ASCII)");
            }
        }
        return new ServiceRequest(method, url, headers, body, textBody, scopes, t, retryOnFailure, timeout);
    }

    /**
     * Mark the request safe to retry when it fails before anything was sent
     * (see {@link RequestNotSentException}).
     */
    public ServiceRequest retryOnFailure() {
        return new ServiceRequest(method, url, headers, body, textBody, scopes, token, true, timeout);
    }

    /**
     * Override the client's default request timeout for this call; the timeout must be
     * positive.
     */
    public ServiceRequest timeout(Duration timeout) {
        if (timeout != null && !timeout.isNegative() && !timeout.isZero()) {
            return new ServiceRequest(method, url, headers, body, textBody, scopes, token, retryOnFailure, timeout);
        }
        throw new IllegalArgumentException("timeout must be positive");
    }

    public boolean isRetryOnFailure() {
        return retryOnFailure;
    }

    /** The per-call timeout override, or null when none is set. */
    public Duration getTimeout() {
        return timeout;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    /** Extra headers, case-insensitive (TreeMap), immutable. */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /** A defensive copy of the body, or null for body-less requests. */
    public byte[] getBody() {
        return body == null ? null : body.clone();
    }

    public List<String> getScopes() {
        return scopes;
    }

    /** True when this request authenticates the call with its own token instead of the library's. */
    public boolean hasOwnToken() {
        return token != null;
    }

    /** The request's own token value, or null. */
    String ownToken() {
        return token;
    }

    /** All headers to send: extras plus a default Content-Type for a body (fresh TreeMap per call). */
    Map<String, String> headersToSend() {
        Map<String, String> h = copyHeaders();
        if (body != null && !h.containsKey("Content-Type")) {
            h.put("Content-Type", textBody ? DEFAULT_TEXT_TYPE : DEFAULT_BYTES_TYPE);
        }
        return h;
    }

    @Override
    public String toString() {
        return method + " " + HttpRequest.redactUrl(url);
    }

    private ServiceRequest withBody(byte[] bytes, boolean text) {
        if (NO_BODY.contains(method)) {
            throw new IllegalArgumentException(method + " requests are sent without a body");
        }
        return new ServiceRequest(method, url, headers, bytes, text, scopes, token, retryOnFailure, timeout);
    }

    private Map<String, String> copyHeaders() {
        Map<String, String> h = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        h.putAll(headers);
        return h;
    }

    private static Map<String, String> emptyHeaders() {
        return Collections.unmodifiableMap(new TreeMap<>(String.CASE_INSENSITIVE_ORDER));
    }

    private static String checkMethod(String method) {
        if (method == null) {
            throw new NullPointerException("method");
        }
        String m = method.trim().toUpperCase(Locale.ROOT);
        if ("PATCH".equals(m) && !UrlConnectionTransport.patchSupported()) {// PATCH is sent with java.net.http
            throw new IllegalArgumentException("PATCH needs Java 11 or later: it's sent with java.net.http,"
                    + " which this runtime doesn't have (or the library was built on JDK 8)");
        }
        if (!METHODS.contains(m)) {
            throw new IllegalArgumentException("Method " + Strings.safe(method)
                    + " isn't supported; use GET, HEAD, POST, PUT, PATCH, DELETE or OPTIONS");
        }
        return m;
    }
}
