/*
 * Sends one HTTP request through java.net.http and returns its status, headers and body, with the
 * whole exchange bounded by a single deadline and the body bounded in size. execute first merges
 * the transport and request timeouts into one limit and rejects JVM settings that the class
 * comment rules out. It then takes the per-host slot that UrlConnectionTransport also uses and
 * builds the java.net.http request. It sends that request asynchronously and waits until the
 * deadline, aborting the exchange if the deadline passes or the thread is interrupted. Clients
 * come from clientFor: one shared client without a certificate, or a cached one per ClientKey, all
 * built by newClient on the shared THREADS pool. LimitedBody is the body subscriber for every
 * response; the execute thread aborts it through an AtomicReference.
 */
package io.obronia.oauthclient;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpTimeoutException;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Flow;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;

/**
 * Sends requests (used for PATCH) with {@code java.net.http}:
 * <ul>
 *   <li>HTTP/1.1 only, redirects are not followed, and the host name is verified.</li>
 *   <li>The request is refused if the system property {@code jdk.httpclient.enableAllMethodRetry}
 *       is {@code true}, since Java could then resend it.</li>
 *   <li>The request is refused if the default {@link ProxySelector} chooses a SOCKS proxy for it,
 *       since {@code java.net.http} can't use one and would connect directly.</li>
 *   <li>One wall-clock deadline covers the whole request; at that deadline the send is cancelled.</li>
 *   <li>The response body is limited in size.</li>
 * </ul>
 */
final class Java11PatchTransport implements HttpTransport {

    /** At most this many clients with a client certificate are cached. */
    static final long MAX_CERTIFICATE_CLIENTS = 50;

    /** The threads this transport uses; idle ones end after 30 s. */
    private static final ExecutorService THREADS =
            new ThreadPoolExecutor(0, Integer.MAX_VALUE, 30L,
                    TimeUnit.SECONDS, new SynchronousQueue<>(),
                    r -> UrlConnectionTransport.daemon(r, "oauth-service-client-http-patch"));

    /**
     * Null when the configured connect timeout is zero or negative; newClient then leaves the
     * builder's connect timeout unset.
     */
    private final Duration connectTimeout;
    /**
     * Zero or negative means the transport sets no limit, so execute uses only the request's own
     * timeout, if it has one.
     */
    private final long requestTimeoutMs;
    /** Null to use the JVM defaults. */
    private final TrustManager[] trustManagers;
    /**
     * Built once, in the constructor, and used for every request that carries no client
     * certificate.
     */
    private final HttpClient plain;
    /**
     * weakKeys makes Caffeine compare keys by identity, so each distinct ClientKey instance gets
     * its own client; beyond 50 entries, older clients are evicted and are rebuilt on the next
     * use.
     */
    private final Cache<ClientKey, HttpClient> withCertificate =
            Caffeine.newBuilder().weakKeys().maximumSize(MAX_CERTIFICATE_CLIENTS).build();

    /**
     * For example, a connectTimeoutMs of 0 gives clients with no connect timeout. Cloning copies
     * the array but not the managers in it, so later writes to the caller's array have no effect
     * here.
     */
    Java11PatchTransport(long connectTimeoutMs, long requestTimeoutMs, TrustManager[] trustManagers) {
        this.connectTimeout = connectTimeoutMs > 0 ? Duration.ofMillis(connectTimeoutMs) : null;
        this.requestTimeoutMs = requestTimeoutMs;
        this.trustManagers = trustManagers == null ? null : trustManagers.clone();
        // Must come after the field assignments above, because newClient reads connectTimeout and
        // trustManagers.
        this.plain = newClient(null);
    }

    /**
     * On a cache miss, Caffeine calls newClient once for that key; later calls with the same key
     * reuse the client it built.
     */
    HttpClient clientFor(ClientKey certificate) {
        return certificate == null ? plain : withCertificate.get(certificate, this::newClient);
    }

    private HttpClient newClient(ClientKey certificate) {
        SSLContext tls = Tls.context(certificate, trustManagers);
        SSLParameters params = tls.getDefaultSSLParameters();
        // With "HTTPS" identification, the TLS handshake checks the server's certificate against
        // the host name in the URI.
        params.setEndpointIdentificationAlgorithm("HTTPS");
        HttpClient.Builder b = HttpClient.newBuilder()
                .version(HttpClient.Version.HTTP_1_1)
                .followRedirects(HttpClient.Redirect.NEVER)
                .sslContext(tls)
                .sslParameters(params)
                .executor(THREADS);
        // The selector is read once, when the client is built, so a cached client keeps whichever
        // selector was the default at that time.
        ProxySelector proxies = ProxySelector.getDefault();
        if (proxies != null) {
            b.proxy(proxies);
        }
        if (connectTimeout != null) {
            b.connectTimeout(connectTimeout);
        }
        // The client is built on one of THREADS.
        try {
            // The caller blocks until the build finishes; an exception thrown while building
            // arrives wrapped in an ExecutionException.
            return THREADS.submit(b::build).get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get() cleared, so code further up the stack still
            // sees the interrupt.
            Thread.currentThread().interrupt();
            throw new OAuthServiceException("Interrupted while setting up the PATCH client", e);
        } catch (ExecutionException e) {
            // Unchecked failures are rethrown as they are; anything else is wrapped.
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause
                    : new OAuthServiceException("Cannot set up the PATCH client: " + cause, cause);
        }
    }

    private static void checkJvmSettings(URI uri) {
        // Read on every call, so a later change is seen.
        if (Boolean.parseBoolean(System.getProperty("jdk.httpclient.enableAllMethodRetry"))) {
            throw new OAuthServiceException(
                    "PATCH refused: the JVM-wide property jdk.httpclient.enableAllMethodRetry=true "
                            + "would let Java resend it");
        }
        ProxySelector proxies = ProxySelector.getDefault();
        if (proxies != null) {
            // One SOCKS entry anywhere in the list is enough to refuse, even if the list also
            // offers DIRECT or HTTP proxies.
            for (Proxy p : proxies.select(uri)) {
                if (p.type() == Proxy.Type.SOCKS) {
                    throw new OAuthServiceException("PATCH refused: a SOCKS proxy is configured, "
                            + "which java.net.http can't use, so it would connect directly");
                }
            }
        }
    }

    @Override
    public HttpResponse execute(HttpRequest request) throws IOException {
        // The shorter of the transport's and the request's timeout becomes one deadline for the
        // whole request; no socket timeout is set, and the send is cancelled at the deadline.
        long limitMs = requestTimeoutMs;
        if (request.getTimeout() != null) {
            // A request timeout of zero or below becomes 1 ms and does not mean "no limit". For
            // example, 10000 ms and a 3 s request timeout give 3000; 0 and 500 ms give 500.
            long left = Math.max(1, request.getTimeout().toMillis());
            limitMs = limitMs <= 0 ? left : Math.min(limitMs, left);
        }
        URI uri = URI.create(request.getUrl());
        // Runs before the host slot is taken, so a refused request never holds a slot.
        checkJvmSettings(uri);
        // 4 MiB unless the request sets its own limit.
        int maxBytes = request.getMaxResponseBytes() > 0 ? request.getMaxResponseBytes()
                : UrlConnectionTransport.DEFAULT_MAX_RESPONSE_BYTES;
        // A deadline of 0 stands for "no deadline", and every later check compares against 0.
        long deadline = limitMs > 0 ? System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(limitMs) : 0;

        // Shares UrlConnectionTransport's per-host limit, by the same key.
        String host = UrlConnectionTransport.hostKey(request.getUrl());
        if (limitMs > 0) {
            // Called outside the try, so a failing acquire skips the release. The finally block
            // releases only under the same limitMs > 0 condition, which keeps acquire and release
            // paired.
            UrlConnectionTransport.acquire(host, deadline, limitMs);
        }
        try {
            java.net.http.HttpRequest.Builder rb;
            try {
                byte[] body = request.getBody();
                rb = java.net.http.HttpRequest.newBuilder(uri)
                        .method(request.getMethod(), body == null
                                ? java.net.http.HttpRequest.BodyPublishers.noBody()
                                : java.net.http.HttpRequest.BodyPublishers.ofByteArray(body));
                for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
                    rb.header(h.getKey(), h.getValue());
                }
            } catch (IllegalArgumentException e) {
                // The builder throws IllegalArgumentException for a method, header name or header
                // value that java.net.http does not accept; that case surfaces here as an
                // IOException.
                throw new IOException("The request can't be sent with java.net.http "
                        + "(a header it doesn't allow?)");
            }
            if (deadline != 0) {
                // Gives java.net.http the remaining time, at least 1 ns, as its own timeout. If
                // that fires first, failure turns it into a SocketTimeoutException.
                rb.timeout(Duration.ofNanos(Math.max(1, deadline - System.nanoTime())));
            }
            // Set once the response headers arrive and the handler creates the subscriber. It is
            // still null if the wait ends before then, and abort then only cancels the future.
            AtomicReference<LimitedBody> reading = new AtomicReference<>();
            CompletableFuture<java.net.http.HttpResponse<byte[]>> answer =
                    clientFor(request.getClientCertificate()).sendAsync(rb.build(), info -> {
                LimitedBody b = new LimitedBody(maxBytes);
                reading.set(b);
                return b;
            });
            java.net.http.HttpResponse<byte[]> r;
            try {
                // Clamping at 0 makes an already-passed deadline time out at once.
                r = deadline == 0 ? answer.get()
                        : answer.get(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            } catch (TimeoutException e) {
                // On timeout the exchange is torn down before the exception is thrown; the message
                // reports the merged limit, not the time actually spent.
                abort(answer, reading.get());
                throw new SocketTimeoutException("Request took longer than " + limitMs + " ms");
            } catch (InterruptedException e) {
                abort(answer, reading.get());
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Interrupted while waiting for the response");
            } catch (ExecutionException e) {
                throw failure(e.getCause(), host);
            }
            // Returns the status code, the header map exactly as java.net.http gives it, and the
            // collected body.
            return new HttpResponse(r.statusCode(), r.headers().map(), r.body());
        } finally {
            if (limitMs > 0) {
                UrlConnectionTransport.release(host);
            }
        }
    }

    private static void abort(CompletableFuture<?> answer, LimitedBody body) {
        // Failing the subscriber first means that later body buffers are ignored by onNext's
        // isDone check.
        if (body != null) {
            body.abort();
        }
        answer.cancel(true);
    }

    private static IOException failure(Throwable cause, String host) {
        // Order matters: HttpConnectTimeoutException is a subclass of HttpTimeoutException, so it
        // must be tested here before the general timeout test below.
        if (cause instanceof HttpConnectTimeoutException
                || cause instanceof ConnectException || cause instanceof UnknownHostException
                || cause instanceof SSLHandshakeException) {
            // The connection failed, so nothing was sent.
            return new RequestNotSentException("Could not connect to " + host + ": " + cause, cause);
        }
        // Reached by the request timeout set from the deadline; it is reported as a timeout rather
        // than as a failure to connect.
        if (cause instanceof HttpTimeoutException) {
            SocketTimeoutException timeout = new SocketTimeoutException("Request timed out");
            timeout.initCause(cause);
            return timeout;
        }
        // Any other failure may come after the request was sent.
        return cause instanceof IOException ? (IOException) cause
                : new IOException(String.valueOf(cause), cause);
    }

    /** Collects the response body, failing once it exceeds the limit. */
    private static final class LimitedBody implements java.net.http.HttpResponse.BodySubscriber<byte[]> {
        private final int limit;
        private final ByteArrayOutputStream buf = new ByteArrayOutputStream();
        private final CompletableFuture<byte[]> result = new CompletableFuture<>();
        /**
         * Volatile because onSubscribe runs on a client thread while abort may run on the thread
         * that called execute.
         */
        private volatile Flow.Subscription subscription;

        LimitedBody(int limit) {
            this.limit = limit;
        }

        @Override
        public CompletionStage<byte[]> getBody() {
            return result;
        }

        @Override
        public void onSubscribe(Flow.Subscription s) {
            subscription = s;
            // Asks for all data at once, so the size limit is enforced in onNext and not through
            // backpressure.
            s.request(Long.MAX_VALUE);
        }

        @Override
        public void onNext(List<ByteBuffer> items) {
            // Once the result has failed, through the limit or abort, any further buffers are
            // dropped.
            if (result.isDone()) {
                return; // already failed or abandoned
            }
            for (ByteBuffer b : items) {
                int n = b.remaining();
                // A body exactly at the limit passes. With a limit of 4194304, 4194000 bytes
                // already held and a 400-byte buffer, the total 4194400 exceeds it, so the
                // subscription is cancelled.
                if (buf.size() + n > limit) {
                    subscription.cancel();
                    result.completeExceptionally(
                            new IOException("Response body exceeds " + limit + " bytes"));
                    return;
                }
                byte[] bytes = new byte[n];
                b.get(bytes);
                buf.write(bytes, 0, n);
            }
        }

        void abort() {
            // Reads the volatile field once. If abort runs before onSubscribe, there is nothing to
            // cancel and only the result is failed.
            Flow.Subscription s = subscription;
            if (s != null) {
                s.cancel();
            }
            result.completeExceptionally(new IOException("Request abandoned at its deadline"));
        }

        @Override
        public void onError(Throwable t) {
            // A CompletableFuture completes only once, so an error after a limit failure or an
            // abort leaves the first outcome in place.
            result.completeExceptionally(t);
        }

        @Override
        public void onComplete() {
            // Has no effect if the result already failed, for the same reason.
            result.complete(buf.toByteArray());
        }
    }
}
