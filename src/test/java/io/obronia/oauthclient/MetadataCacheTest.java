/*
 * MetadataCache over a fake transport: candidate URLs, the next location after a 404, issuer
 * mismatches and the old copy after a failed refresh.
 */
package io.obronia.oauthclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Tests MetadataCache through a fake transport, checking which URLs it asks for and what it
 * returns or throws.
 */
class MetadataCacheTest {

    /**
     * The two well-known locations for an issuer with no path. The fake answers 404 for any URL it
     * has no entry for.
     */
    private static final String OIDC = "https://a.example.com/.well-known/openid-configuration";
    private static final String OAUTH = "https://a.example.com/.well-known/oauth-authorization-server";

    /**
     * Maps a URL to a response or an IOException; asked records every URL requested, in order.
     */
    private final Map<String, Object> answers = new HashMap<>();
    private final List<String> asked = new ArrayList<>();
    /**
     * A clock the test moves forward to age cache entries.
     */
    private final TokenCacheTest.MovableClock clock = new TokenCacheTest.MovableClock();
    private final MetadataCache cache = new MetadataCache(clock);
    /**
     * No retries and a no-op sleeper, so each resolve asks each location at most once.
     */
    private final HttpExecutor http = new HttpExecutor(request -> {
        asked.add(request.getUrl());
        Object answer = answers.get(request.getUrl());
        if (answer instanceof IOException) {
            throw (IOException) answer;
        }
        return answer == null ? new HttpResponse(404, Map.of(), null) : (HttpResponse) answer;
    }, 0, Duration.ZERO, ms -> { }, Duration.ofSeconds(5));

    private static ClientInfo issuer(String issuer) {
        return ClientInfo.global("svc").issuer(issuer).clientId("id").clientSecret("s").build();
    }

    private static HttpResponse document(String issuer) {
        // Minimal metadata: an issuer and a token endpoint.
        String json = "{\"issuer\":\"" + issuer + "\",\"token_endpoint\":\"https://a.example.com/token\"}";
        return new HttpResponse(200, Map.of(), json.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void candidateUrls() {
        // An issuer with a path gives three candidates, in this order: OIDC after the path, OAuth
        // with the path appended, then OAuth after the path. The trailing slash is dropped when
        // building them.
        assertEquals(List.of("https://a.example.com/tenant/.well-known/openid-configuration",
                        "https://a.example.com/.well-known/oauth-authorization-server/tenant",
                        "https://a.example.com/tenant/.well-known/oauth-authorization-server"),
                MetadataCache.candidateUrls(issuer("https://a.example.com/tenant/")));
        assertEquals(List.of(OIDC, OAUTH), MetadataCache.candidateUrls(issuer("https://a.example.com")));
        // An explicit metadataUrl is the only candidate.
        assertEquals(List.of("https://a.example.com/meta"), MetadataCache.candidateUrls(
                ClientInfo.global("svc").metadataUrl("https://a.example.com/meta").clientId("id").clientSecret("s").build()));
    }

    @Test
    void nextLocationAfterA404AndAFailedFirstReadPropagates() {
        // Only the OAuth location answers, so the 404 from OIDC moves on to the next candidate, as
        // the asked list confirms.
        answers.put(OAUTH, document("https://a.example.com"));
        assertEquals("https://a.example.com/token", cache.resolve(issuer("https://a.example.com"), http).tokenEndpoint());
        assertEquals(List.of(OIDC, OAUTH), asked);
        // Nothing is served for this issuer. With every candidate failing, the error lists each
        // URL with its result, starting with the first.
        OAuthServiceException e = assertThrows(OAuthServiceException.class,
                () -> cache.resolve(issuer("https://b.example.com"), http));
        assertTrue(e.getMessage().startsWith("Couldn't read the authorization server metadata for svc (global): "
                + "[https://b.example.com/.well-known/openid-configuration -> HTTP 404"), e.getMessage());
    }

    @Test
    void issuerMismatchWithTheSlashHint() {
        // The document names the issuer without a trailing slash. Strict comparison fails, and the
        // message suggests the exact value to set.
        answers.put("https://a.example.com/.well-known/openid-configuration", document("https://a.example.com"));
        OAuthServiceException e = assertThrows(OAuthServiceException.class,
                () -> cache.resolve(issuer("https://a.example.com/"), http));
        assertTrue(e.getMessage().endsWith("names the issuer https://a.example.com, not https://a.example.com/ (issuers"
                + " must match exactly, trailing slash included: set the issuer to https://a.example.com)"), e.getMessage());
        // The hint is empty when the issuers differ by more than a slash.
        assertEquals("", MetadataCache.slashHint("https://a.example.com", "https://b.example.com"));
    }

    @Test
    void theOldCopyIsServedWhenARefreshFails() {
        answers.put(OIDC, document("https://a.example.com"));
        ServerMetadata first = cache.resolve(issuer("https://a.example.com"), http);
        // After 25 hours the entry is stale, so the next resolve reads again, as the second entry
        // in asked shows.
        clock.advance(Duration.ofHours(25));
        // The refresh fails with an IOException, and resolve returns the earlier metadata instead
        // of throwing.
        answers.put(OIDC, new IOException("down"));
        assertEquals(first, cache.resolve(issuer("https://a.example.com"), http));
        assertEquals(2, asked.size());
        // The old copy now counts as fresh again: no third read.
        assertEquals(first, cache.resolve(issuer("https://a.example.com"), http));
        assertEquals(2, asked.size());
    }
}
