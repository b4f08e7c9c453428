/*
 * Caches OAuth access tokens per service, tenant, user and scope set, and makes concurrent callers
 * share one fetch. Both get and renew loop the same way: read the cache, check for an active
 * failure cooldown, then claim the key in the renewals map with putIfAbsent. The winner runs fetch
 * while the others block on its Renewal future or keep serving a still-unexpired token. fetch
 * either stores the new token and clears the failure record, or records the failure with a backoff
 * deadline. Every entry, renewal and failure carries the token settings it was made under, and a
 * mismatch counts as absent.
 */
package io.obronia.oauthclient;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.github.benmanes.caffeine.cache.Expiry;
import com.github.benmanes.caffeine.cache.Ticker;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Bounded cache of {@linkplain AccessToken access tokens} that coalesces concurrent requests for
 * a missing token into a single fetch: only the first thread fetches, the others wait for the
 * result.
 *
 * <p>{@link #get} serves a cached token while it is usable (its remaining lifetime exceeds a
 * renewal margin — 5 minutes, or half the lifetime for short-lived tokens, whichever is
 * shorter), and serves a still-unexpired token when renewal fails. The requested scopes are part
 * of the {@link Key}, so each scope set gets its own token (see
 * {@link ClientInfo#effectiveScopes}). Each entry expires at {@code expiresAt} (no expiry for
 * tokens with no advertised lifetime).</p>
 *
 * <p>Once a fetch fails, the cache holds a <em>cooldown</em>: for a while no fetch for that key
 * is attempted; every caller is answered at once instead (the still-unexpired token, or the
 * recorded failure). The waits grow with each consecutive failure ({@link #FIRST_RETRY_DELAY},
 * doubling, capped at the effective {@linkplain ClientInfo#getMaxTokenRetryDelay max delay}; a
 * server's {@code Retry-After} stretches the wait up to that same cap). A successful fetch clears
 * the failure history. The cooldown only applies while the token settings and the
 * {@linkplain ClientInfo#credentialsFingerprint credentials fingerprint} are unchanged.</p>
 */
final class TokenCache {

    /**
     * Renew a cached token this long before its actual expiry. A token whose lifetime is under
     * ten minutes has half its lifetime as margin instead, so it stays cacheable.
     */
    static final Duration RENEWAL_MARGIN = Duration.ofMinutes(5);

    /** The default maximum number of cached tokens. */
    static final long MAXIMUM_SIZE = 10000L;

    /** The cooldown before retrying a key that just failed — doubled with each further failure,
     *  capped at the effective {@linkplain ClientInfo#getMaxTokenRetryDelay max delay}. */
    static final Duration FIRST_RETRY_DELAY = Duration.ofSeconds(5);

    private static final Logger LOG = Logger.getLogger(TokenCache.class.getName());

    /**
     * Read for renewal margins, cooldown deadlines and the remaining lifetime handed to the cache,
     * while the caches themselves count time on the ticker, so tests must advance both together.
     */
    private final Clock clock;
    private final Cache<Key, Entry> cache;
    /**
     * At most one in-flight Renewal per key; putIfAbsent picks the fetching caller, and removal
     * uses remove(key, renewal) so an older renewal never removes a newer one.
     */
    private final ConcurrentMap<Key, Renewal> renewals = new ConcurrentHashMap<>();

    /* Recorded fetch failures, held back from repeating for a while. An entry is dropped
     * ClientInfo#MAX_TOKEN_RETRY_DELAY_LIMIT after it was written. */
    private final Cache<Key, Failure> failures;

    /**
     * A cache bounded by the {@linkplain #MAXIMUM_SIZE default size}, reading UTC time.
     */
    TokenCache() {
        // A null executor keeps Caffeine's default maintenance executor.
        this(Clock.systemUTC(), Ticker.systemTicker(), null, MAXIMUM_SIZE);
    }

    /**
     * @param clock    the clock for token lifetimes and cooldowns — injectable so tests can
     *                 control time
     * @param ticker   the caches' own time source for time-based eviction, also injectable for
     *                 tests
     * @param executor the executor running cache maintenance, or {@code null} for Caffeine's
     *                 default
     * @param capacity the maximum number of entries
     */
    TokenCache(Clock clock, Ticker ticker, Executor executor, long capacity) {
        this.clock = clock;
        // Both caches share the same ticker, capacity and executor.
        var builder = Caffeine.newBuilder()
                .ticker(ticker)
                .maximumSize(capacity);
        if (executor != null) {
            builder.executor(executor);
        }
        cache = builder.expireAfter(new UntilTokenExpiry())
                .build();

        /* Failure records expire a fixed time after they are written. */
        var failuresBuilder = Caffeine.newBuilder()
                .ticker(ticker)
                .maximumSize(capacity)
                .expireAfterWrite(
                        ClientInfo.MAX_TOKEN_RETRY_DELAY_LIMIT.toNanos(), TimeUnit.NANOSECONDS);
        if (executor != null) {
            failuresBuilder.executor(executor);
        }
        // A record is gone ClientInfo.MAX_TOKEN_RETRY_DELAY_LIMIT after its last write, which also
        // restarts the consecutive count in record at 1.
        failures = failuresBuilder.build();
    }

    /**
     * Returns a usable token for the ClientInfo, fetching and caching one with {@code fetcher} if
     * needed. Concurrent callers racing on a missing or stale token invoke {@code fetcher} once;
     * the others wait for its result.
     *
     * @throws OAuthServiceException if the fetch fails, or, rebuilt from the recorded failure,
     *                               while a cooldown held by earlier failures is active
     */
    AccessToken get(ClientInfo clientInfo, TokenFetcher fetcher) {
        // No scope filter; effectiveScopes decides what a null filter yields.
        return get(clientInfo, null, fetcher);
    }

    /**
     * Like {@link #get(ClientInfo, TokenFetcher)}, but caches and coalesces under the
     * ClientInfo's {@linkplain ClientInfo#effectiveScopes effective scopes} for the requested
     * scopes.
     */
    AccessToken get(ClientInfo clientInfo, List<String> scopeFilter, TokenFetcher fetcher) {
        // The same list goes to the fetcher unchanged and into the key as a sorted set.
        List<String> scopes = clientInfo.effectiveScopes(scopeFilter);
        var key = Key.of(clientInfo, scopes);
        /* Captured once: the fetch, the coalescing match, and the storing all refer to the same
         * settings object, whatever happens to the ClientInfo meanwhile. */
        List<Object> settings = clientInfo.tokenSettings();

        // Repeats when a waited-for fetch completed with null or belonged to other settings; the
        // next pass rereads the cache and may start its own fetch.
        while (true) {
            AccessToken current = cached(key, settings);
            // Stricter than not expired: a 60-minute token is returned here until 5 minutes before
            // expiry, a 6-minute one until 3 minutes before; after that it can still be served
            // below as a fallback.
            if (current != null && isUsable(current)) {
                return current;
            }

            /* A recent failure for this key puts a cooldown in front of any fetch. An unexpired
             * token is still served meanwhile; otherwise the recorded error is raised. */
            Failure failure = coolingDown(key, clientInfo, settings);
            // During a cooldown the fetcher is never called.
            if (failure != null) {
                if (current != null && !isExpired(current)) {
                    return current;
                }
                // A fresh exception per caller, with the recorded one as its cause.
                throw heldBack(key, failure);
            }

            // Built before the race, so a caller that loses it just drops this unused object.
            var mine = new Renewal(settings);
            Renewal running = renewals.putIfAbsent(key, mine);
            if (running == null) {
                // current is passed as the fallback, so a failed fetch still returns it while it
                // is unexpired.
                return fetch(key, clientInfo, scopes, fetcher, mine, current, null);
            }

            /* A fetch is in flight. While the current token still has life in it, keep serving
             * it rather than blocking behind the renewal. Once it is expired, wait for the
             * fetch. */
            if (current != null && !isExpired(current)) {
                return current;
            }
            // Blocks without a timeout; fetch completes the future on every path, including Errors
            // and interrupts.
            AccessToken fetched = await(running, settings);
            // await returns any successful token regardless of settings, so a token fetched under
            // other settings is ignored here and the loop repeats.
            if (fetched != null && running.settings.equals(settings)) {
                return fetched;
            }
        }
    }

    /**
     * Replaces a token that has just been rejected, fetching a new one and replacing the cache
     * entry. The cached token is evicted <em>before</em> renewal work starts, so renewal failures
     * and coalescing cannot hand out the same rejected token.
     *
     * @throws OAuthServiceException if the fetch fails or the cache holds a cooldown from earlier
     *                               failures (then rebuilt from the recorded error)
     */
    AccessToken renew(ClientInfo clientInfo, AccessToken rejected, TokenFetcher fetcher) {
        return renew(clientInfo, null, rejected, fetcher);
    }

    /**
     * Scope-filtered variant of {@link #renew(ClientInfo, AccessToken, TokenFetcher)}; see {@link
     * #get(ClientInfo, List, TokenFetcher)} for the scope semantics.
     */
    AccessToken renew(
            ClientInfo clientInfo, List<String> scopeFilter, AccessToken rejected, TokenFetcher fetcher) {
        // A missing rejected token is refused up front rather than treated as nothing to evict.
        Objects.requireNonNull(rejected, "rejected");
        List<String> scopes = clientInfo.effectiveScopes(scopeFilter);
        var key = Key.of(clientInfo, scopes);
        List<Object> settings = clientInfo.tokenSettings();

        /* Evict the rejected token first. Concurrent callers may then coalesce behind this renewal,
         * but none can reintroduce the rejected token before the new value is cached. */
        Entry entry = cache.getIfPresent(key);
        // Compared by value, so an equal copy counts as the rejected token; remove(key, entry)
        // keeps a token another renewal stored meanwhile.
        if (entry != null && sameValue(entry.token, rejected)) {
            cache.asMap().remove(key, entry);
        }

        // Unlike get, any other unexpired token is accepted, even inside the renewal margin, and
        // the rejected value is never served.
        while (true) {
            AccessToken current = cached(key, settings);
            if (current != null && !sameValue(current, rejected) && !isExpired(current)) {
                return current;
            }

            // No fallback here: a cooldown is raised even if some token exists.
            Failure failure = coolingDown(key, clientInfo, settings);
            if (failure != null) {
                throw heldBack(key, failure);
            }

            var mine = new Renewal(settings);
            Renewal running = renewals.putIfAbsent(key, mine);
            if (running == null) {
                // There is no fallback, so a failure always propagates, and rejected stops fetch
                // from reusing that token.
                return fetch(key, clientInfo, scopes, fetcher, mine, null, rejected);
            }

            AccessToken fetched = await(running, settings);
            // A coalesced result equal to the rejected value is skipped, so the next pass starts a
            // fetch of its own.
            if (fetched != null && running.settings.equals(settings) && !sameValue(fetched, rejected)) {
                return fetched;
            }
        }
    }

    /**
     * The estimated number of cached tokens, after pending maintenance has run.
     */
    long size() {
        // Pending evictions run first, so expired entries are not counted.
        cache.cleanUp();
        return cache.estimatedSize();
    }

    /**
     * Runs only on the thread whose Renewal won putIfAbsent. On every path it removes mine from
     * renewals and completes mine.result; otherwise waiters block forever and the key can never be
     * fetched again. It returns a new or rechecked token, or the fallback after a
     * RuntimeException.
     */
    private AccessToken fetch(Key key, ClientInfo clientInfo, List<String> scopes,
                              TokenFetcher fetcher, Renewal mine, AccessToken fallback, AccessToken rejected) {
        // Marks the cooldown exception thrown inside this try, so the catch neither records it as
        // a new failure nor logs a warning for it.
        OAuthServiceException coolingError = null;
        try {
            // Rechecked after claiming the key: another thread may have stored a token between the
            // caller's read and its putIfAbsent, and reusing it saves a request.
            AccessToken latest = cached(key, mine.settings);
            if (latest != null && isUsable(latest) && !sameValue(latest, rejected)) {
                finish(key, mine, latest);
                return latest;
            }

            // Rechecked as well, since a failure may have been recorded after the caller's own
            // check.
            Failure failure = coolingDown(key, clientInfo, mine.settings);
            if (failure != null) {
                coolingError = heldBack(key, failure);
                throw coolingError;
            }

            // Runs on the caller's thread; whatever it throws reaches the catch below.
            AccessToken fetched = fetcher.fetch(clientInfo, scopes);
            // A missing token fails as IllegalStateException, which is not an
            // OAuthServiceException and so starts no cooldown.
            if (fetched == null) {
                throw new IllegalStateException("The token fetcher returned no token");
            }
            /* Cached before completing the renewal, so waiters re-reading the cache see the new
             * token; the success clears the failure history. */
            cache.put(key, new Entry(fetched, mine.settings));
            failures.invalidate(key);
            finish(key, mine, fetched);
            return fetched;
        } catch (RuntimeException | Error error) {
            // An interrupted thread's failure is treated as no verdict on the server: nothing is
            // recorded and waiters are released to retry.
            boolean interrupted = Thread.currentThread().isInterrupted();
            Failure recorded = null;
            // Only an OAuthServiceException from the fetcher starts or extends a cooldown; other
            // exceptions, Errors and the held-back error pass through without a record.
            if (error != coolingError && error instanceof OAuthServiceException failure && !interrupted) {
                recorded = record(key, clientInfo, mine.settings, failure);
            }
            // Removed before completing, so a waiter that loops finds the key free to claim.
            renewals.remove(key, mine);
            if (interrupted) {
                // get and renew both treat a null result as a reason to loop again.
                mine.result.complete(null); /* the waiters retry on their own */
            } else {
                // Waiters under the same settings get this same exception rethrown by await.
                mine.result.completeExceptionally(error);
            }

            // Empty when nothing was recorded: not an OAuthServiceException, interrupted, held
            // back, or the feature switched off.
            String nextTry = recorded == null ? "" : "; no other request before " + recorded.until;
            // Errors never fall back. A held-back error falls back silently, so a get during a
            // cooldown keeps the unexpired token without a warning.
            if (error instanceof RuntimeException && fallback != null && !isExpired(fallback)) {
                if (error != coolingError) {
                    LOG.log(Level.WARNING, "Token renewal for {0} failed; using the current token until it expires at {1}{2}: {3}",
                            new Object[]{key, fallback.getExpiresAt(), nextTry, describe(error)});
                }
                return fallback;
            }
            // Reached only when no fallback was served.
            if (recorded != null) {
                LOG.log(Level.WARNING, "Token request for {0} failed ({1} in a row){2}: {3}",
                        new Object[]{key, recorded.count, nextTry, describe(error)});
            }
            throw error;
        }
    }

    /**
     * The recorded failure for the key, if one still gates new requests: within its cooldown, for
     * the same token settings, and the <em>same credentials</em> — a failure of old credentials
     * must not block changed ones.
     */
    private Failure coolingDown(Key key, ClientInfo clientInfo, List<Object> settings) {
        // A record can linger past until; it no longer gates, but record still reads its count.
        Failure failure = failures.getIfPresent(key);
        if (failure != null && clock.instant().isBefore(failure.until)
                && failure.settings.equals(settings)
                && failure.fingerprint.equals(clientInfo.credentialsFingerprint())) {
            return failure;
        }
        return null;
    }

    /**
     * Records a fetch failure and the cooldown before the next attempt (when the ClientInfo
     * allows one): exponential in the consecutive failures, and stretched towards the server's
     * {@code Retry-After} when that is later, up to the ceiling. Changed token settings or
     * credentials reset the count.
     */
    private Failure record(Key key, ClientInfo clientInfo, List<Object> settings, OAuthServiceException e) {
        // A zero ceiling switches the cooldown off and discards any earlier history.
        Duration ceiling = clientInfo.getMaxTokenRetryDelay();
        if (ceiling.isZero()) {
            failures.invalidate(key); /* the feature is switched off: never hold back */
            return null;
        }
        String fingerprint = clientInfo.credentialsFingerprint();
        Failure previous = failures.getIfPresent(key);
        // The count carries on only under the same settings and fingerprint, so changed
        // credentials start again at 1.
        int count = (previous != null && previous.settings.equals(settings)
                && previous.fingerprint.equals(fingerprint)) ? previous.count + 1 : 1;

        // Example with a 60 s ceiling: the third failure waits 20 s; a Retry-After of 30 s makes
        // it 30 s, and 120 s is cut to 60 s.
        Duration wait = retryDelay(count, ceiling);
        // Retry-After only lengthens the wait, never shortens it.
        if (e.retryAfter() != null && e.retryAfter().compareTo(wait) > 0) {
            wait = e.retryAfter().compareTo(ceiling) > 0 ? ceiling : e.retryAfter();
        }
        var failure = new Failure(settings, fingerprint, e, count, clock.instant().plus(wait));
        failures.put(key, failure);
        return failure;
    }

    /** The cooldown before a next attempt, after {@code failuresInARow} consecutive failures:
     *  {@link #FIRST_RETRY_DELAY} times {@code 2^(failuresInARow - 1)} (exponent at most 20),
     *  capped at {@code ceiling}. */
    static Duration retryDelay(int failuresInARow, Duration ceiling) {
        // Counts below 1 act as 1, and the exponent is held at 20 (about 60 days), so the shift
        // cannot overflow; failures 1, 2 and 4 give 5 s, 10 s and 40 s.
        Duration wait = FIRST_RETRY_DELAY.multipliedBy(1L << Math.min(Math.max(failuresInARow - 1, 0), 20));
        return wait.compareTo(ceiling) > 0 ? ceiling : wait;
    }

    /**
     * A new exception for a request held back by a cooldown: it carries the recorded failure's
     * fields and has that failure as its cause.
     */
    private static OAuthServiceException heldBack(Key key, Failure f) {
        // The error code, description, URI and HTTP status are copied so callers inspecting them
        // see the server's values.
        OAuthServiceException last = f.last;
        return new OAuthServiceException("No token request for " + key + " before " + f.until
                + " after " + (f.count == 1 ? "a failed one" : f.count + " failed ones in a row")
                + "; the last: " + last.getMessage(),
                last.getError(), last.getErrorDescription(), last.getErrorUri(),
                last.getHttpStatus(), last);
    }

    /**
     * Removed before completing, for the same reason as in fetch's catch.
     */
    private void finish(Key key, Renewal renewal, AccessToken token) {
        renewals.remove(key, renewal);
        renewal.result.complete(token);
    }

    /**
     * Waits for the fetch; returns its token, or {@code null} if it failed under other token
     * settings.
     *
     * @throws RuntimeException the fetch's failure, if this caller's settings matched
     */
    private static AccessToken await(Renewal renewal, List<Object> settings) {
        try {
            return renewal.result.get();
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get() cleared, so the caller still sees it.
            Thread.currentThread().interrupt();
            throw new OAuthServiceException("Interrupted while waiting for another thread's token request", e);
        } catch (ExecutionException e) {
            // A failure under other settings is not this caller's error.
            if (!renewal.settings.equals(settings)) {
                return null; /* the next pass repeats the attempt for this caller */
            }
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException re) {
                throw re;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            // Only reachable with a checked cause; fetch completes exceptionally only with a
            // RuntimeException or an Error.
            throw new IllegalStateException(cause);
        }
    }

    /**
     * The cached token for the key, if the entry exists and was fetched under the same settings.
     */
    private AccessToken cached(Key key, List<Object> settings) {
        Entry entry = cache.getIfPresent(key);
        // Settings lists are compared element by element, not by identity.
        return entry != null && entry.settings.equals(settings) ? entry.token : null;
    }

    /**
     * True while the token need not be renewed yet: its remaining lifetime exceeds the renewal
     * margin — the 5-minute default, or half the token's own lifetime when that is shorter, so
     * short-lived tokens are usable for the first half of their life.
     */
    private boolean isUsable(AccessToken token) {
        // A token with no advertised expiry never needs renewal.
        if (token.getExpiresAt() == null) {
            return true;
        }
        Duration margin = RENEWAL_MARGIN;
        // Half the lifetime: a 6-minute token gives 3 minutes, below the 5-minute default, so it
        // is used. A negative value, with issuedAt after expiresAt, is ignored and the default
        // stays.
        Duration halfLifetime = Duration.between(token.getIssuedAt(), token.getExpiresAt()).dividedBy(2);
        if (!halfLifetime.isNegative() && halfLifetime.compareTo(margin) < 0) {
            margin = halfLifetime;
        }
        // AccessToken.isExpired decides, using the chosen margin.
        return !token.isExpired(clock.instant(), margin);
    }

    /**
     * True when the token has no remaining lifetime at all — the floor for serving it on a
     * failed renewal.
     */
    private boolean isExpired(AccessToken token) {
        return token.isExpired(clock.instant(), Duration.ZERO);
    }

    private static boolean sameValue(AccessToken a, AccessToken b) {
        // Compares the token strings; a null on either side never matches, so a missing fallback
        // or rejected token excludes nothing.
        return a != null && b != null && a.getValue().equals(b.getValue());
    }

    /**
     * Concise failure summary for log lines: the type and the {@linkplain Strings#safe
     * redacted} message of the failure.
     */
    private static String describe(Throwable failure) {
        return failure.getClass().getSimpleName()
                + (failure.getMessage() == null ? "" : ": " + Strings.safe(failure.getMessage()));
    }

    /**
     * The expiry policy: each token lives until its {@code expiresAt} (no expiry when the token
     * advertises no lifetime). Writes recompute the lifetime; reads keep the remaining one.
     */
    private final class UntilTokenExpiry implements Expiry<Key, Entry> {

        @Override
        public long expireAfterCreate(Key key, Entry entry, long currentTime) {
            return nanosUntilExpiry(entry.token);
        }

        @Override
        public long expireAfterUpdate(Key key, Entry entry, long currentTime, long currentDuration) {
            return nanosUntilExpiry(entry.token);
        }

        @Override
        public long expireAfterRead(Key key, Entry entry, long currentTime, long currentDuration) {
            // Reads leave the deadline unchanged, so access never extends a token's life.
            return currentDuration;
        }

        private long nanosUntilExpiry(AccessToken token) {
            if (token.getExpiresAt() == null) {
                // Long.MAX_VALUE is Caffeine's value for an entry that never expires.
                return Long.MAX_VALUE;
            }
            // Computed from the clock, then applied by Caffeine on the ticker's timeline.
            Duration left = Duration.between(clock.instant(), token.getExpiresAt());
            if (left.isNegative()) {
                return 0; /* already expired: treat as an immediately evictable entry */
            }
            try {
                return left.toNanos();
            } catch (ArithmeticException tooFar) { /* more than ~292 years: effectively eternal */
                // toNanos overflows beyond Long.MAX_VALUE nanoseconds.
                return Long.MAX_VALUE;
            }
        }
    }

    /**
     * The cache key: the ClientInfo's service, tenant and cache user identity, plus the effective
     * scopes in an order-insensitive set.
     */
    static final class Key {

        private final String service;
        private final String tenant;
        private final String user;
        /**
         * Sorted and deduplicated, so scopes given as b, a and as a, b, a build equal keys.
         */
        private final Set<String> scopes;

        private Key(String service, String tenant, String user, Set<String> scopes) {
            this.service = service;
            this.tenant = tenant;
            this.user = user;
            this.scopes = scopes;
        }

        static Key of(ClientInfo clientInfo, List<String> scopes) {
            // Copies the scopes into a TreeSet, so later changes to the list do not affect the
            // key; natural ordering rejects a null scope.
            return new Key(clientInfo.getService(), clientInfo.getTenant(), clientInfo.cacheUser(),
                    Collections.unmodifiableSet(new TreeSet<>(scopes)));
        }

        @Override
        public boolean equals(Object o) {
            // tenant and user may be null; service is dereferenced, so every key needs a non-null
            // service.
            if (!(o instanceof Key)) {
                return false;
            }
            Key k = (Key) o;
            return service.equals(k.service)
                    && Objects.equals(tenant, k.tenant)
                    && Objects.equals(user, k.user)
                    && scopes.equals(k.scopes);
        }

        @Override
        public int hashCode() {
            // Uses the same four fields as equals, with nulls hashing to 0.
            int result = service.hashCode();
            result = 31 * result + Objects.hashCode(tenant);
            result = 31 * result + Objects.hashCode(user);
            return 31 * result + scopes.hashCode();
        }

        @Override
        public String toString() {
            // The user identity is never printed, only whether there is one; before Strings.safe,
            // service s, tenant t, a user and scopes a, b read as s/t (a user) [a, b].
            return Strings.safe((tenant == null ? service + " (global)" : service + "/" + tenant)
                    + (user == null ? "" : " (a user)")
                    + (scopes.isEmpty() ? "" : " " + scopes));
        }
    }

    /**
     * A cache entry: the token plus the token settings it was fetched under, compared on read —
     * a change of the ClientInfo's token settings misses its stale entries.
     */
    private static final class Entry {

        final AccessToken token;
        /**
         * The settings the token was fetched under, checked by cached on every read.
         */
        final List<Object> settings;

        Entry(AccessToken token, List<Object> settings) {
            this.token = token;
            this.settings = settings;
        }
    }

    /**
     * A recorded fetch failure: the settings and credentials fingerprint it happened under, the
     * exception, the consecutive failures so far, and the instant up to which no new attempt is
     * made. Entries time out on their own (see {@link #failures}).
     */
    private static final class Failure {

        final List<Object> settings;
        final String fingerprint;
        /**
         * Rebuilt into a new exception by heldBack for each caller turned away.
         */
        final OAuthServiceException last;
        /**
         * Consecutive failures under the same settings and fingerprint, starting at 1.
         */
        final int count;
        /**
         * On the clock's timeline; coolingDown gates only while the current instant is before it.
         */
        final Instant until;

        Failure(List<Object> settings, String fingerprint, OAuthServiceException last, int count, Instant until) {
            this.settings = settings;
            this.fingerprint = fingerprint;
            this.last = last;
            this.count = count;
            this.until = until;
        }
    }

    /**
     * An in-flight fetch: the future its waiters block on, and the token settings it was started
     * under — callers with other settings must not reuse its token.
     */
    private static final class Renewal {

        final List<Object> settings;
        /**
         * Completed once, by the fetching thread, with a token, with null after an interrupt, or
         * exceptionally.
         */
        final CompletableFuture<AccessToken> result = new CompletableFuture<>();

        Renewal(List<Object> settings) {
            this.settings = settings;
        }
    }
}
