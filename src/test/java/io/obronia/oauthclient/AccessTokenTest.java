/*
 * The expiry rules of AccessToken.fromResponse: the JWT exp before expires_in, the iat shift, the
 * cap, numbers beyond the long range and a negative lifetime.
 */
package io.obronia.oauthclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AccessTokenTest {

    /**
     * The issue instant every expected expiry is counted from: an expires_in of 60 gives 1000 + 60
     * = 1060.
     */
    private static final Instant SENT = Instant.ofEpochSecond(1000);

    /**
     * Builds a three-part token whose header and signature are fixed text, so only the claims
     * differ between cases.
     */
    private static String jwt(String claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b64.encodeToString(claims.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    /**
     * Adds expires_in only when non-null, because Map.of refuses null values.
     */
    private static Instant expiry(String token, Object expiresIn) {
        return AccessToken.fromResponse(expiresIn == null ? Map.of("access_token", token)
                : Map.of("access_token", token, "expires_in", expiresIn), SENT).getExpiresAt();
    }

    @Test
    void jwtExpWinsOverExpiresIn() {
        // An exp of 4600 is kept though expires_in 60 would give 1060; expires_in given as the
        // string "300" still yields 1000 + 300.
        assertEquals(Instant.ofEpochSecond(4600), expiry(jwt("{\"exp\":4600}"), 60));
        assertEquals(Instant.ofEpochSecond(1300), expiry("opaque", "300"));
        // An exp not after the issue instant counts as none, and expires_in is used.
        assertEquals(Instant.ofEpochSecond(1060), expiry(jwt("{\"exp\":900}"), 60));
        // With neither exp nor expires_in, no expiry is expected.
        assertNull(expiry("opaque", null));
    }

    @Test
    void iatLaterThanSentMovesTheExpiryEarlier() {
        // The iat is 60 s after SENT, so the exp is moved back by 60 s: 4600 - 60 = 4540.
        assertEquals(Instant.ofEpochSecond(4540), expiry(jwt("{\"exp\":4600,\"iat\":1060}"), null));
    }

    @Test
    void lifetimeIsCapped() {
        // A far exp and a huge expires_in both end at SENT plus the cap.
        assertEquals(SENT.plusSeconds(AccessToken.MAX_LIFETIME_SECONDS), expiry(jwt("{\"exp\":1000000000000000}"), null));
        assertEquals(SENT.plusSeconds(AccessToken.MAX_LIFETIME_SECONDS), expiry("opaque", 999999999999L));
    }

    @Test
    void numbersBeyondTheLongRangeAreUnreadable() {
        // 2^64 + 1 would wrap to a lifetime of 1 second, and an exp of 1e20 would be capped.
        assertNull(expiry("opaque", new BigInteger("18446744073709551617")));
        // The exp of 1e20 is not read, so expires_in 60 applies and gives 1060.
        assertEquals(Instant.ofEpochSecond(1060), expiry(jwt("{\"exp\":1e20}"), 60));
    }

    @Test
    void negativeLifetimeIsExpiredAtIssue() {
        // An expires_in of -5 reads as 0, so the token counts as expired at SENT but not a second
        // before; the lower-case "bearer" type is written as "Bearer".
        AccessToken token = AccessToken.fromResponse(Map.of("access_token", "t", "expires_in", -5, "token_type", "bearer"), SENT);
        assertEquals(0L, token.getExpiresIn());
        assertTrue(token.isExpired(SENT, Duration.ZERO));
        assertFalse(token.isExpired(SENT.minusSeconds(1), Duration.ZERO));
        assertEquals("Bearer t", token.toAuthorizationHeader());
    }
}
