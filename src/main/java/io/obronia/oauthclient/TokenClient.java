/*
 * Builds a form-encoded POST for one client's token endpoint, sends it through an HttpExecutor,
 * and turns the JSON or form response into an AccessToken or an OAuthServiceException. fetch first
 * resolves the endpoint, either the configured URL or server metadata reconciled with the
 * advertised authentication methods. It then gives the executor a supplier that rebuilds the
 * request for every attempt and records the sent-at time and each credential put on the wire.
 * parse checks the body size, the presence of access_token and that the token is safe as a header
 * value. errorFrom builds failure messages with every recorded credential masked by scrub, in both
 * raw and form-encoded shape.
 */
package io.obronia.oauthclient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Sends one OAuth 2.0 access token request and returns the resulting token.
 *
 * <p>Covers the grant-specific parameters, the ways of presenting client
 * credentials, and turning the response into an access token or a typed
 * failure.</p>
 */
final class TokenClient implements TokenFetcher {

    /**
     * Connect and read timeouts are used only by withDefaults when it builds the transport; a
     * TokenClient given its own HttpExecutor ignores them.
     */
    static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    static final Duration READ_TIMEOUT = Duration.ofSeconds(30);
    /** Wall-clock bound around the whole call, retries and backoff waits included. */
    static final Duration CALL_TIMEOUT = UrlConnectionTransport.DEFAULT_REQUEST_TIMEOUT;
    /**
     * Retry count and backoff configure only the default executor; which attempts are repeated is
     * decided by HttpExecutor under the IF_NOT_PROCESSED policy that fetch passes.
     */
    static final int MAX_RETRIES = 2;
    static final Duration RETRY_BACKOFF = Duration.ofMillis(500);
    /** Largest response body, in characters, that is parsed. */
    static final int MAX_RESPONSE_CHARS = 256 * 1024;
    /**
     * Byte cap attached to every token request through withMaxResponseBytes, separate from
     * MAX_RESPONSE_CHARS, which parseBody checks on the decoded text.
     */
    static final int MAX_RESPONSE_BYTES = 1024 * 1024;

    /** Cap for response body text echoed into exceptions (credentials are scrubbed out first). */
    private static final int MAX_ERROR_BODY = 500;
    /**
     * Credentials shorter than this are too short to scrub safely: replacing
     * e.g. "1" or "ab" inside an error text would corrupt unrelated content.
     */
    private static final int MIN_SCRUB_LENGTH = 8;
    /** Form fields whose values are credentials (signed assertions included). */
    private static final List<String> CREDENTIAL_FIELDS =
        Arrays.asList("client_secret", "refresh_token", "assertion", "client_assertion");

    /**
     * Set once in the constructor; all per-call state lives in locals of fetch.
     */
    private final HttpExecutor http;
    private final Clock clock;
    private final MetadataCache metadata;

    /** @param clock used for the sent-at timestamp and assertion claims */
    TokenClient(HttpExecutor http, Clock clock) {
        // Clients without a token URL then resolve discovery through MetadataCache.SHARED, one
        // cache used by every TokenClient built this way.
        this(http, clock, MetadataCache.SHARED);
    }

    /**
     * @param metadata cache used to resolve the token endpoint of clients that
     *                 did not configure one
     */
    TokenClient(HttpExecutor http, Clock clock, MetadataCache metadata) {
        this.http = http;
        this.clock = clock;
        this.metadata = metadata;
    }

    /**
     * One transport and one executor, both bounded by CALL_TIMEOUT, paired with the system UTC
     * clock.
     */
    static TokenClient withDefaults() {
        HttpTransport transport =
            new UrlConnectionTransport(CONNECT_TIMEOUT, READ_TIMEOUT, CALL_TIMEOUT, null);
        return new TokenClient(
            new HttpExecutor(transport, MAX_RETRIES, RETRY_BACKOFF,
                HttpExecutor.THREAD_SLEEPER, CALL_TIMEOUT),
            Clock.systemUTC());
    }

    /**
     * Run the grant and return the parsed token.
     *
     * @throws OAuthServiceException when the server rejects the request or the
     *         response is unusable
     */
    @Override
    public AccessToken fetch(final ClientInfo info, final List<String> scopes) {
        // Filled as the request is built: error messages echoing a credential
        // back must have it scrubbed before they reach an exception.
        final Instant[] sentAt = new Instant[1];
        // Seeded with the configured secret and refresh token before any request exists; the
        // supplier appends what each attempt actually sent. Repeats across retries are harmless
        // because scrub only replaces text again, and null entries are skipped there.
        final List<String> sent = new ArrayList<>(
            Arrays.asList(info.getClientSecret(), info.getRefreshToken()));
        try {
            // Resolved once per fetch, outside the supplier, so every retry reuses the same URL
            // and authentication method.
            Endpoint endpoint = endpoint(info);

            // Built fresh per attempt, so a retry signs its assertions again.
            HttpResponse response = http.execute(new Supplier<HttpRequest>() {
                @Override
                public HttpRequest get() {
                    // Each attempt takes its own timestamp, and sentAt keeps that of the last
                    // request built, which parse then passes on to AccessToken.fromResponse.
                    Instant now = clock.instant();
                    HttpRequest request = tokenRequest(info, scopes, endpoint.url, endpoint.authentication, now);
                    sentAt[0] = now;
                    // Adds this attempt's Basic header value and credential form fields, including
                    // freshly signed assertions that differ from those of earlier attempts.
                    sent.addAll(credentialsIn(request));
                    // The request carries credentials: it is not to be resent.
                    return request.notResendable().withOwnConnection()
                        .withMaxResponseBytes(MAX_RESPONSE_BYTES);
                }
            }, HttpExecutor.Retry.IF_NOT_PROCESSED);
            return parse(response, sentAt[0], sent, clock);
        } catch (OAuthServiceException e) {
            // Rewrapped so the message names the client while error code, description, URI, status
            // and retry-after carry over, with the original kept as cause; exceptions of other
            // types pass through unchanged.
            // Say which client the failed request was for.
            throw new OAuthServiceException("Token request for " + info.label() + " failed: " + e.getMessage(),
                e.getError(), e.getErrorDescription(), e.getErrorUri(), e.getHttpStatus(),
                e.retryAfter(), e);
        }
    }

    /** The token URL and the credential presentation to use against it. */
    private Endpoint endpoint(ClientInfo info) {
        // An explicitly configured token URL skips metadata entirely, and the configured
        // authentication is used without checking it against advertised methods.
        if (info.getTokenUrl() != null) {
            return new Endpoint(info.getTokenUrl(), info.clientAuthentication());
        }
        ServerMetadata server = metadata.resolve(info, http);
        // The mTLS endpoint is chosen only when the client has a certificate and the server
        // advertises one. For example, a certificate with a null mtlsTokenEndpoint still gets
        // tokenEndpoint.
        String url = info.getClientCertificate() != null && server.mtlsTokenEndpoint() != null
            ? server.mtlsTokenEndpoint() : server.tokenEndpoint();
        return new Endpoint(url, listedAuthentication(info.clientAuthentication(), server.tokenEndpointAuthMethods()));
    }

    /**
     * Immutable pair returned by endpoint, so fetch can hand both the URL and the possibly
     * adjusted authentication to tokenRequest.
     */
    private static final class Endpoint {
        final String url;
        final ClientInfo.ClientAuthentication authentication;

        Endpoint(String url, ClientInfo.ClientAuthentication authentication) {
            this.url = url;
            this.authentication = authentication;
        }
    }

    /**
     * Reconciles the configured credential presentation with the methods the
     * endpoint advertises. Only client_secret_basic and client_secret_post are
     * swapped for each other, and only when the configured one is not listed
     * while the other one is; anything else is returned as configured.
     */
    static ClientInfo.ClientAuthentication listedAuthentication(ClientInfo.ClientAuthentication configured,
            List<String> listed) {
        // An empty list means nothing is advertised, so the configured method stands.
        if (listed.isEmpty()) {
            return configured;
        }
        // The listed methods are hints: reconcile only the two cases where
        // POST and BASIC were mixed up and the alternative is actually listed.
        if (configured == ClientInfo.ClientAuthentication.CLIENT_SECRET_BASIC
            && !listed.contains("client_secret_basic") && listed.contains("client_secret_post")) {
            // Example: configured BASIC with listed [client_secret_post, private_key_jwt] gives
            // POST, while listed [private_key_jwt] alone keeps BASIC.
            return ClientInfo.ClientAuthentication.CLIENT_SECRET_POST;
        }
        if (configured == ClientInfo.ClientAuthentication.CLIENT_SECRET_POST
            && !listed.contains("client_secret_post") && listed.contains("client_secret_basic")) {
            return ClientInfo.ClientAuthentication.CLIENT_SECRET_BASIC;
        }
        return configured;
    }

    /** The token-endpoint POST. */
    static HttpRequest tokenRequest(ClientInfo info, List<String> scopes, String tokenUrl, Instant now) {
        // Uses the configured authentication as is, with no metadata reconciliation.
        return tokenRequest(info, scopes, tokenUrl, info.clientAuthentication(), now);
    }

    /** {@code authentication} overrides {@code info.clientAuthentication()} (endpoint discovery); the assertion audience still names the token endpoint. */
    static HttpRequest tokenRequest(ClientInfo info, List<String> scopes, String tokenUrl,
            ClientInfo.ClientAuthentication authentication, Instant now) {
        // Insertion order fixes the body layout: grant_type first, then grant fields, scope,
        // custom parameters and finally client authentication fields. add drops any pair whose
        // value is null.
        List<String[]> form = new ArrayList<>();
        add(form, "grant_type", info.getGrant().getValue());

        switch (info.getGrant()) {
            case JWT_BEARER:
                add(form, "assertion", JwtAssertion.grantAssertion(info, now));
                break;
            case REFRESH_TOKEN:
                add(form, "refresh_token", info.getRefreshToken());
                break;
            default:
                break;
        }
        // Scopes are joined with single spaces, and an empty list leaves out the scope parameter
        // entirely.
        if (!scopes.isEmpty()) {
            add(form, "scope", String.join(" ", scopes));
        }
        // Custom parameters are appended as they are, so a name repeating a standard field adds a
        // second pair instead of replacing the first.
        for (Map.Entry<String, String> p : info.getTokenParameters().entrySet()) {
            add(form, p.getKey(), p.getValue());
        }

        Map<String, String> headers = new LinkedHashMap<String, String>();
        headers.put("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        // Ask for a JSON answer rather than an HTML page.
        headers.put("Accept", "application/json");

        switch (authentication) {
            case CLIENT_SECRET_BASIC: {
                // Id and secret are each form-encoded before being joined by a colon and
                // Base64-encoded, so a colon inside the id cannot split the pair. For example, id
                // a:b becomes a%3Ab.
                String credentials = formEncode(info.getClientId()) + ":" + formEncode(info.getClientSecret());
                headers.put("Authorization",
                    "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
                break;
            }
            case CLIENT_SECRET_POST:
                // The secret travels in the body here, where credentialsIn finds it again by the
                // client_secret field name.
                add(form, "client_id", info.getClientId());
                add(form, "client_secret", info.getClientSecret());
                break;
            case PRIVATE_KEY_JWT:
                add(form, "client_id", info.getClientId());
                add(form, "client_assertion_type", JwtAssertion.CLIENT_ASSERTION_TYPE);
                // aud names the endpoint the assertion is sent to, so it must
                // match the URL actually used for this request (metadata may
                // have resolved a different one).
                add(form, "client_assertion", JwtAssertion.clientAssertion(info, tokenUrl, now));
                break;
            case NONE:
                // public client (no confidential client authentication). For a
                // JWT-bearer grant client_id is omitted too: identification
                // happens inside the assertion.
                if (info.getGrant() != Grant.JWT_BEARER) {
                    add(form, "client_id", info.getClientId());
                }
                break;
            default:
                // Any other authentication value still identifies the client through client_id.
                add(form, "client_id", info.getClientId());
                break;
        }
        // The client certificate is attached whichever endpoint was chosen, mTLS alias or not.
        return HttpRequest.post(tokenUrl, headers, encodeForm(form))
            .withClientCertificate(info.getClientCertificate());
    }

    /**
     * Turns the response into an access token, or throws. A 401 without a
     * usable body is reported as an {@code invalid_client} error.
     */
    private static AccessToken parse(HttpResponse response, Instant sentAt,
            List<String> sent, Clock clock) {
        // The body is parsed before the status is examined, so an oversized successful body throws
        // from parseBody ahead of every other check.
        Map<String, Object> body = parseBody(response);

        if (response.isSuccessful()) {
            // A success status alone is not enough: a missing or null access_token, or a body that
            // is neither JSON nor form data, becomes invalid_response with the HTTP status.
            if (body == null || body.get("access_token") == null) {
                throw new OAuthServiceException("The token response has no access_token",
                    "invalid_response", null, null, response.getStatus(), null);
            }
            // The token and its type become header values later on, so
            // server-controlled bytes that a header cannot carry are rejected here.
            if (unsafeHeaderValue(str(body.get("access_token")))
                    || unsafeHeaderValue(str(body.get("token_type")))) {
                throw new OAuthServiceException(
                    "The token response has characters not allowed in an HTTP header",
                    "invalid_response", null, null, response.getStatus(), null);
            }
            try {
                // Receives the request time, not the receive time, and any
                // IllegalArgumentException it throws becomes invalid_response with that exception
                // as cause.
                return AccessToken.fromResponse(body, sentAt);
            } catch (IllegalArgumentException e) {
                throw new OAuthServiceException(e.getMessage(), "invalid_response", null, null,
                    response.getStatus(), e);
            }
        }

        // Only a 401 without a usable body gets this fixed code; a 401 with an error body goes
        // through errorFrom like any other failure.
        if (body == null && response.getStatus() == 401) {
            // invalid_client is the RFC 6749 §5.2 code for exactly this.
            throw new OAuthServiceException("HTTP 401: invalid_client - client authentication failed",
                "invalid_client", "client authentication failed", null, 401, null);
        }

        throw errorFrom(response, body, sent, clock);
    }

    private static OAuthServiceException errorFrom(HttpResponse response, Map<String, Object> body,
            List<String> sent, Clock clock) {
        // Error text is server-controlled: scrub credentials out of it before
        // it reaches a message.
        String error = body == null ? null : scrub(str(body.get("error")), sent);
        String description = body == null ? null : scrub(str(body.get("error_description")), sent);
        String uri = body == null ? null : scrub(str(body.get("error_uri")), sent);

        // Message shapes: "HTTP 400: invalid_grant - expired" when an error field is present,
        // otherwise "HTTP 502: " followed by the scrubbed raw body cut to 500 characters. A
        // description appears only together with an error code.
        StringBuilder msg = new StringBuilder("HTTP ").append(response.getStatus());
        if (error != null) {
            msg.append(": ").append(Strings.safe(error));
            if (description != null) {
                msg.append(" - ").append(Strings.safe(description));
            }
        } else {
            msg.append(": ").append(Strings.safe(truncate(scrub(response.getBody(), sent))));
        }
        Duration retryAfter = null;
        // Retry-After is read only for 429 and 503. A negative result means no usable value and
        // leaves retryAfter null, and larger delays are capped at
        // ClientInfo.MAX_TOKEN_RETRY_DELAY_LIMIT.
        if (response.getStatus() == 429 || response.getStatus() == 503) {
            long ms = HttpExecutor.retryAfterMillis(response.header("Retry-After"), clock);
            if (ms >= 0) {
                retryAfter = Duration.ofMillis(
                    Math.min(ms, ClientInfo.MAX_TOKEN_RETRY_DELAY_LIMIT.toMillis()));
            }
        }
        return new OAuthServiceException(msg.toString(), error, description, uri,
            response.getStatus(), retryAfter, null);
    }

    /** Parse a response body as JSON object or form-encoded data, or null when it is neither. */
    static Map<String, Object> parseBody(HttpResponse response) {
        // Trimming comes before every check, so a body of only whitespace counts as empty and
        // yields null.
        String text = response.getBody().trim();
        if (text.isEmpty()) {
            return null;
        }
        // Checked before parsing: an oversized success is an error, while an
        // oversized error body is dropped so the status still gets reported.
        if (text.length() > MAX_RESPONSE_CHARS) {
            // Example: a 300 KB error page returns null, so parse still reports its status, using
            // the truncated raw body or invalid_client for a 401.
            if (response.isSuccessful()) {
                throw new OAuthServiceException("The response is larger than "
                    + ((MAX_RESPONSE_CHARS / 1024) + " KB"),
                    "invalid_response", null, null, response.getStatus(), null);
            }
            return null;
        }
        // A leading brace commits to JSON: if that parse fails, null is returned and form parsing
        // is not tried.
        if (text.startsWith("{")) {
            try {
                return Json.parseObject(text);
            } catch (IllegalArgumentException e) {
                // not JSON after all
                return null;
            }
        }
        // Form parsing runs when Content-Type says form-encoded, or as a guess when the text has
        // an equals sign and no space. For example, "access_token=abc&token_type=bearer" sent as
        // text/plain still parses.
        String type = response.header("Content-Type");
        if ((type != null && type.toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded"))
                || (text.contains("=") && !text.contains(" "))) {
            return parseForm(text);
        }
        // Anything else, such as an HTML page, yields null.
        return null;
    }

    /**
     * The raw values in {@code request} that are credential material: basic-auth
     * secrets plus form parameters carrying client secrets, refresh tokens or
     * JWT assertions.
     */
    private static List<String> credentialsIn(HttpRequest request) {
        List<String> out = new ArrayList<String>();
        String authorization = request.getHeaders().get("Authorization");
        // The whole Base64 token is recorded, since that is the shape in which the secret appears
        // in the header.
        if (authorization != null && authorization.startsWith("Basic ")) {
            out.add(authorization.substring("Basic ".length()));
        }
        byte[] body = request.getBody();
        if (body != null) {
            // Parsing the encoded bytes back yields the decoded original values; scrub then masks
            // their encoded shape as well.
            Map<String, Object> form = parseForm(new String(body, StandardCharsets.UTF_8));
            for (String name : CREDENTIAL_FIELDS) {
                if (form.get(name) != null) {
                    out.add(form.get(name).toString());
                }
            }
        }
        return out;
    }

    /** Replace each supplied credential with {@code ****}, raw and form-encoded. */
    static String scrub(String text, List<String> sent) {
        if (text == null) {
            return null;
        }
        String out = text;
        for (String credential : sent) {
            // Null credentials and ones shorter than MIN_SCRUB_LENGTH are skipped.
            if (credential != null && credential.length() >= MIN_SCRUB_LENGTH) {
                out = out.replace(credential, "****");
                // A credential may be echoed in its form-encoded shape too.
                String encoded = formEncode(credential);
                // Example: a secret "ab+cd/ef==" also has its encoded shape "ab%2Bcd%2Fef%3D%3D"
                // masked.
                if (!encoded.equals(credential)) {
                    out = out.replace(encoded, "****");
                }
            }
        }
        return out;
    }

    private static Map<String, Object> parseForm(String text) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        // Empty segments from "&&" or a trailing "&" are skipped, and a pair without "=" maps its
        // name to an empty string.
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int i = pair.indexOf('=');
            String name = formDecode(i < 0 ? pair : pair.substring(0, i));
            String value = i < 0 ? "" : formDecode(pair.substring(i + 1));
            if (!map.containsKey(name)) {
                // first occurrence wins
                map.put(name, value);
            }
        }
        return map;
    }

    /**
     * Dropping nulls is how an unset secret, refresh token or client id is left out of the form.
     */
    private static void add(List<String[]> form, String name, String value) {
        if (value != null) {
            form.add(new String[] { name, value });
        }
    }

    /** {@code application/x-www-form-urlencoded} body from name/value pairs. */
    static String encodeForm(List<String[]> form) {
        StringBuilder sb = new StringBuilder();
        for (String[] p : form) {
            if (sb.length() > 0) {
                sb.append('&');
            }
            // Names and values are both encoded, and URLEncoder turns a space into "+".
            sb.append(formEncode(p[0])).append('=').append(formEncode(p[1]));
        }
        return sb.toString();
    }

    static String formEncode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) { // UTF-8 always exists
            throw new IllegalStateException(e);
        }
    }

    private static String formDecode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // Malformed escapes, such as a lone "%", make URLDecoder throw
            // IllegalArgumentException, so the raw text is kept instead.
            return s; // leave it readable rather than fail the whole response
        }
    }

    private static String str(Object o) {
        return o == null ? null : o.toString();
    }

    /**
     * A server-controlled value that ends up as an HTTP header must consist of
     * visible ASCII characters only: spaces, control and non-ASCII characters
     * are refused.
     */
    private static boolean unsafeHeaderValue(String v) {
        if (v == null) {
            return false;
        }
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            // Example: "Bearer abc" fails on its space while "abc.DEF-123" passes; a null value
            // means absent and is accepted.
            if (c < 0x21 || c > 0x7E) {
                return true;
            }
        }
        return false;
    }

    private static String truncate(String s) {
        String t = s == null ? "" : s.trim();
        // Example: a 600-character body becomes its first 500 characters plus "...", and null
        // becomes an empty string.
        return t.length() <= MAX_ERROR_BODY ? t : t.substring(0, MAX_ERROR_BODY) + "...";
    }

}
