/*
 * TokenCache with a clock the test moves: one fetch for concurrent callers, the renewal margin,
 * the cooldown after failures and changed credentials.
 */
package io.obronia.oauthclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class TokenCacheTest {

    /** A clock the test moves; the caches' ticker reads it too. */
    static final class MovableClock extends Clock {
        /**
         * A fixed start makes the times in the assertions repeatable; volatile so that the pool
         * threads in concurrentGetsFetchOnce see each advance.
         */
        volatile Instant now = Instant.parse("2026-01-01T00:00:00Z");

        @Override
        public ZoneId getZone() {
            return ZoneOffset.UTC;
        }

        @Override
        public Clock withZone(ZoneId zone) {
            // Returns itself, so a copy taken for another zone still follows the moved time.
            return this;
        }

        @Override
        public Instant instant() {
            return now;
        }

        void advance(Duration d) {
            now = now.plus(d);
        }
    }

    private final MovableClock clock = new MovableClock();
    /**
     * The ticker turns the clock's milliseconds into nanoseconds, so the cache's nanosecond
     * deadlines move with advance; Runnable::run runs the submitted work on the calling thread.
     */
    private final TokenCache cache = new TokenCache(clock, () -> clock.now.toEpochMilli() * 1_000_000L, Runnable::run, 100);
    private final AtomicInteger fetches = new AtomicInteger();

    private static ClientInfo info(String secret) {
        // Only the secret varies, which lets changedCredentialsAreNotHeldBack build two clients
        // that differ in their credentials alone.
        return ClientInfo.forTenant("svc", "t").tokenUrl("https://a.example.com/token").clientId("id").clientSecret(secret).build();
    }

    /** A fetcher issuing tokens of {@code lifetime} seconds, counted. */
    private TokenFetcher issuing(long lifetime) {
        // The counter is shared by every fetcher in a test, so the suffix of tok-N shows how many
        // fetches have run so far, failed ones included.
        return (info, scopes) -> AccessToken.fromResponse(
                Map.of("access_token", "tok-" + fetches.incrementAndGet(), "expires_in", lifetime), clock.instant());
    }

    private TokenFetcher failing() {
        return (info, scopes) -> {
            // The count is raised before the throw, so failed attempts are counted too.
            fetches.incrementAndGet();
            throw new OAuthServiceException("HTTP 503", "temporarily_unavailable", null, null, 503, null);
        };
    }

    @Test
    void concurrentGetsFetchOnce() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        TokenFetcher slow = (info, scopes) -> {
            fetches.incrementAndGet();
            try {
                // Holds the one fetch open so that the other callers arrive while it is still
                // running.
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            return AccessToken.fromResponse(Map.of("access_token", "shared"), clock.instant());
        };
        List<CompletableFuture<AccessToken>> callers = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            callers.add(CompletableFuture.supplyAsync(() -> cache.get(info("s"), slow)));
        }
        // Gives all four callers time to reach the cache while the fetch is blocked; each of them
        // must receive that same token.
        Thread.sleep(300);
        release.countDown();
        for (CompletableFuture<AccessToken> c : callers) {
            assertEquals("shared", c.get(5, TimeUnit.SECONDS).getValue());
        }
        assertEquals(1, fetches.get());
    }

    @Test
    void renewalMarginIsFiveMinutesOrHalfTheLifetime() {
        assertEquals("tok-1", cache.get(info("s"), issuing(3600)).getValue());
        // At 54 minutes, 6 of the 60 remain, which is outside the 5-minute margin, so tok-1 is
        // kept and the new fetcher is never called.
        clock.advance(Duration.ofMinutes(54));
        assertEquals("tok-1", cache.get(info("s"), issuing(360)).getValue());
        // At 56 minutes only 4 remain, inside the margin, so tok-2 is fetched; it lives 360
        // seconds from this moment.
        clock.advance(Duration.ofMinutes(2));
        assertEquals("tok-2", cache.get(info("s"), issuing(360)).getValue());
        // A 6-minute token is renewed after half its life.
        clock.advance(Duration.ofSeconds(170));
        assertEquals("tok-2", cache.get(info("s"), issuing(360)).getValue());
        // At 190 seconds, past 180, half of 360, which is less than five minutes, tok-3 is
        // fetched.
        clock.advance(Duration.ofSeconds(20));
        assertEquals("tok-3", cache.get(info("s"), issuing(360)).getValue());
    }

    @Test
    void failuresAreHeldBackWithTheFallbackToken() {
        assertThrows(OAuthServiceException.class, () -> cache.get(info("s"), failing()));
        // The second call is refused without running the fetcher, and it reports the first
        // failure's 503.
        OAuthServiceException held = assertThrows(OAuthServiceException.class, () -> cache.get(info("s"), failing()));
        assertTrue(held.getMessage().startsWith("No token request for svc/t before "), held.getMessage());
        assertEquals(503, held.getHttpStatus());
        assertEquals(1, fetches.get());
        // After six seconds the fetcher is allowed to run again, which the count of 2 below
        // confirms.
        clock.advance(Duration.ofSeconds(6));
        assertThrows(OAuthServiceException.class, () -> cache.get(info("s"), failing()));
        assertEquals(2, fetches.get());

        // Inside its renewal margin, a token still alive is served when the renewal fails, and during the cooldown.
        TokenCache fresh = new TokenCache(clock, () -> clock.now.toEpochMilli() * 1_000_000L, Runnable::run, 100);
        // The counter goes on from 2, so this fetch is the third and the token is tok-3.
        String token = fresh.get(info("s"), issuing(600)).getValue();
        // Six minutes into ten, four minutes remain, inside the margin of min(5, 10/2) = 5
        // minutes, so a renewal is attempted: fetch 4.
        clock.advance(Duration.ofMinutes(6));
        assertEquals(token, fresh.get(info("s"), failing()).getValue());
        assertEquals(token, fresh.get(info("s"), failing()).getValue());
        // The second get falls in the cooldown, so no fetch runs and the count stays at 4.
        assertEquals(4, fetches.get());
    }

    @Test
    void changedCredentialsAreNotHeldBack() {
        assertThrows(OAuthServiceException.class, () -> cache.get(info("old-secret"), failing()));
        // tok-2 shows that the failed fetch under the old secret was counted, and that its
        // cooldown didn't block the new credentials.
        assertEquals("tok-2", cache.get(info("new-secret"), issuing(3600)).getValue());
    }
}
