/*
 * Caches Authorization Server Metadata per issuer and metadata URL for a fixed window. resolve
 * looks up or creates a Slot and returns a fresh copy without locking. Otherwise it takes the
 * slot's lock, waiting only when there is no copy yet, and calls read. read walks the
 * candidateUrls through the HttpExecutor, parses each body as JSON, builds a ServerMetadata and
 * validates it with check. The Slot's volatile fields are read without the lock but written only
 * by the lock holder. Its attempts counter lets a waiting caller tell whether a read finished
 * while it waited.
 */
package io.obronia.oauthclient;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.net.URI;
import java.net.URISyntaxException;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads each identity provider's Authorization Server Metadata document at most once per {@link #TTL} and
 * keeps the result in memory.
 *
 * <p>There is one slot per issuer and metadata URL, holding the last good document, when it was read,
 * and the last failure. The per-slot lock is held across the network call, so callers that need the
 * same document while it is being read without a cached copy wait for that one read.
 *
 * <p>A failed first read has no copy to fall back on, so it propagates; callers that were waiting for
 * that read rethrow its failure instead of reading again. Once a copy has been read it is kept: when a
 * re-read fails, the last good copy is served for another {@link #TTL} and a WARNING is logged.
 */
final class MetadataCache {

    /**
     * Serves as both the freshness window and the extension after a failed refresh. A copy read at
     * noon stays fresh until just before noon the next day. If a refresh fails at that point,
     * readAt becomes the failure time and the old copy is served for a further 24 hours.
     */
    static final Duration TTL = Duration.ofHours(24);
    /**
     * 256 × 1024 = 262,144 bytes, passed to every metadata request through withMaxResponseBytes.
     */
    static final int MAX_DOCUMENT_BYTES = 256 * 1024;
    /**
     * Both suffixes are joined onto the issuer or its host by candidateUrls.
     */
    static final String OIDC_SUFFIX = "/.well-known/openid-configuration";
    static final String OAUTH_SUFFIX = "/.well-known/oauth-authorization-server";

    /** Most slots kept; past it the cache evicts entries. */
    private static final long MAXIMUM_SIZE = 10_000;

    /** Characters of a server-supplied value echoed into a message. */
    private static final int MAX_SHOWN = 200;

    /** The process-wide cache. */
    static final MetadataCache SHARED = new MetadataCache(Clock.systemUTC());

    private static final Logger LOG = Logger.getLogger(MetadataCache.class.getName());

    private final Clock clock;
    /**
     * Keys are the issuer and metadata URL joined by a space. An evicted slot loses its document,
     * lock and failure, so the next resolve for that key starts a new Slot and reads again.
     */
    private final Cache<String, Slot> slots = Caffeine.newBuilder().maximumSize(MAXIMUM_SIZE).build();

    MetadataCache(Clock clock) {
        this.clock = clock;
    }

    /**
     * Returns the identity provider's document, reading it only when the cached copy is absent or
     * older than {@link #TTL}. A caller that finds another reader refreshing a copy takes the cached copy at
     * once instead of waiting.
     *
     * <p>A failed first read propagates; callers that waited for it rethrow the reader's failure
     * instead of reading again. When a refresh fails, the old copy is served for another {@link #TTL} and a
     * WARNING is logged.
     */
    ServerMetadata resolve(ClientInfo info, HttpExecutor http) {
        // String concatenation turns a null metadata URL into "null", so a client with a
        // configured URL and one without it get separate slots even for the same issuer.
        var slot = slots.get(info.getIssuer() + " " + info.getMetadataUrl(), key -> new Slot());
        // Taken once, before any waiting. Both freshness checks and the stored readAt use this
        // arrival time, not the time the read finished.
        var now = clock.instant();
        // Only a failure recorded after this point belongs to a read this caller waited for.
        var seen = slot.attempts;
        // Read the volatile document once so the check and the return use the same copy.
        var current = slot.document;
        // Fast path: a fresh copy is returned without touching the lock.
        if (current != null && fresh(slot, now)) {
            return current;
        }
        // With a copy in hand, don't wait for another reader; without one, wait for the read.
        try {
            if (current == null) {
                // Interruptible, so a caller waiting on a slow first read can be cancelled.
                slot.lock.lockInterruptibly();
            } else if (!slot.lock.tryLock()) {
                return current;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so code further up still sees the
            // interruption.
            Thread.currentThread().interrupt();
            throw new OAuthServiceException("Interrupted while waiting for the authorization server metadata", e);
        }
        try {
            // Re-checked under the lock: the previous holder may have stored a fresh copy while
            // this caller waited, and then no second read is made.
            if (slot.document != null && fresh(slot, now)) {
                return slot.document;
            }
            var failure = slot.lastFailure;
            // Example: a waiter snapshots attempts as 0, the reader's first read fails and
            // attempts becomes 1, so the waiter rethrows a copy of that failure. The copy keeps
            // the error members, status and retry-after, with the original as cause. A caller
            // arriving after that sees seen = 1 and reads itself.
            if (slot.document == null && slot.attempts != seen && failure != null) {
                throw new OAuthServiceException(failure.getMessage(), failure.getError(), failure.getErrorDescription(),
                        failure.getErrorUri(), failure.getHttpStatus(), failure.retryAfter(), failure);
            }
            try {
                var read = read(info, http);
                // The document is stored before readAt, and lastFailure is cleared so later
                // waiters don't rethrow an older failure.
                slot.document = read;
                slot.readAt = now;
                slot.lastFailure = null;
                return read;
            } catch (OAuthServiceException e) {
                // An interruption propagates instead of serving the old copy, and isn't handed on
                // to waiting callers.
                if (interrupted(e)) {
                    // With no failure recorded, a waiter's check at the rethrow step fails, so the
                    // waiter makes its own read instead of inheriting the interruption.
                    slot.lastFailure = null;
                    throw e;
                }
                // Kept for callers that waited on this read; they rethrow it only while there is
                // still no document.
                slot.lastFailure = e;
                if (slot.document == null) {
                    throw e;
                }
                LOG.log(
                        Level.WARNING,
                        "Reading the authorization server metadata for {0} failed; using the copy read at {1} for"
                                + " another {2}: {3}",
                        new Object[] {info.label(), slot.readAt, TTL, Strings.safe(e.getMessage())});
                // Moving readAt forward is what extends the old copy: fresh() now treats it as
                // new, so the server isn't asked again for another TTL.
                slot.readAt = now;
                return slot.document;
            } finally {
                // Runs after success, failure and interruption, and after the field writes, so the
                // next lock holder always sees the count change.
                slot.attempts++;
            }
        } finally {
            // The outer finally releases the lock on every return and throw inside it.
            slot.lock.unlock();
        }
    }

    /** True when {@code slot} has a read time and {@code now} is still inside {@link #TTL} of it. */
    private static boolean fresh(Slot slot, Instant now) {
        var at = slot.readAt;
        // isBefore is strict, so at exactly readAt + TTL the copy is already stale.
        return at != null && now.isBefore(at.plus(TTL));
    }

    /**
     * Returns the identity provider's document, trying the candidate locations in order. An error
     * status or a body that isn't a JSON object moves on to the next location; a failed execution
     * ends the search, and a document that fails {@link #check} ends the attempt. URLs are redacted before
     * they reach an exception or the log.
     */
    private ServerMetadata read(ClientInfo info, HttpExecutor http) {
        // One redacted line per location tried; List.toString joins them into the final message.
        List<String> failures = new ArrayList<>();
        for (var url : candidateUrls(info)) {
            HttpResponse response;
            try {
                // The supplier builds a new request with its own header map each time the executor
                // asks for one.
                response = http.execute(
                        new Supplier<>() {
                            @Override
                            public HttpRequest get() {
                                Map<String, String> headers = new LinkedHashMap<>();
                                headers.put("Accept", "application/json");
                                return HttpRequest.get(url, headers).withMaxResponseBytes(MAX_DOCUMENT_BYTES);
                            }
                        },
                        HttpExecutor.Retry.IF_NOT_PROCESSED);
            } catch (OAuthServiceException e) {
                // An interruption propagates; any other execution failure ends the search.
                if (interrupted(e)) {
                    throw e;
                }
                failures.add(HttpRequest.redactUrl(url) + " -> " + Strings.safe(e.getMessage()));
                // break skips the remaining locations, unlike an HTTP error status, which moves on
                // to the next.
                break;
            }
            if (!response.isSuccessful()) {
                failures.add(HttpRequest.redactUrl(url) + " -> HTTP " + response.getStatus());
                // Example: a 404 at the OpenID Connect location records "HTTP 404" and tries the
                // RFC 8414 location next.
                continue;
            }
            Map<String, Object> document;
            try {
                document = Json.parseObject(response.getBody());
            } catch (IllegalArgumentException e) {
                failures.add(HttpRequest.redactUrl(url) + " -> not a JSON object");
                continue;
            }
            var metadata = ServerMetadata.from(url, document);
            // A failure here is thrown out of the loop, so later locations are not tried.
            check(info, metadata);
            LOG.log(Level.FINE, "Read the authorization server metadata for {0} from {1}",
                    new Object[] {info.label(), HttpRequest.redactUrl(url)});
            return metadata;
        }
        // Reached after every location failed, or after an execution failure stopped the search.
        throw new OAuthServiceException("Couldn't read the authorization server metadata for " + info.label() + ": "
                + failures);
    }

    /**
     * Rejects a document whose issuer doesn't match the configured one, whose {@code token_endpoint}
     * is missing, or whose token endpoints {@link ClientInfo#urlProblem} refuses.
     */
    private static void check(ClientInfo info, ServerMetadata metadata) {
        var source = HttpRequest.redactUrl(metadata.sourceUrl());
        var expected = info.getIssuer();
        var actual = metadata.issuer();
        // Exact string comparison; with no configured issuer the issuer check is skipped.
        if (expected != null && !expected.equals(actual)) {
            throw new OAuthServiceException("The metadata at " + source + " names the issuer " + shown(actual) + ", not "
                    + expected + slashHint(expected, actual));
        }
        if (metadata.tokenEndpoint() == null) {
            throw new OAuthServiceException("The metadata at " + source + " has no token_endpoint");
        }
        // urlProblem returns null for an acceptable URL; otherwise it returns a phrase that
        // completes this message.
        var problem = ClientInfo.urlProblem(metadata.tokenEndpoint());
        if (problem != null) {
            throw new OAuthServiceException("The metadata at " + source + " declares a token_endpoint that " + problem);
        }
        if (metadata.mtlsTokenEndpoint() != null) {
            var mtlsProblem = ClientInfo.urlProblem(metadata.mtlsTokenEndpoint());
            if (mtlsProblem != null) {
                throw new OAuthServiceException("The metadata at " + source
                        + " declares an mtls_endpoint_aliases.token_endpoint that " + mtlsProblem);
            }
        }
    }

    /**
     * A hint for issuers that differ only by a trailing slash, naming the value to configure. Empty
     * for every other mismatch.
     */
    static String slashHint(String expected, String actual) {
        // Example: a configured issuer ending in "/" and a document issuer identical except for
        // that slash give the hint. Only one trailing slash is stripped from each side before
        // comparing.
        return actual != null && stripSlash(expected).equals(stripSlash(actual))
                ? " (issuers must match exactly, trailing slash included: set the issuer to "
                        + shown(actual) + ")"
                : "";
    }

    /**
     * The locations to read the document from, OpenID Connect first. A configured metadata URL
     * replaces all of them.
     */
    static List<String> candidateUrls(ClientInfo info) {
        List<String> urls = new ArrayList<>();
        // A configured metadata URL becomes the only candidate, and the issuer is not used to
        // build locations.
        if (info.getMetadataUrl() != null) {
            urls.add(info.getMetadataUrl());
            return urls;
        }
        // Without a metadata URL the issuer must be non-null here; stripSlash calls endsWith on
        // it.
        var issuer = stripSlash(info.getIssuer());
        urls.add(issuer + OIDC_SUFFIX);
        // RFC 8414's location is host-scoped: the issuer's path is appended after the well-known suffix.
        try {
            var u = new URI(issuer);
            var path = u.getRawPath() == null ? "" : u.getRawPath();
            var rfc8414 = u.getScheme() + "://" + u.getRawAuthority() + OAUTH_SUFFIX + path;
            // For an issuer without a path, this equals the appended form, so the list holds two
            // locations instead of three.
            if (!urls.contains(rfc8414)) {
                urls.add(rfc8414);
            }
        } catch (URISyntaxException e) {
            // Rethrown unchecked, so an issuer that doesn't parse as a URI fails the whole read
            // instead of being skipped.
            throw new IllegalStateException(e);
        }
        // Fallback for providers that append the well-known path to the full issuer.
        var appended = issuer + OAUTH_SUFFIX;
        if (!urls.contains(appended)) {
            urls.add(appended);
        }
        return urls;
    }

    private static String stripSlash(String s) {
        // Removes at most one slash: "a//" becomes "a/".
        return s.endsWith("/") ? s.substring(0, s.length() - 1) : s;
    }

    /** A server-supplied value made safe for a message and cut to {@link #MAX_SHOWN} characters. */
    private static String shown(String value) {
        if (value == null) {
            return "(none)";
        }
        var s = Strings.safe(value);
        // Example: a 250-character value becomes its first 200 characters plus "...".
        return s.length() <= MAX_SHOWN ? s : s.substring(0, MAX_SHOWN) + "...";
    }

    /**
     * True when an InterruptedException is anywhere in the failure's cause chain, or this thread is
     * interrupted.
     */
    private static boolean interrupted(Throwable e) {
        for (Throwable c = e; c != null; c = c.getCause()) {
            if (c instanceof InterruptedException) {
                return true;
            }
        }
        // The thread flag catches interruptions whose exceptions don't carry InterruptedException
        // in their cause chain.
        return Thread.currentThread().isInterrupted();
    }

    /**
     * One identity provider's cached document, its read time, the count of read attempts and the last
     * failure. Written by the thread holding {@code lock}.
     */
    private static final class Slot {

        final ReentrantLock lock = new ReentrantLock();
        /**
         * Volatile so resolve's lock-free fast path sees the latest document and read time.
         */
        volatile ServerMetadata document;
        volatile Instant readAt;
        /**
         * Incremented once per finished read attempt; compared against a caller's snapshot to
         * detect reads that finished while it waited.
         */
        volatile long attempts;
        volatile OAuthServiceException lastFailure;
    }
}
