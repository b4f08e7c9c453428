/*
 * Turns a parsed token-response map into an immutable token value. fromResponse takes the expiry
 * from the token's own exp claim, falls back to expires_in, and drops the token from the kept
 * response fields, which are deep-copied into unmodifiable maps and lists. withExpiryFrom can
 * later swap in an introspected expiry under the same claimsExpiry rules. isExpired compares the
 * stored expiry with a caller's clock plus skew. The caller supplies the issue instant, and every
 * computed lifetime is anchored to it.
 */
package io.obronia.oauthclient;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An issued OAuth 2.0 access token, together with everything needed to present
 * it and to decide when it must be replaced.
 *
 * <h3>Expiry</h3>
 * The lifetime starts when the token is <em>issued</em>, not when it is used:
 * <ul>
 *   <li>For a JWT access token with a readable {@code exp} claim, that claim is used.</li>
 *   <li>Otherwise, if {@code expires_in} was returned, it is counted from the
 *       issue instant.</li>
 *   <li>Otherwise the token is treated as <em>non-expiring</em>. A token is never
 *       assigned a guessed lifetime.</li>
 * </ul>
 *
 * <h3>This object</h3>
 * The access token is <em>held</em> by this object, which is why its
 * {@code toString()} leaves it out, and the keys of {@link #getFields()} are only
 * ever printed by name, so an unexpected response field that happens to hold a
 * secret stays out of the logs.
 *
 * <p><strong>Treat instances, and any {@link #toAuthorizationHeader()} output,
 * as secrets.</strong></p>
 */
public final class AccessToken {

    /**
     * Upper bound on the lifetime accepted from a server. A {@code Long.MAX_VALUE}
     * lifetime overflows an {@code Instant}; {@code 316 224 000} is ten 366-day
     * leap years.
     */
    static final long MAX_LIFETIME_SECONDS = 316_224_000L;

    private final String value;
    private final String tokenType;
    private final String scope;
    /**
     * Already clamped by fromResponse to the range 0 to MAX_LIFETIME_SECONDS, so an expires_in of
     * -5 is kept as 0.
     */
    private final Long expiresIn;
    private final Instant issuedAt;
    /**
     * Null means no usable expiry was found, and isExpired then always returns false.
     */
    private final Instant expiresAt;
    private final Map<String, Object> fields;

    /**
     * Private: instances come only from fromResponse and withExpiryFrom, which pass fields that
     * are already copied and unmodifiable.
     */
    private AccessToken(String value, String tokenType, String scope, Long expiresIn, Instant issuedAt,
                        Instant expiresAt, Map<String, Object> fields) {
        this.value = value;
        this.tokenType = tokenType;
        this.scope = scope;
        this.expiresIn = expiresIn;
        this.issuedAt = issuedAt;
        this.expiresAt = expiresAt;
        this.fields = fields;
    }

    /**
     * Builds a token from a parsed token response, computing {@link #getExpiresAt()}
     * from the JWT {@code exp} claim, then {@code expires_in}, then — if neither is
     * usable — no expiry at all.
     */
    static AccessToken fromResponse(Map<String, Object> response, Instant issuedAt) {
        String value = string(response.get("access_token"));
        // A missing or empty access_token is rejected before anything else is read, so every
        // instance holds a non-empty value.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("The token response has no access_token");
        }
        String type = string(response.get("token_type"));

        // Example: expires_in 3600 stays 3600, 999999999999 is cut to MAX_LIFETIME_SECONDS, and a
        // negative value becomes 0, which makes the token expired from its issue instant on. An
        // unreadable string gives null.
        Long lifetime = number(response.get("expires_in"));
        Long expiresIn = lifetime == null
                ? null
                : Math.max(0, Math.min(lifetime, MAX_LIFETIME_SECONDS));

        // The JWT exp wins even when expires_in is present; expires_in is used only when the token
        // is opaque or its payload has no usable exp. Example: an opaque token issued at epoch
        // second 1000 with expires_in 300 expires at 1300.
        Instant expiresAt = jwtExpiry(value, issuedAt);
        if (expiresAt == null && expiresIn != null) {
            expiresAt = issuedAt.plusSeconds(expiresIn);
        }

        // The copy is taken before the removal, so the caller's map is left unchanged and
        // getFields never carries the token.
        Map<String, Object> fields = new LinkedHashMap<>(response);
        fields.remove("access_token");

        // A missing token_type defaults to Bearer. deepCopy returns a mutable top-level map, so it
        // is wrapped here to make that level read-only too.
        return new AccessToken(value, type == null ? "Bearer" : type, string(response.get("scope")),
                expiresIn, issuedAt, expiresAt, Collections.unmodifiableMap(deepCopy(fields)));
    }

    /**
     * Replaces the expiry with the one from an introspection response. An
     * introspection <em>without</em> a usable {@code exp} changes nothing: the
     * expiry derived from the response stays. A claim that cannot be turned into
     * an instant (e.g. {@code exp: 1e20}) is treated as no expiry, not as an error.
     */
    AccessToken withExpiryFrom(Map<String, Object> introspection) {
        // A null introspection map makes claimsExpiry fail inside its try and return null, so this
        // same token comes back. A new instance keeps the reported expiresIn, so getExpiresIn and
        // getExpiresAt may no longer agree.
        Instant introspected = claimsExpiry(introspection, issuedAt);
        return introspected == null ? this : new AccessToken(value, tokenType, scope, expiresIn, issuedAt, introspected, fields);
    }

    /** The opaque token value itself. Handle with care. */
    public String getValue() {
        return value;
    }

    /** e.g. {@code Bearer} or {@code DPoP}. */
    public String getTokenType() {
        return tokenType;
    }

    /** The granted scope returned with the token, or {@code null} if none was returned. */
    public String getScope() {
        return scope;
    }

    /** The server-reported lifetime in seconds, or {@code null} when unreported. */
    public Long getExpiresIn() {
        return expiresIn;
    }

    public Instant getIssuedAt() {
        return issuedAt;
    }

    /** Computed expiry, or {@code null} for a token assumed to never expire. */
    public Instant getExpiresAt() {
        return expiresAt;
    }

    /** Returns any additional token-response field by name, or {@code null} if absent. */
    public Object getField(String name) {
        return fields.get(name);
    }

    /** All token-response fields other than the access token itself. */
    public Map<String, Object> getFields() {
        return fields;
    }

    /**
     * Returns the value for an {@code Authorization} header, normalizing a
     * non-canonical {@code bearer} scheme to {@code Bearer} and otherwise using
     * the type as issued.
     */
    public String toAuthorizationHeader() {
        // Only the letter case of bearer is normalized: BEARER becomes Bearer, while DPoP or any
        // other type is sent exactly as issued.
        String type = "bearer".equalsIgnoreCase(tokenType) ? "Bearer" : tokenType;
        return type + " " + value;
    }

    /** Whether the token is expired at {@code now} with the given skew allowance. */
    boolean isExpired(Instant now, Duration skew) {
        // The token counts as expired once now plus skew reaches the expiry. Example: with an
        // expiry at 12:00:00 and a 30-second skew, it is expired from 11:59:30 on.
        return expiresAt != null && !now.plus(skew).isBefore(expiresAt);
    }

    @Override
    public String toString() {
        return "AccessToken{" + "tokenType=" + Strings.safe(tokenType)
                + (scope == null ? "" : ", scope=" + Strings.safe(scope))
                + ", issuedAt=" + issuedAt
                + ", expiresAt=" + (expiresAt == null ? "unknown" : expiresAt)
                // Key names only: values of unexpected fields can hold secrets.
                + (fields.isEmpty() ? "" : ", fields=" + Strings.safe(fields.keySet().toString()))
                + '}';
    }

    private static String string(Object o) {
        return o == null ? null : o.toString();
    }

    /**
     * Reads a JSON number, or a number sent as a string. A value that is present
     * but unreadable is returned as {@code null}.
     */
    private static Long number(Object o) {
        if (o instanceof Number) {
            try {
                // Fractions are truncated, so an expires_in of 3600.9 reads as 3600. A number beyond
                // the long range, such as 1e20 or 2^64, is unreadable, as the same digits in a
                // string are; longValue would clamp or wrap it instead.
                return new BigDecimal(o.toString()).toBigInteger().longValueExact();
            } catch (ArithmeticException | NumberFormatException e) {
                return null;
            }
        }
        if (o instanceof String) {
            try {
                // Surrounding whitespace is allowed, as in " 3600 ". Any other non-numeric text,
                // including a number outside the long range, gives null instead of an error.
                return Long.parseLong(((String) o).trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }

    private static Instant jwtExpiry(String token, Instant sent) {
        // The -1 limit keeps trailing empty segments, so a token such as a.b. still splits into
        // three parts. Anything without exactly two dots is treated as opaque.
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3) {
            return null;
        }
        try {
            // Only the middle segment is decoded, and the signature is not checked here.
            String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            return claimsExpiry(Json.parseObject(payload), sent);
        } catch (RuntimeException e) {
            // Not a JWT, or not base64: treat the token as opaque. Not logged, so a
            // malformed token is never echoed anywhere.
            return null;
        }
    }

    /**
     * {@code sent} is the local issue instant and {@code iat} the issuer's clock
     * at signing. When {@code iat} is later than {@code sent}, the expiry is moved
     * earlier by that difference. An expiry not after {@code sent} counts as none,
     * and the result is capped at {@link #MAX_LIFETIME_SECONDS} after {@code sent}.
     */
    private static Instant claimsExpiry(Map<String, Object> claims, Instant sent) {
        try {
            // Example with sent at epoch second 1000: exp 4600 without iat gives 4600; exp 4600
            // with iat 1060 moves back by 60 to 4540; exp 900 gives null; exp 10^15 is capped at
            // 1000 plus MAX_LIFETIME_SECONDS.
            Long exp = number(claims.get("exp"));
            if (exp == null) {
                return null;
            }
            long sentAt = sent.getEpochSecond();
            long expires = exp;
            Long iat = number(claims.get("iat"));
            if (iat != null && iat > sentAt) {
                // subtractExact turns an overflow into an ArithmeticException, which the catch
                // below maps to no expiry.
                expires = Math.subtractExact(expires, iat - sentAt);
            }
            if (expires <= sentAt) {
                return null;
            }
            return Instant.ofEpochSecond(Math.min(expires, sentAt + MAX_LIFETIME_SECONDS));
        } catch (RuntimeException e) {
            // A value that will not become an instant is treated as no expiry.
            return null;
        }
    }

    /**
     * Deep, unmodifiable copy: nested {@link Map}/{@link List} values are
     * copied too, so callers cannot change the response fields through the
     * objects handed to us.
     */
    private static Map<String, Object> deepCopy(Map<?, ?> map) {
        // Keys become text through String.valueOf, so the number 1 is stored as "1", and two keys
        // with the same text keep the later value.
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            out.put(String.valueOf(e.getKey()), deepCopyValue(e.getValue()));
        }
        return out;
    }

    private static Object deepCopyValue(Object v) {
        if (v instanceof Map) {
            return Collections.unmodifiableMap(deepCopy((Map<?, ?>) v));
        }
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) v) {
                out.add(deepCopyValue(o));
            }
            return Collections.unmodifiableList(out);
        }
        return v; // immutable JSON scalars (String/Number/Boolean/null)
    }
}
