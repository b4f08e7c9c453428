/*
 * Sends requests through an HttpTransport and retries them. On each attempt it asks the supplier
 * for a fresh request and refuses it if the URL or a header fails validation or the thread is
 * interrupted. It then narrows the request timeout to what is left of one absolute deadline, and
 * the Retry policy decides whether a status or an IOException is retried. Pauses come from a
 * doubling backoff capped at MAX_RETRY_AFTER_MS, or from a server's Retry-After, and go through a
 * replaceable Sleeper. A retry starts only if its whole pause fits before the deadline.
 */
package io.obronia.oauthclient;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.time.Clock;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

/**
 * Shared request execution: the URL and header guards, the interrupt check,
 * retry and backoff around the transport, and the absolute deadline.
 */
final class HttpExecutor {

    /** Pauses a worker between retry attempts. */
    interface Sleeper {
        void sleep(long millis) throws InterruptedException;
    }

    /**
     * Which failures are retried, given how much of the request may already
     * have reached the server.
     */
    enum Retry {
        /** Never send the request twice. */
        NEVER,
        /**
         * Retry 429, and 503 with a {@code Retry-After} header; a transport
         * failure only when the request was certainly not sent.
         */
        IF_NOT_PROCESSED,
        /**
         * Retry 429 or 503 only with a {@code Retry-After} header; a transport
         * failure only when the request was certainly not sent.
         */
        BUSY_OR_NOT_SENT,
        /** Retry 429, every 5xx and transport failures. */
        ALWAYS
    }

    /**
     * The default Sleeper, backed by Thread.sleep; the constructor accepts any other Sleeper in
     * its place.
     */
    static final Sleeper THREAD_SLEEPER = new Sleeper() {
        @Override
        public void sleep(long millis) throws InterruptedException {
            Thread.sleep(millis);
        }
    };

    /**
     * A {@code Retry-After} longer than this is returned as a response instead of
     * slept through. The backoff itself never grows past the same bound.
     */
    static final long MAX_RETRY_AFTER_MS = 30_000L;

    private static final Logger LOG = Logger.getLogger(HttpExecutor.class.getName());

    /** RFC 7230 token: what a header <em>name</em> may contain. */
    private static final Pattern HEADER_NAME = Pattern.compile("[!#$%&'*+.^_`|~0-9A-Za-z-]+");

    /** Control characters a header <em>value</em> may not contain: CR, LF and the other C0 ones allow splitting. */
    private static final Pattern HEADER_VALUE_CTL = Pattern.compile("[\\x00-\\x08\\x0a-\\x1f\\x7f]");

    private final HttpTransport transport;
    private final int maxRetries;
    private final long backoffMs;
    private final Sleeper sleeper;
    private final long callTimeoutNanos;
    private final Clock clock;

    HttpExecutor(HttpTransport transport, int maxRetries, Duration backoff, Sleeper sleeper, Duration callTimeout) {
        this(transport, maxRetries, backoff, sleeper, callTimeout, Clock.systemUTC());
    }

    HttpExecutor(HttpTransport transport, int maxRetries, Duration backoff, Sleeper sleeper,
                 Duration callTimeout, Clock clock) {
        this.transport = transport;
        this.maxRetries = maxRetries;
        this.backoffMs = backoff.toMillis();
        this.sleeper = sleeper;
        // Null means unbounded and is stored as 0. Any other timeout is kept at 1 ns or more, so
        // Duration.ZERO still gives a bounded call instead of falling into the 0-means-unbounded
        // case.
        this.callTimeoutNanos = callTimeout == null ? 0L : Math.max(1L, callTimeout.toNanos());
        // Used only to turn an HTTP-date Retry-After into a wait.
        this.clock = clock;
    }

    /** Absolute deadline ({@link System#nanoTime()} base) for a call starting now, or {@code 0} when unbounded. */
    long deadlineFromNow() {
        return callTimeoutNanos == 0L ? 0L : System.nanoTime() + callTimeoutNanos;
    }

    /**
     * Executes requests produced by {@code requests.get()} under the retry policy,
     * with exponential backoff and honoring {@code Retry-After} on retryable
     * statuses; every other answer is returned immediately. The request timeout is
     * refreshed from the absolute {@code deadline} before each attempt, and a pause
     * that would not fit before the deadline ends the retries.
     *
     * <p>{@code deadline} is in {@link System#nanoTime()} base, or {@code 0} for
     * none, so one deadline can be shared across several calls.</p>
     */
    HttpResponse execute(Supplier<HttpRequest> requests, Retry retry) {
        return execute(requests, retry, deadlineFromNow());
    }

    HttpResponse execute(Supplier<HttpRequest> requests, Retry retry, long deadline) {
        // Example: maxRetries 2 allows 3 attempts under every policy except NEVER, which always
        // allows one.
        int attempts = retry == Retry.NEVER ? 1 : maxRetries + 1;
        // With a 500 ms backoff the pauses run 500, 1000, 2000 and so on up to 30000 ms. A backoff
        // above the bound starts at the bound.
        long delay = Math.min(backoffMs, MAX_RETRY_AFTER_MS);
        for (int attempt = 1; ; attempt++) {
            HttpRequest request = requests.get();
            // Checked on every attempt because the supplier may build a different request each
            // time. A rejected request throws at once and is never retried.
            String problem = ClientInfo.urlProblem(request.getUrl());
            if (problem != null) {
                throw new OAuthServiceException("Refusing to send request: URL " + problem);
            }
            String badHeader = headerProblem(request.getHeaders());
            if (badHeader != null) {
                throw new OAuthServiceException("Refusing to send request: " + request + ": " + badHeader);
            }
            // Checked before every send, including sends after a pause, so an interrupted thread
            // never starts a new attempt.
            if (Thread.currentThread().isInterrupted()) {
                // The interrupt is left set for the caller.
                throw new OAuthServiceException("Interrupted before sending " + request,
                        new InterruptedIOException("the calling thread is interrupted"));
            }
            if (deadline != 0L) {
                // Each attempt gets only the time that is left. Once the deadline has passed, the
                // timeout becomes 1 ns rather than zero or negative.
                request = request.withTimeout(Duration.ofNanos(Math.max(1L, deadline - System.nanoTime())));
            }
            try {
                HttpResponse response = transport.execute(request);
                int status = response.getStatus();
                long requested = retryAfterMillis(response.header("Retry-After"));
                // requested is -1 when there is no parseable Retry-After, so askedToWait tells a
                // real request to wait, even one of 0 ms, apart from a missing header.
                boolean askedToWait = requested >= 0;
                boolean retryStatus;
                // Example: a 503 without Retry-After is retried only under ALWAYS. A 429 without
                // it is retried under IF_NOT_PROCESSED and ALWAYS but not under BUSY_OR_NOT_SENT.
                // A 500 is retried only under ALWAYS.
                switch (retry) {
                    case NEVER:
                        retryStatus = false;
                        break;
                    case IF_NOT_PROCESSED:
                        retryStatus = status == 429 || (status == 503 && askedToWait);
                        break;
                    case BUSY_OR_NOT_SENT:
                        retryStatus = (status == 429 || status == 503) && askedToWait;
                        break;
                    case ALWAYS:
                    default:
                        retryStatus = status == 429 || status >= 500;
                        break;
                }
                // On the last attempt the retryable status itself is returned, not an exception.
                if (!retryStatus || attempt >= attempts) {
                    return response;
                }
                // A server asking for a longer pause than the bound gets its
                // response returned instead of slept through.
                if (askedToWait && requested > MAX_RETRY_AFTER_MS) {
                    return response;
                }
                // A server's Retry-After replaces the backoff for this pause, but delay still
                // doubles, so a later pause without the header is longer.
                long wait = askedToWait ? requested : delay;
                if (!timeLeft(deadline, wait)) {
                    // No budget left for the pause: return the status instead.
                    return response;
                }
                LOG.log(Level.FINE, "Attempt {0} of {1} returned HTTP {2}; retrying in {3} ms",
                        new Object[]{attempt, request.toString(), status, wait});
                // pause throws on interrupt, which ends the loop with the interrupt flag set
                // again.
                pause(wait);
                delay = next(delay);
            } catch (IOException e) {
                // Counts a SocketTimeoutException anywhere in the cause chain, not only at the
                // top.
                boolean timedOut = timedOut(e);
                // Unless every failure may be retried, only what the transport
                // proved unsent is retried. A timeout is retried only when the
                // request was not sent and a deadline bounds the call, and the
                // full pause must fit before the deadline.
                boolean retryable = attempt < attempts
                        && !interrupted(e)
                        && !tlsHandshakeFailed(e)
                        && (retry == Retry.ALWAYS || notSent(e))
                        && (!timedOut || (notSent(e) && deadline != 0L))
                        && timeLeft(deadline, delay);
                // Example: under IF_NOT_PROCESSED a RequestNotSentException is retried and any
                // other IOException is not. Under ALWAYS both are retried, but a
                // SocketTimeoutException that is not a RequestNotSentException still is not. An
                // interrupt or a TLS handshake failure always ends the call.
                if (!retryable) {
                    throw new OAuthServiceException("Request failed: " + request + ": " + Strings.safe(e.toString()), e);
                }
                LOG.log(Level.FINE, "Attempt {0} of {1} failed: {2}",
                        new Object[]{attempt, request.toString(), Strings.safe(e.toString())});
                // Transport failures always use the backoff, because there is no response that
                // could carry a Retry-After.
                pause(delay);
                delay = next(delay);
            }
        }
    }

    /** Whether a retry that needs {@code pauseMs} of waiting still fits in the budget. */
    private static boolean timeLeft(long deadline, long pauseMs) {
        // Subtracting before comparing keeps the test correct even when nanoTime values wrap.
        // Example: with 200 ms left, a 250 ms pause gives false; with no deadline the result is
        // always true.
        return deadline == 0L
                || deadline - System.nanoTime() - TimeUnit.MILLISECONDS.toNanos(pauseMs) > 0L;
    }

    /** Whether the failure proves the server never received the request. */
    static boolean notSent(IOException e) {
        return e instanceof RequestNotSentException;
    }

    private static boolean timedOut(Throwable e) {
        for (Throwable c = e; c != null; c = c.getCause()) {
            if (c instanceof SocketTimeoutException) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether a TLS handshake failure is in the cause chain; such a failure is
     * not retried.
     */
    static boolean tlsHandshakeFailed(Throwable e) {
        for (Throwable c = e; c != null; c = c.getCause()) {
            if (c instanceof SSLHandshakeException) {
                return true;
            }
        }
        return false;
    }

    private static boolean interrupted(Throwable e) {
        for (Throwable c = e; c != null; c = c.getCause()) {
            // SocketTimeoutException extends InterruptedIOException, so it is excluded here and a
            // timeout is not taken for an interrupt. The thread's own flag is checked last.
            if (c instanceof InterruptedException
                    || (c instanceof InterruptedIOException && !(c instanceof SocketTimeoutException))) {
                return true;
            }
        }
        return Thread.currentThread().isInterrupted();
    }

    private static long next(long delay) {
        // delay never exceeds the bound, so doubling it cannot overflow.
        return Math.min(delay * 2, MAX_RETRY_AFTER_MS);
    }

    /**
     * Parses a {@code Retry-After} header (delay-seconds or HTTP-date). Returns
     * {@code -1} when absent or unparseable.
     */
    private long retryAfterMillis(String header) {
        return retryAfterMillis(header, clock);
    }

    static long retryAfterMillis(String header, Clock clock) {
        if (header == null) {
            return -1;
        }
        String value = header.trim();
        try {
            // A value beyond the range is capped, not read as unparseable.
            long seconds = Math.max(0, Long.parseLong(value));
            return seconds > Long.MAX_VALUE / 1000 ? Long.MAX_VALUE : seconds * 1000;
        } catch (NumberFormatException e) {
            // Not a number: try an HTTP-date.
        }
        try {
            // An HTTP-date already in the past gives 0, so the retry follows at once.
            // ArithmeticException covers dates whose epoch milliseconds overflow a long.
            ZonedDateTime at = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME);
            return Math.max(0, at.toInstant().toEpochMilli() - clock.millis());
        } catch (DateTimeParseException | ArithmeticException unreadable) {
            return -1;
        }
    }

    /**
     * Describes the first request header whose name is not an RFC 7230 token or
     * whose value is missing or carries control characters, or returns
     * {@code null} when all are valid.
     */
    static String headerProblem(Map<String, String> headers) {
        for (Map.Entry<String, String> h : headers.entrySet()) {
            String name = h.getKey();
            if (name == null || !HEADER_NAME.matcher(name).matches()) {
                return "header name " + Strings.safe(String.valueOf(name)) + " is not a valid HTTP header name";
            }
            String value = h.getValue();
            // Tab is the one C0 character allowed in a value. The message names the header but
            // never includes its value, which could hold a credential such as an Authorization
            // token.
            if (value == null || HEADER_VALUE_CTL.matcher(value).find()) {
                return "header " + name + " has a value with characters not allowed in an HTTP header (a line break?)";
            }
        }
        return null;
    }

    private void pause(long millis) {
        if (millis <= 0) {
            return;
        }
        try {
            sleeper.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before throwing, because catching
            // InterruptedException clears it.
            Thread.currentThread().interrupt();
            throw new OAuthServiceException("Interrupted while waiting to retry", e);
        }
    }
}
