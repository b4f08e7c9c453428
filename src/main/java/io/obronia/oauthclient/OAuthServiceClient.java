/*
 * Sends requests to OAuth-protected services with a bearer token: either the caller's own token or
 * one taken from the shared TokenCache for the ClientInfo set by initialize. request chooses a
 * retry policy and checks the host. It then gets a token, sends through the HttpExecutor and,
 * after a 401, may renew the token through the cache and send once more under the same deadline.
 * Transport, executor and token client are built per distinct timeout/retry setting and reused
 * through the nested Shared holder. The Builder validates the limits and picks default, shared or
 * unshared components. initialize and close write volatile fields that request reads.
 */
package io.obronia.oauthclient;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Supplier;

/**
 * Calls services that rely on OAuth 2.0 tokens.
 *
 * <p>Each request gets its token from a token cache shared by all clients, using the {@link ClientInfo}
 * given to {@link #initialize}, unless the request carries its own token. On a 401 response a token that
 * is old enough is renewed once and the request is sent again.
 *
 * <p>Clients built with the same network settings share their network components, so creating a
 * client is cheap.
 */
public final class OAuthServiceClient implements AutoCloseable {

    /**
     * 16 × 1024 × 1024 bytes, the default per-client response cap; the Builder accepts 1 KB to 256
     * MB.
     */
    static final int MAX_RESPONSE_BYTES = 16 * 1024 * 1024;
    /**
     * Taken from TokenClient so that build() can recognise untouched settings with equals() and
     * hand out the default components.
     */
    static final Duration CONNECT_TIMEOUT = TokenClient.CONNECT_TIMEOUT;
    static final Duration READ_TIMEOUT = TokenClient.READ_TIMEOUT;
    static final Duration CALL_TIMEOUT = TokenClient.CALL_TIMEOUT;
    /**
     * Default count of service retries; MAX_RETRIES is the largest the Builder accepts.
     */
    static final int RETRIES = 2;
    static final int MAX_RETRIES = 10;
    static final int MIN_RESPONSE_BYTES = 1024;
    /** 256 MB. */
    static final int MAX_RESPONSE_BYTES_LIMIT = 256 * 1024 * 1024;

    /** How old a token must be before a 401 response renews it. */
    static final Duration MIN_TOKEN_AGE_FOR_RENEWAL = Duration.ofSeconds(60);

    /**
     * Most distinct timeout/retry settings kept in the shared map; beyond that, each build gets
     * unshared components.
     */
    static final int MAX_SHARED_SETTINGS = 16;

    /**
     * A nested holder, so its static components are created by the JVM only when a constructor or
     * build() first refers to it.
     */
    private static final class Shared {

        /** The process-wide token cache. */
        static final TokenCache CACHE = new TokenCache();

        static final Components DEFAULTS = new Components(
                CONNECT_TIMEOUT, READ_TIMEOUT, CALL_TIMEOUT, RETRIES);

        /** Network components by their settings. */
        static final ConcurrentMap<List<Object>, Components> BY_SETTINGS =
                new ConcurrentHashMap<>();

        static Components forSettings(
                Duration connect, Duration read, Duration call, int retries) {
            var key = Arrays.<Object>asList(connect, read, call, retries);
            var c = BY_SETTINGS.get(key);
            if (c != null) {
                return c;
            }
            // After this many entries, each build with new settings gets its own Components, which
            // are never stored. Entries are never removed from the map.
            if (BY_SETTINGS.size() >= MAX_SHARED_SETTINGS) {
                return new Components(connect, read, call, retries);
            }
            var made = new Components(connect, read, call, retries);
            // If two threads build the same new settings at once, putIfAbsent keeps the first
            // entry and the loser's Components are dropped, so both callers share one set.
            var raced = BY_SETTINGS.putIfAbsent(key, made);
            return raced != null ? raced : made;
        }
    }

    /** One network configuration: the executor and the token client that shares its transport. */
    private static final class Components {

        final TokenFetcher fetcher;
        final HttpExecutor http;

        Components(Duration connect, Duration read, Duration call, int retries) {
            // One transport serves both executors, so token and service calls use the same connect
            // and read timeouts.
            var transport = new UrlConnectionTransport(connect, read, null, null);
            // Token requests keep two retries whatever the configured retry count.
            fetcher = new TokenClient(
                    new HttpExecutor(transport, TokenClient.MAX_RETRIES, TokenClient.RETRY_BACKOFF,
                            HttpExecutor.THREAD_SLEEPER, call),
                    Clock.systemUTC());
            // Only service calls use the configured retry count; both executors share the call
            // timeout.
            http = new HttpExecutor(transport, retries, TokenClient.RETRY_BACKOFF, HttpExecutor.THREAD_SLEEPER, call);
        }
    }

    private final TokenCache cache;
    private final TokenFetcher fetcher;
    private final HttpExecutor http;
    private final int maxResponseBytes;
    private final Duration minTokenAgeForRenewal;
    /**
     * Volatile so an initialize on one thread is seen by requests on others; request reads it once
     * into a local.
     */
    private volatile ClientInfo clientInfo;

    private volatile boolean closed;

    /** Creates a client with the default network settings and the shared token cache. */
    public OAuthServiceClient() {
        // Gives the same components and cache as a builder left at its defaults.
        this(Shared.CACHE, Shared.DEFAULTS.fetcher, Shared.DEFAULTS.http, MAX_RESPONSE_BYTES);
    }

    /**
     * Starts building a client with its own network limits.
     *
     * @return new builder with default settings
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Sets access limit for outbound HTTP requests per host.
     *
     * @param max maximum allowed concurrent access
     */
    public static void setMaxRequestsPerHost(int max) {
        // A static setting on UrlConnectionTransport, not tied to any one client instance.
        UrlConnectionTransport.setMaxPerHost(max);
    }

    /**
     * Returns access limit of outbound HTTP requests per host.
     *
     * @return configured limit
     */
    public static int getMaxRequestsPerHost() {
        return UrlConnectionTransport.maxPerHost();
    }

    /**
     * Creates a client instance.
     *
     * @param cache token cache
     * @param fetcher the token operation
     * @param http the HTTP executor
     * @param maxResponseBytes the response size limit
     */
    OAuthServiceClient(TokenCache cache, TokenFetcher fetcher, HttpExecutor http, int maxResponseBytes) {
        // Defaults the renewal threshold to 60 seconds.
        this(cache, fetcher, http, maxResponseBytes, MIN_TOKEN_AGE_FOR_RENEWAL);
    }

    /**
     * Creates a client instance with its own minimum token age for renewal.
     *
     * @param cache token cache
     * @param fetcher the token operation
     * @param http the HTTP executor
     * @param maxResponseBytes the response size limit
     * @param minTokenAgeForRenewal how old a token must be before a rejection buys it a replacement
     */
    OAuthServiceClient(TokenCache cache, TokenFetcher fetcher, HttpExecutor http, int maxResponseBytes,
            Duration minTokenAgeForRenewal) {
        this.cache = cache;
        this.fetcher = fetcher;
        this.http = http;
        this.maxResponseBytes = maxResponseBytes;
        this.minTokenAgeForRenewal = minTokenAgeForRenewal;
    }

    /**
     * Sets the client information used to get tokens for requests sent by this instance.
     *
     * @param clientInfo client information
     */
    public void initialize(ClientInfo clientInfo) {
        checkOpen();
        // May be called again to replace the ClientInfo; requests already running keep the one
        // they read.
        this.clientInfo = Objects.requireNonNull(clientInfo, "clientInfo");
    }

    /**
     * Sends a GET request.
     *
     * @param url target URL
     * @return the service's response
     */
    public ServiceResponse get(String url) {
        return request(ServiceRequest.get(url));
    }

    /**
     * Sends a GET request with a bearer token instead of the instance's {@link ClientInfo}.
     *
     * @param token bearer token to replace instance's {@link ClientInfo}
     * @param url target URL
     * @return the service's response
     */
    public ServiceResponse get(String token, String url) {
        // token() marks the request as carrying its own token, so request() skips the host check,
        // the cache and renewal.
        return request(ServiceRequest.get(url).token(token));
    }

    /**
     * Sends a POST request.
     *
     * @param url target URL
     * @param payload request payload
     * @return the service's response
     */
    public ServiceResponse post(String url, String payload) {
        return request(ServiceRequest.post(url, payload));
    }

    /**
     * Sends a POST request with a bearer token instead of the instance's {@link ClientInfo}.
     *
     * @param token bearer token to replace instance's {@link ClientInfo}
     * @param url target URL
     * @param payload request payload
     * @return the service's response
     */
    public ServiceResponse post(String token, String url, String payload) {
        return request(ServiceRequest.post(url, payload).token(token));
    }

    /**
     * Sends a PUT request.
     *
     * @param url target URL
     * @param payload request payload
     * @return the service's response
     */
    public ServiceResponse put(String url, String payload) {
        return request(ServiceRequest.put(url, payload));
    }

    /**
     * Sends a PUT request with a bearer token instead of the instance's {@link ClientInfo}.
     *
     * @param token bearer token to replace instance's {@link ClientInfo}
     * @param url target URL
     * @param payload request payload
     * @return the service's response
     */
    public ServiceResponse put(String token, String url, String payload) {
        return request(ServiceRequest.put(url, payload).token(token));
    }

    /**
     * Sends a PATCH request.
     *
     * @param url target URL
     * @param payload request payload
     * @return the service's response
     */
    public ServiceResponse patch(String url, String payload) {
        return request(ServiceRequest.patch(url, payload));
    }

    /**
     * Sends a PATCH request with a bearer token instead of the instance's {@link ClientInfo}.
     *
     * @param token bearer token to replace instance's {@link ClientInfo}
     * @param url target URL
     * @param payload request payload
     * @return the service's response
     */
    public ServiceResponse patch(String token, String url, String payload) {
        return request(ServiceRequest.patch(url, payload).token(token));
    }

    /**
     * Sends a DELETE request.
     *
     * @param url target URL
     * @return the service's response
     */
    public ServiceResponse delete(String url) {
        return request(ServiceRequest.delete(url));
    }

    /**
     * Sends a DELETE request with a bearer token instead of the instance's {@link ClientInfo}.
     *
     * @param token bearer token to replace instance's {@link ClientInfo}
     * @param url target URL
     * @return the service's response
     */
    public ServiceResponse delete(String token, String url) {
        return request(ServiceRequest.delete(url).token(token));
    }

    /**
     * Sends a request, adds an authorization header from the instance's {@link ClientInfo}
     * if the {@link ServiceRequest} has no own token, and renews the token after a 401 response.
     *
     * <p>A renewed token is tried only once: if it is refused too, that response is returned,
     * so each request costs at most one extra token fetch on a 401 response.
     *
     * @param request request to send
     * @return the service's response
     */
    public ServiceResponse request(ServiceRequest request) {
        checkOpen();
        Objects.requireNonNull(request, "request");
        // A single snapshot keeps one request from mixing two ClientInfos if initialize runs
        // concurrently.
        var info = clientInfo;
        // Requests not marked for retry are retried only when the server was busy or the request
        // wasn't sent.
        var retry = request.isRetryOnFailure()
                ? HttpExecutor.Retry.ALWAYS
                : HttpExecutor.Retry.BUSY_OR_NOT_SENT;
        // Own-token requests skip the host check and the cache, and are never renewed after a 401.
        if (request.hasOwnToken()) {
            // The caller's token is sent as is, without a client certificate.
            return new ServiceResponse(send(request, "Bearer " + request.ownToken(), null, retry, deadline(request)));
        }
        // The host is checked before any token is fetched, so a refused URL never causes a token
        // request. Without a prior initialize, requireInfo throws IllegalStateException instead.
        checkHost(requireInfo(info), request.getUrl());
        var token = cache.get(info, request.getScopes(), fetcher);
        // One deadline covers the request and a renewed request.
        var deadline = deadline(request);
        var response = send(request, token.toAuthorizationHeader(), info, retry, deadline);
        // Example: a token issued 30 seconds ago that gets a 401 is not renewed, and the 401 is
        // returned. At 90 seconds it is renewed if time remains. A deadline of 0 means none, and
        // the subtraction keeps the nanoTime comparison correct across overflow.
        if (response.getStatus() == 401
                && oldEnoughToRenew(token)
                && (deadline == 0 || deadline - System.nanoTime() > 0)) {
            // The refused token is passed along with the ClientInfo and scopes.
            token = cache.renew(info, request.getScopes(), token, fetcher);
            // The second response is returned whatever its status; there is no further renewal.
            response = send(request, token.toAuthorizationHeader(), info, retry, deadline);
        }
        return new ServiceResponse(response);
    }

    /** Refuses a URL whose host {@link ClientInfo} doesn't allow, before a token is attached to it. */
    private static void checkHost(ClientInfo info, String url) {
        String host;
        try {
            // A URL that doesn't parse, or one without a host, leaves host null, and
            // allowsHost(null) decides.
            host = new URI(url).getHost();
        } catch (URISyntaxException e) {
            host = null;
        }
        if (!info.allowsHost(host)) {
            // String.valueOf turns a null host into "null" in the message.
            throw new IllegalArgumentException("Host " + Strings.safe(String.valueOf(host))
                    + " isn't an allowed host for " + info.label() + " (ClientInfo.allowedHost)");
        }
    }

    /** The executor this client sends requests through. */
    HttpExecutor executor() {
        return http;
    }

    /** True when the token was issued at least {@code minTokenAgeForRenewal} ago. */
    private boolean oldEnoughToRenew(AccessToken t) {
        // !isAfter includes equality, so a token exactly 60 seconds old counts as old enough. The
        // age is measured against the system clock.
        return !t.getIssuedAt().plus(minTokenAgeForRenewal).isAfter(Instant.now());
    }

    /**
     * The nano-time deadline from the request's own timeout, or else from the executor's call
     * timeout.
     */
    private long deadline(ServiceRequest request) {
        // Example: a 5-second request timeout gives nanoTime + 5,000,000,000. The request's own
        // timeout wins over the executor's call timeout.
        return request.getTimeout() != null
                ? System.nanoTime() + request.getTimeout().toNanos()
                : http.deadlineFromNow();
    }

    private HttpResponse send(ServiceRequest request, String auth, ClientInfo info, HttpExecutor.Retry retry,
            long deadline) {
        // The request's headers are copied into a new map, and put replaces any Authorization
        // header the caller supplied.
        Map<String, String> headers = new LinkedHashMap<>(request.headersToSend());
        headers.put("Authorization", auth);
        var body = request.getBody();
        var entityCarrying = "POST".equals(request.getMethod()) || "PATCH".equals(request.getMethod());
        if (body == null && (entityCarrying || "PUT".equals(request.getMethod()))) {
            // POST, PATCH and PUT always carry a body, empty when none was given.
            body = new byte[0];
        }
        var base = new HttpRequest(request.getMethod(), request.getUrl(), headers, body)
                .withMaxResponseBytes(maxResponseBytes)
                .withClientCertificate(info == null ? null : info.getClientCertificate());
        // POST and PATCH are not resent.
        var toSend = entityCarrying ? base.notResendable() : base;
        // Every attempt the executor makes receives this same prepared request object.
        return http.execute(new Supplier<>() {
            @Override
            public HttpRequest get() {
                return toSend;
            }
        }, retry, deadline);
    }

    /**
     * The current token for the instance's {@link ClientInfo} and the given scopes: fetched when needed,
     * otherwise served from the cache.
     *
     * @param scopes scopes needed
     * @return the token
     */
    public AccessToken token(String... scopes) {
        checkOpen();
        // Varargs become the scope list; unlike request(), no host check is done here.
        return cache.get(requireInfo(clientInfo), Arrays.asList(scopes), fetcher);
    }

    /**
     * Closes this instance: later calls fail. Does not affect other instances, the shared token
     * cache or the shared network components.
     */
    @Override
    public void close() {
        // Only sets the flag: any request already running finishes, and no resources are released.
        closed = true;
    }

    private void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This OAuthServiceClient is closed");
        }
    }

    /**
     * Builds {@link OAuthServiceClient} with chosen network limits.
     *
     * <p>Clients with the default settings share the default network components; clients with other
     * settings share components with clients built with the same settings.
     */
    public static final class Builder {

        /**
         * Left unchanged, these defaults make build() return a client on the default components.
         */
        private Duration connectTimeout = CONNECT_TIMEOUT;
        private Duration readTimeout = READ_TIMEOUT;
        private Duration callTimeout = CALL_TIMEOUT;
        private int retries = RETRIES;
        private int maxResponseBytes = MAX_RESPONSE_BYTES;

        private Builder() {}

        /**
         * @param connectTimeout limit for establishing the connection
         * @return this builder
         */
        public Builder connectTimeout(Duration connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        /**
         * @param readTimeout limit for waiting for a read
         * @return this builder
         */
        public Builder readTimeout(Duration readTimeout) {
            this.readTimeout = readTimeout;
            return this;
        }

        /**
         * @param callTimeout whole-call timeout that covers every attempt and backoff
         * @return this builder
         */
        public Builder callTimeout(Duration callTimeout) {
            this.callTimeout = callTimeout;
            return this;
        }

        /**
         * @param retries transient-failure retries, 0 to 10
         * @return this builder
         */
        public Builder retries(int retries) {
            this.retries = retries;
            return this;
        }

        /**
         * @param maxResponseBytes limit for the body size of a service response, 1 KB to 256 MB
         * @return this builder
         */
        public Builder maxResponseBytes(int maxResponseBytes) {
            this.maxResponseBytes = maxResponseBytes;
            return this;
        }

        /**
         * Builds a client with the configured settings.
         *
         * @return configured client
         * @throws IllegalArgumentException if any limit is out of range
         */
        public OAuthServiceClient build() {
            List<String> problems = new ArrayList<>();
            checkPositive("connectTimeout", connectTimeout, problems);
            checkPositive("readTimeout", readTimeout, problems);
            checkPositive("callTimeout", callTimeout, problems);
            // All problems are gathered before throwing. Example: callTimeout zero and retries 11
            // give "callTimeout must be positive; retries must be 0 to 10" in one message.
            if (retries < 0 || retries > MAX_RETRIES) {
                problems.add("retries must be 0 to " + MAX_RETRIES);
            }
            if (maxResponseBytes < MIN_RESPONSE_BYTES || maxResponseBytes > MAX_RESPONSE_BYTES_LIMIT) {
                problems.add("maxResponseBytes must be 1 KB to 256 MB");
            }
            if (!problems.isEmpty()) {
                throw new IllegalArgumentException("Invalid OAuthServiceClient settings: " + String.join("; ", problems));
            }
            // maxResponseBytes is left out of this test because it is held per client, so a custom
            // size still shares the default components.
            if (connectTimeout.equals(CONNECT_TIMEOUT)
                    && readTimeout.equals(READ_TIMEOUT)
                    && callTimeout.equals(CALL_TIMEOUT)
                    && retries == RETRIES) {
                return new OAuthServiceClient(
                        Shared.CACHE, Shared.DEFAULTS.fetcher, Shared.DEFAULTS.http, maxResponseBytes);
            }
            var components = Shared.forSettings(connectTimeout, readTimeout, callTimeout, retries);
            return new OAuthServiceClient(
                    Shared.CACHE, components.fetcher, components.http, maxResponseBytes);
        }

        private static void checkPositive(String name, Duration d, List<String> problems) {
            // A null duration is reported as a problem here instead of failing later.
            if (d == null || d.isNegative() || d.isZero()) {
                problems.add(name + " must be positive");
            }
        }
    }

    private static ClientInfo requireInfo(ClientInfo info) {
        if (info == null) {
            // Reached by request() and token() when initialize hasn't been called and the request
            // carries no token of its own.
            throw new IllegalStateException("Call initialize(clientInfo) first, or pass your own token");
        }
        return info;
    }
}
