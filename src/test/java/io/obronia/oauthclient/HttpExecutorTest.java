/*
 * HttpExecutor over a fake HttpTransport and Sleeper: each Retry policy, Retry-After, transport
 * failures, the deadline and interrupts.
 */
package io.obronia.oauthclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

/**
 * Drives HttpExecutor through a fake transport that counts sends and a sleeper that records each
 * wait in milliseconds. Retry decisions and backoff then show up as plain numbers, with no real
 * waiting.
 */
class HttpExecutorTest {

    /**
     * A fixed instant for the clock, so a Retry-After date turns into an exact delay.
     */
    private static final Instant NOW = Instant.parse("2026-01-01T00:00:00Z");
    /**
     * A supplier, so the executor can build a new request for each attempt.
     */
    private static final Supplier<HttpRequest> GET = () -> HttpRequest.get("https://h.example.com/x", Map.of());

    private final List<Long> sleeps = new ArrayList<>();
    private final AtomicInteger sent = new AtomicInteger();

    /**
     * A response with the given status, an optional Retry-After header and no body.
     */
    static HttpResponse status(int status, String retryAfter) {
        return new HttpResponse(status, retryAfter == null ? Map.of() : Map.of("Retry-After", List.of(retryAfter)), null);
    }

    /** Answers each attempt with the next of {@code answers} (a response or an IOException), the last repeating. */
    private HttpExecutor executor(Duration callTimeout, HttpExecutor.Sleeper sleeper, Object... answers) {
        // Resets the shared recorders, because one test builds several executors in turn.
        sleeps.clear();
        sent.set(0);
        // Two retries, so at most three sends; 100 ms is the first backoff wait.
        return new HttpExecutor(request -> {
            // Attempt n gets answers[n], clamped to the last entry. For example, with answers
            // (500, 200) the first try gets 500 and every later try gets 200.
            Object answer = answers[Math.min(sent.getAndIncrement(), answers.length - 1)];
            if (answer instanceof IOException) {
                throw (IOException) answer;
            }
            return (HttpResponse) answer;
        }, 2, Duration.ofMillis(100), sleeper, callTimeout, Clock.fixed(NOW, ZoneOffset.UTC));
    }

    /**
     * Passes null as the call timeout and records every sleep.
     */
    private HttpExecutor executor(Object... answers) {
        return executor(null, sleeps::add, answers);
    }

    @Test
    void eachRetryPolicy() {
        // Each row holds policy, status, Retry-After and expected sends. Three sends means both
        // retries were used; one send means the policy refused to retry. IF_NOT_PROCESSED retries
        // 429, but retries 503 only when Retry-After is present. BUSY_OR_NOT_SENT retries 503 with
        // '0' but not 429.
        Object[][] cases = {
                {HttpExecutor.Retry.NEVER, 503, "1", 1},
                {HttpExecutor.Retry.IF_NOT_PROCESSED, 429, null, 3},
                {HttpExecutor.Retry.IF_NOT_PROCESSED, 503, null, 1},
                {HttpExecutor.Retry.IF_NOT_PROCESSED, 503, "1", 3},
                {HttpExecutor.Retry.BUSY_OR_NOT_SENT, 429, null, 1},
                {HttpExecutor.Retry.BUSY_OR_NOT_SENT, 503, "0", 3},
                {HttpExecutor.Retry.ALWAYS, 500, null, 3},
                {HttpExecutor.Retry.ALWAYS, 404, null, 1},
        };
        for (Object[] c : cases) {
            // Once retries run out or are refused, the last response comes back as it is, not as
            // an exception.
            HttpResponse r = executor(status((Integer) c[1], (String) c[2])).execute(GET, (HttpExecutor.Retry) c[0]);
            assertEquals(c[1], r.getStatus());
            // The row's policy and status form the failure message, so a wrong count points at its
            // case.
            assertEquals(c[3], sent.get(), c[0] + " " + c[1]);
        }
        // Without Retry-After the backoff doubles.
        executor(status(500, null), status(500, null), status(200, null)).execute(GET, HttpExecutor.Retry.ALWAYS);
        // Two waits come before the third send: 100 ms, then twice that, 200 ms.
        assertEquals(List.of(100L, 200L), sleeps);
    }

    @Test
    void retryAfterInSecondsOrAsADateAndOver30SecondsReturned() {
        // A Retry-After of '2' replaces the 100 ms backoff with a 2000 ms wait.
        assertEquals(200, executor(status(429, "2"), status(200, null)).execute(GET, HttpExecutor.Retry.IF_NOT_PROCESSED).getStatus());
        assertEquals(List.of(2000L), sleeps);
        // An HTTP date five seconds after the clock's fixed instant gives 5000 ms.
        String date = DateTimeFormatter.RFC_1123_DATE_TIME.format(NOW.plusSeconds(5).atZone(ZoneOffset.UTC));
        executor(status(429, date), status(200, null)).execute(GET, HttpExecutor.Retry.IF_NOT_PROCESSED);
        assertEquals(List.of(5000L), sleeps);
        // A 31-second Retry-After is over the limit. The 429 comes back at once with no sleep,
        // even under ALWAYS.
        assertEquals(429, executor(status(429, "31"), status(200, null)).execute(GET, HttpExecutor.Retry.ALWAYS).getStatus());
        assertEquals(List.of(), sleeps);
    }

    @Test
    void onlyRequestsNotSentAreRetriedUnlessAlways() {
        // RequestNotSentException marks a request the server never got, so IF_NOT_PROCESSED sends
        // it again.
        RequestNotSentException notSent = new RequestNotSentException("refused", new ConnectException());
        assertEquals(200, executor(notSent, status(200, null)).execute(GET, HttpExecutor.Retry.IF_NOT_PROCESSED).getStatus());
        assertEquals(2, sent.get());
        // A plain IOException may have reached the server, so IF_NOT_PROCESSED does not retry it.
        // The failure becomes an OAuthServiceException naming the method and the URL.
        OAuthServiceException e = assertThrows(OAuthServiceException.class,
                () -> executor(new IOException("reset"), status(200, null)).execute(GET, HttpExecutor.Retry.IF_NOT_PROCESSED));
        assertTrue(e.getMessage().startsWith("Request failed: GET https://h.example.com/x"), e.getMessage());
        assertEquals(1, sent.get());
        assertEquals(200, executor(new IOException("reset"), status(200, null)).execute(GET, HttpExecutor.Retry.ALWAYS).getStatus());
    }

    @Test
    void theDeadlineEndsRetries() {
        // A one-second Retry-After would pass the 500 ms deadline, so the executor stops after one
        // send and returns the 503.
        HttpExecutor bounded = executor(Duration.ofMillis(500), sleeps::add, status(503, "1"), status(200, null));
        assertEquals(503, bounded.execute(GET, HttpExecutor.Retry.IF_NOT_PROCESSED).getStatus());
        assertEquals(1, sent.get());
    }

    @Test
    void interruptEndsTheCallAndStaysSet() {
        // With the flag already set, execute refuses before sending. Thread.interrupted() then
        // checks that the flag is still set and clears it.
        Thread.currentThread().interrupt();
        assertThrows(OAuthServiceException.class, () -> executor(status(200, null)).execute(GET, HttpExecutor.Retry.ALWAYS));
        assertTrue(Thread.interrupted());
        assertEquals(0, sent.get());
        // A sleeper interrupted during backoff ends the call with a fixed message and leaves the
        // interrupt flag set.
        HttpExecutor interrupted = executor(null, ms -> {
            throw new InterruptedException();
        }, status(500, null));
        OAuthServiceException e = assertThrows(OAuthServiceException.class, () -> interrupted.execute(GET, HttpExecutor.Retry.ALWAYS));
        assertEquals("Interrupted while waiting to retry", e.getMessage());
        assertTrue(Thread.interrupted());
    }
}
