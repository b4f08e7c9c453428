/*
 * Sends HTTPS requests with HttpsURLConnection, the transport every client is built on. execute
 * hands PATCH, which HttpURLConnection can't send, to a Java11PatchTransport made on first use with
 * the same settings. For the other methods it merges the transport's and the request's timeouts
 * into one limit, takes a per-host slot, connects through a TLS socket factory built once per
 * ClientKey, writes the body in fixed-length streaming mode, and reads the status, headers and a
 * size-capped body, error statuses included. A failure to connect is a RequestNotSentException.
 * The per-host slots are static and shared with Java11PatchTransport through acquire and release.
 */
package io.obronia.oauthclient;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

/**
 * Sends requests with {@link HttpsURLConnection}:
 * <ul>
 *   <li>one limit per request, the shorter of the transport's request timeout and the request's
 *       own; the connect and read timeouts never exceed what is left of it;</li>
 *   <li>at most {@link #maxPerHost()} requests at once to one host;</li>
 *   <li>the request's client certificate is presented in the TLS handshake, the host name is
 *       verified and redirects are not followed;</li>
 *   <li>a body is sent in fixed-length streaming mode, so HttpURLConnection never resends it on
 *       its own;</li>
 *   <li>4xx and 5xx come back as a response; the body is limited in size.</li>
 * </ul>
 */
final class UrlConnectionTransport implements HttpTransport {

    /** The whole-request limit of the default token client, and the default call timeout. */
    static final Duration DEFAULT_REQUEST_TIMEOUT = Duration.ofSeconds(60);

    /** The body cap for a request that sets none, here and in Java11PatchTransport: 4 MiB. */
    static final int DEFAULT_MAX_RESPONSE_BYTES = 4 * 1024 * 1024;

    /** Guards IN_USE and maxPerHost; waiting acquirers wait on it. */
    private static final Object SLOTS = new Object();

    /** Requests running per host key; a host with none has no entry. */
    private static final Map<String, Integer> IN_USE = new HashMap<>();

    private static int maxPerHost = 20;

    /** Zero when unset; HttpURLConnection reads 0 as no timeout. */
    private final long connectTimeoutMs;
    private final long readTimeoutMs;
    /** Zero or less when the transport sets no whole-request limit of its own. */
    private final long requestTimeoutMs;
    /** Null to use the JVM defaults. */
    private final TrustManager[] trustManagers;
    /** Socket factories per ClientKey instance, compared by identity as in Java11PatchTransport. */
    private final Cache<ClientKey, SSLSocketFactory> withCertificate =
            Caffeine.newBuilder().weakKeys().maximumSize(Java11PatchTransport.MAX_CERTIFICATE_CLIENTS).build();
    /**
     * Built on first use rather than here, so a trust store set after this transport was made is
     * still honoured.
     */
    private SSLSocketFactory plain;
    private Java11PatchTransport patch;

    /**
     * A null {@code requestTimeout} sets no whole-request limit of its own (the request's timeout
     * still applies); null {@code trustManagers} means the JVM's defaults.
     */
    UrlConnectionTransport(Duration connectTimeout, Duration readTimeout, Duration requestTimeout,
                           TrustManager[] trustManagers) {
        this.connectTimeoutMs = connectTimeout == null ? 0 : connectTimeout.toMillis();
        this.readTimeoutMs = readTimeout == null ? 0 : readTimeout.toMillis();
        this.requestTimeoutMs = requestTimeout == null ? 0 : requestTimeout.toMillis();
        this.trustManagers = trustManagers == null ? null : trustManagers.clone();
    }

    @Override
    public HttpResponse execute(HttpRequest request) throws IOException {
        if ("PATCH".equals(request.getMethod())) {
            // Java11PatchTransport merges the limits and takes the host slot itself.
            return patchTransport().execute(request);
        }
        // The same merge as Java11PatchTransport: a request timeout of zero or below becomes 1 ms.
        long limitMs = requestTimeoutMs;
        if (request.getTimeout() != null) {
            long left = Math.max(1, request.getTimeout().toMillis());
            limitMs = limitMs <= 0 ? left : Math.min(limitMs, left);
        }
        long deadline = limitMs > 0 ? System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(limitMs) : 0;
        String host = hostKey(request.getUrl());
        if (limitMs > 0) {
            // Outside the try, so a failed acquire releases nothing.
            acquire(host, deadline, limitMs);
        }
        try {
            return send(request, host, deadline, limitMs);
        } finally {
            if (limitMs > 0) {
                release(host);
            }
        }
    }

    private HttpResponse send(HttpRequest request, String host, long deadline, long limitMs) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) new URL(request.getUrl()).openConnection();
        // A connection of its own gets a socket factory of its own: pooled connections are kept
        // per factory, so none of them can be picked.
        c.setSSLSocketFactory(request.isOwnConnection()
                ? Tls.context(request.getClientCertificate(), trustManagers).getSocketFactory()
                : socketFactory(request.getClientCertificate()));
        // A verifier whose answer is no leaves the host name check to the JDK's own, strict one.
        c.setHostnameVerifier((name, session) -> false);
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(timeoutMs(connectTimeoutMs, deadline));
        c.setReadTimeout(timeoutMs(readTimeoutMs, deadline));
        c.setRequestMethod(request.getMethod());
        for (Map.Entry<String, String> h : request.getHeaders().entrySet()) {
            c.setRequestProperty(h.getKey(), h.getValue());
        }
        byte[] body = request.getBody();
        if (body != null) {
            c.setDoOutput(true);
            // Streaming turns off HttpURLConnection's silent resend of a request whose answer
            // didn't arrive; it also drops the body of a 401, which then comes back empty.
            c.setFixedLengthStreamingMode(body.length);
        }
        boolean done = false;
        try {
            try {
                c.connect();
            } catch (IOException e) {
                // Refused, unknown host, TLS handshake or host name failure, connect timeout:
                // nothing was sent.
                throw new RequestNotSentException("Could not connect to " + Strings.safe(host) + ": " + e, e);
            }
            if (body != null) {
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body);
                }
            }
            // getResponseCode answers 4xx and 5xx too, where getInputStream would throw.
            int status = c.getResponseCode();
            if (status < 0) {
                throw new IOException("No valid HTTP response from " + Strings.safe(host));
            }
            int max = request.getMaxResponseBytes() > 0 ? request.getMaxResponseBytes() : DEFAULT_MAX_RESPONSE_BYTES;
            byte[] read = read(status >= 400 ? c.getErrorStream() : c.getInputStream(), max, deadline, limitMs);
            done = true;
            return new HttpResponse(status, c.getHeaderFields(), read);
        } finally {
            // A failed exchange, or one that asked for its own connection, doesn't stay pooled.
            if (!done || request.isOwnConnection()) {
                c.disconnect();
            }
        }
    }

    /** {@code configuredMs} (0 for none), cut to what is left before {@code deadline}, at least 1 ms. */
    private static int timeoutMs(long configuredMs, long deadline) {
        long ms = configuredMs;
        if (deadline != 0) {
            long left = Math.max(1, TimeUnit.NANOSECONDS.toMillis(deadline - System.nanoTime()));
            ms = ms <= 0 ? left : Math.min(ms, left);
        }
        return (int) Math.min(ms, Integer.MAX_VALUE);
    }

    /** Reads the whole body, failing past {@code max} bytes or once the deadline has passed. */
    private static byte[] read(InputStream in, int max, long deadline, long limitMs) throws IOException {
        if (in == null) {
            return null;
        }
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                // A body exactly at the cap passes.
                if (out.size() + n > max) {
                    throw new IOException("Response body exceeds " + max + " bytes");
                }
                out.write(buffer, 0, n);
                // Each read is bounded by the read timeout; this bounds the sum of them.
                if (deadline != 0 && deadline - System.nanoTime() <= 0) {
                    throw new SocketTimeoutException("Request took longer than " + limitMs + " ms");
                }
            }
            return out.toByteArray();
        }
    }

    /** The socket factory for requests with this certificate, or none; built once and reused. */
    private synchronized SSLSocketFactory socketFactory(ClientKey certificate) {
        if (certificate != null) {
            return withCertificate.get(certificate, key -> Tls.context(key, trustManagers).getSocketFactory());
        }
        if (plain == null) {
            plain = Tls.context(null, trustManagers).getSocketFactory();
        }
        return plain;
    }

    private synchronized Java11PatchTransport patchTransport() {
        if (patch == null) {
            patch = new Java11PatchTransport(connectTimeoutMs, requestTimeoutMs, trustManagers);
        }
        return patch;
    }

    /** A daemon thread of that name. */
    static Thread daemon(Runnable runnable, String name) {
        Thread t = new Thread(runnable, name);
        t.setDaemon(true);
        return t;
    }

    /** {@code scheme://host:port} in lower case, with the scheme's default port filled in. */
    static String hostKey(String url) {
        URI u = URI.create(url);
        String scheme = u.getScheme() == null ? "" : u.getScheme().toLowerCase(Locale.ROOT);
        int port = u.getPort() >= 0 ? u.getPort() : "http".equals(scheme) ? 80 : 443;
        return scheme + "://" + String.valueOf(u.getHost()).toLowerCase(Locale.ROOT) + ":" + port;
    }

    /**
     * Takes one of the host's {@link #maxPerHost()} slots, waiting until one frees or the
     * {@link System#nanoTime()} {@code deadline} passes.
     *
     * @throws RequestNotSentException when the deadline passes first
     * @throws InterruptedIOException when interrupted while waiting (the flag is set again)
     */
    static void acquire(String hostKey, long deadline, long limitMs) throws IOException {
        synchronized (SLOTS) {
            while (IN_USE.getOrDefault(hostKey, 0) >= maxPerHost) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    throw new RequestNotSentException("No free connection to " + Strings.safe(hostKey) + " within "
                            + limitMs + " ms: at most " + maxPerHost + " requests run at once per host",
                            new SocketTimeoutException("Waited " + limitMs + " ms for a connection slot"));
                }
                try {
                    TimeUnit.NANOSECONDS.timedWait(SLOTS, left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException("Interrupted while waiting for a connection to " + Strings.safe(hostKey));
                }
            }
            IN_USE.merge(hostKey, 1, Integer::sum);
        }
    }

    /** Gives back a slot taken by {@link #acquire}. */
    static void release(String hostKey) {
        synchronized (SLOTS) {
            IN_USE.computeIfPresent(hostKey, (k, n) -> n <= 1 ? null : n - 1);
            SLOTS.notifyAll();
        }
    }

    /** Sets the most requests that run at once per host, for requests waiting and to come. */
    static void setMaxPerHost(int max) {
        if (max < 1) {
            throw new IllegalArgumentException("The maximum of requests per host must be at least 1");
        }
        synchronized (SLOTS) {
            maxPerHost = max;
            // A raised limit lets waiting requests go at once.
            SLOTS.notifyAll();
        }
    }

    /** The most requests that run at once per host; 20 unless set. */
    static int maxPerHost() {
        synchronized (SLOTS) {
            return maxPerHost;
        }
    }

    /** Whether this runtime has {@code java.net.http.HttpClient}, which sends PATCH. */
    static boolean patchSupported() {
        try {
            Class.forName("java.net.http.HttpClient");
            return true;
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }
}
