/*
 * TokenClient: the form per client authentication, and the answers it turns into tokens or errors.
 */
package io.obronia.oauthclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TokenClientTest {

    private static final String URL = "https://a.example.com/token";
    private static final Instant NOW = Instant.parse("2026-01-01T00:00:00Z");

    private static ClientInfo.Builder client() {
        // The colon in the client id lets the tests see it form-encoded as a%3Ab, both in the
        // Basic header and in the body.
        return ClientInfo.forTenant("svc", "t").tokenUrl(URL).clientId("a:b");
    }

    private static String body(HttpRequest r) {
        return new String(r.getBody(), StandardCharsets.UTF_8);
    }

    @Test
    void formLayoutPerAuthentication() throws Exception {
        // A space between scopes is form-encoded as +, and the extra token parameter follows the
        // scope.
        HttpRequest basic = TokenClient.tokenRequest(client().clientSecret("s p").scope("read", "write")
                .tokenParameter("resource", "r").build(), List.of("read", "write"), URL, NOW);
        assertEquals("grant_type=client_credentials&scope=read+write&resource=r", body(basic));
        // The id and the secret are form-encoded before being joined with ':' and Base64-encoded:
        // "a:b" becomes "a%3Ab" and "s p" becomes "s+p", so the id's own colon is not read as the
        // separator.
        assertEquals("Basic " + Base64.getEncoder().encodeToString("a%3Ab:s+p".getBytes(StandardCharsets.UTF_8)),
                basic.getHeaders().get("Authorization"));

        // With the secret in the body, id and secret are both form fields and there is no
        // Authorization header; an empty scope list sends no scope field.
        HttpRequest post = TokenClient.tokenRequest(client().clientSecret("s").clientSecretInBody(true).build(), List.of(), URL, NOW);
        assertEquals("grant_type=client_credentials&client_id=a%3Ab&client_secret=s", body(post));
        assertNull(post.getHeaders().get("Authorization"));

        ClientKey key = ClientKey.of(TestKeys.rsa(2048).getPrivate());
        // "ey" is how the Base64url form of a JSON header opening with {" begins, so a signed JWT
        // follows.
        assertTrue(body(TokenClient.tokenRequest(client().signingKey(key).build(), List.of(), URL, NOW)).startsWith(
                "grant_type=client_credentials&client_id=a%3Ab&client_assertion_type=urn%3Aietf%3Aparams%3Aoauth%3A"
                        + "client-assertion-type%3Ajwt-bearer&client_assertion=ey"));

        // A JWT bearer grant without client authentication sends no client_id.
        String bearer = body(TokenClient.tokenRequest(client().grant(Grant.JWT_BEARER).signingKey(key)
                .assertionAudience("https://a.example.com").build(), List.of(), URL, NOW));
        // This grant sends the JWT as assertion, not as client_assertion.
        assertTrue(bearer.startsWith("grant_type=urn%3Aietf%3Aparams%3Aoauth%3Agrant-type%3Ajwt-bearer&assertion=ey"), bearer);
        assertFalse(bearer.contains("client_id"));

        // Only the grant type and the refresh token reach the body; the subject set on the builder
        // doesn't appear in it.
        assertEquals("grant_type=refresh_token&refresh_token=r1", body(TokenClient.tokenRequest(client().grant(Grant.REFRESH_TOKEN)
                .clientSecret("s").refreshToken("r1").subject("u").build(), List.of(), URL, NOW)));
    }

    private static AccessToken fetch(HttpResponse answer) {
        // The transport lambda answers every request with the same canned response.
        HttpExecutor http = new HttpExecutor(request -> answer, 0, Duration.ZERO, ms -> { }, Duration.ofSeconds(5));
        // The + and / in the secret make its form-encoded spelling, super%2Bsecret%2F1, differ
        // from the raw one, which the scrubbing test relies on.
        return new TokenClient(http, Clock.systemUTC()).fetch(client().clientSecret("super+secret/1").build(), List.of());
    }

    private static HttpResponse answer(int status, String contentType, String body) {
        // A null content type gives no headers at all, and a null body gives null bytes.
        return new HttpResponse(status, contentType == null ? Map.of() : Map.of("Content-Type", List.of(contentType)),
                body == null ? null : body.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void jsonFormAndHtmlBodies() {
        assertEquals("j", fetch(answer(200, "application/json", "{\"access_token\":\"j\",\"expires_in\":60}")).getValue());
        // A form-encoded answer is read as well as JSON, chosen by the content type.
        assertEquals("f", fetch(answer(200, "application/x-www-form-urlencoded", "access_token=f&token_type=bearer")).getValue());
        OAuthServiceException html = assertThrows(OAuthServiceException.class,
                () -> fetch(answer(502, "text/html", "<html><body>Bad gateway</body></html>")));
        // A body that is not JSON is quoted whole after the status, and no OAuth error code is
        // set.
        assertEquals("Token request for svc/t failed: HTTP 502: <html><body>Bad gateway</body></html>", html.getMessage());
        assertNull(html.getError());
        // A 200 with no content type and an HTML body yields the error code invalid_response.
        OAuthServiceException empty = assertThrows(OAuthServiceException.class, () -> fetch(answer(200, null, "<html/>")));
        assertEquals("invalid_response", empty.getError());
        OAuthServiceException unsafe = assertThrows(OAuthServiceException.class,
                () -> fetch(answer(200, null, "{\"access_token\":\"a b\"}")));
        // A token containing a space is refused, because its value is later sent in a header.
        assertTrue(unsafe.getMessage().endsWith("The token response has characters not allowed in an HTTP header"));
    }

    @Test
    void credentialsAreScrubbedFromErrors() {
        OAuthServiceException e = assertThrows(OAuthServiceException.class, () -> fetch(answer(400, "application/json",
                "{\"error\":\"invalid_request\",\"error_description\":\"bad super+secret/1 or super%2Bsecret%2F1\"}")));
        // Both the raw and the form-encoded spelling of the secret are replaced with ****.
        assertEquals("Token request for svc/t failed: HTTP 400: invalid_request - bad **** or ****", e.getMessage());
        // Credentials under eight characters are left alone.
        assertEquals("x ab+c x", TokenClient.scrub("x ab+c x", List.of("ab+c")));
    }

    @Test
    void a401WithoutBodyIsInvalidClientAndRetryAfterIsCapped() {
        // A 401 without any body is still reported as invalid_client, with its status kept.
        OAuthServiceException e = assertThrows(OAuthServiceException.class, () -> fetch(answer(401, null, null)));
        assertEquals(List.of("invalid_client", 401), List.of(e.getError(), e.getHttpStatus()));
        HttpResponse busy = new HttpResponse(429, Map.of("Retry-After", List.of("100000")), null);
        // A Retry-After of 100000 seconds comes back lowered to the limit.
        assertEquals(ClientInfo.MAX_TOKEN_RETRY_DELAY_LIMIT, assertThrows(OAuthServiceException.class, () -> fetch(busy)).retryAfter());
    }
}
