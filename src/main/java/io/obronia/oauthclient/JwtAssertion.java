/*
 * Builds a compact JWS (JSON Web Signature) assertion: a JSON header and a JSON claims set, each
 * base64url-encoded, joined with a dot and signed through Jws. clientAssertion and grantAssertion
 * differ only in the subject and audience they pass to create. create picks the algorithm with
 * Jws.algorithmFor, fills the header from the key id and certificate, and sets fixed time claims
 * that configured claims may then replace.
 */
package io.obronia.oauthclient;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Builds the signed JWT assertions: the client authentication assertion for the token endpoint
 * and the JWT bearer grant assertion, both signed with the configured private key.
 */
final class JwtAssertion {

    static final String CLIENT_ASSERTION_TYPE = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

    /** The lifetime of an assertion, in seconds. */
    static final long LIFETIME_SECONDS = 60;

    /**
     * URL-safe alphabet without padding, as the compact JWS form uses.
     */
    private static final Base64.Encoder B64 = Base64.getUrlEncoder().withoutPadding();

    private JwtAssertion() {}

    /** The client authentication assertion for the token endpoint. */
    static String clientAssertion(ClientInfo info, String tokenUrl, Instant now) {
        // The audience defaults to the token endpoint URL.
        String audience = info.getAssertionAudience() != null ? info.getAssertionAudience() : tokenUrl;
        // Here sub is the client id as well, the same value as iss.
        return create(info, info.getClientId(), audience, now);
    }

    /**
     * The JWT bearer grant assertion: {@code sub} defaults to the client id, {@code aud} is the
     * configured assertion audience.
     */
    static String grantAssertion(ClientInfo info, Instant now) {
        String subject = info.getSubject() != null ? info.getSubject() : info.getClientId();
        // Unlike clientAssertion, there is no fallback to the token URL; aud is whatever the
        // configuration holds.
        return create(info, subject, info.getAssertionAudience(), now);
    }

    private static String create(ClientInfo info, String subject, String audience, Instant now) {
        ClientKey key = info.getSigningKey();
        Jws.Alg alg;
        try {
            // algorithmFor reports an unusable key or algorithm with an IllegalArgumentException,
            // which the catch below converts.
            alg = Jws.algorithmFor(key.getPrivateKey(), info.getSigningAlgorithm());
        } catch (IllegalArgumentException e) {
            // An unusable key or algorithm is reported as an OAuthServiceException.
            throw new OAuthServiceException("Cannot sign the assertion: " + e.getMessage(), e);
        }
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("alg", alg.name());
        header.put("typ", "JWT");
        if (key.getKeyId() != null) {
            header.put("kid", key.getKeyId());
        }
        // With a certificate, the header names it by its SHA-256 and SHA-1 thumbprints.
        if (key.hasCertificate()) {
            // The first certificate in the chain is taken as the one matching the signing key.
            X509Certificate leaf = key.getCertificateChain().get(0);
            header.put("x5t#S256", Certificates.thumbprintS256(leaf));
            header.put("x5t", Certificates.thumbprintSha1(leaf));
        }

        long iat = now.getEpochSecond();
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", info.getClientId());
        claims.put("sub", subject);
        claims.put("aud", audience);
        // A unique id, so a server can refuse a replayed assertion.
        claims.put("jti", UUID.randomUUID().toString());
        claims.put("iat", iat);
        // nbf equals iat and exp is LIFETIME_SECONDS later; configured assertion claims, added
        // below, override any of these.
        claims.put("nbf", iat);
        claims.put("exp", iat + LIFETIME_SECONDS);
        // A configured key such as "exp" replaces the computed value; LinkedHashMap keeps the
        // claim in its original position.
        claims.putAll(info.getAssertionClaims());

        // Base64url output is pure ASCII, so the US_ASCII bytes used for signing are exactly the
        // characters of this string.
        String signingInput = encode(Json.write(header)) + "." + encode(Json.write(claims));
        try {
            byte[] signature = Jws.sign(alg, key.getPrivateKey(), signingInput.getBytes(StandardCharsets.US_ASCII));
            return signingInput + "." + B64.encodeToString(signature);
        } catch (GeneralSecurityException e) {
            // The provider's message is passed through Strings.safe.
            throw new OAuthServiceException("Cannot sign the assertion with " + alg + ": "
                    + Strings.safe(e.getMessage()), e);
        }
    }

    /** Base64url-encodes (without padding) the UTF-8 bytes of a JSON document. */
    private static String encode(String json) {
        return B64.encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }
}
