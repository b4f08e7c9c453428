/*
 * Holds the validated, immutable settings for obtaining an OAuth token for one tenant of a service
 * or for a whole service, and the rules for which settings may be combined. Callers fill a Builder
 * whose build checks identity, endpoints, grant requirements, credentials, scopes, named maps,
 * allowed hosts and retry delay, collects every problem, and either throws them together as one
 * IllegalArgumentException or passes the checked collections to the private constructor. The built
 * object then answers questions during token requests: which client authentication applies, which
 * scopes to send, and whether a host may receive credentials. It also identifies a cached token
 * through tokenSettings and a lazily computed SHA-256 credentialsFingerprint. toString and the
 * error messages pass user text through Strings.safe and print URLs without query or fragment.
 */
package io.obronia.oauthclient;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Everything the library needs to obtain a token: the service identity, the grant, the credentials, and optional settings.
 *
 * <p>Build one with {@link #forTenant(String, String)} or {@link #global(String)}. The builder validates on
 * {@code build()} and reports everything wrong at once:
 *
 * <pre>{@code
 * ClientInfo info = ClientInfo.forTenant("opensearch", "tenant-1")
 *     .tokenUrl("https://auth.example.com/token")
 *     .grant(Grant.CLIENT_CREDENTIALS)
 *     .clientId("abc")
 *     .clientSecret("secret")
 *     .build();
 * }</pre>
 *
 * <p>Credentials: a {@code clientSecret}, a {@code signingKey}, or a {@code clientCertificate}.
 *
 * <p>Instances are immutable. {@link #toString()} masks the client secret and the refresh token.
 */
public final class ClientInfo {

    /** Token request parameters the library sets itself; a tokenParameter naming one is rejected. */
    static final Set<String> RESERVED_TOKEN_PARAMETERS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "grant_type", "client_id", "client_secret",
            "client_assertion", "client_assertion_type", "assertion", "refresh_token", "scope")));

    /** The default for maxTokenRetryDelay. */
    static final Duration DEFAULT_MAX_TOKEN_RETRY_DELAY = Duration.ofMinutes(5);

    /**
     * Inclusive upper bound for maxTokenRetryDelay: build rejects only a delay greater than this,
     * so exactly 24 hours is accepted, as is zero.
     */
    static final Duration MAX_TOKEN_RETRY_DELAY_LIMIT = Duration.ofHours(24);

    /** Claims the library sets in an assertion; an assertionClaim naming one is rejected. */
    static final Set<String> RESERVED_ASSERTION_CLAIMS = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("iss", "sub", "aud", "exp", "iat", "nbf", "jti")));


    /** How the token request authenticates the client. */
    enum ClientAuthentication {
        /** No client credentials. */
        NONE,
        /** The secret in the {@code Authorization} header. */
        CLIENT_SECRET_BASIC,
        /** The credentials in the form body. */
        CLIENT_SECRET_POST,
        /** A {@code client_assertion} signed with the signingKey. */
        PRIVATE_KEY_JWT,
        /** The client certificate, presented on the TLS connection. */
        MUTUAL_TLS,
    }

    /**
     * Trimmed by the builder and never null once built, since build reports a missing service.
     */
    private final String service;

    /**
     * Null exactly when the instance is global; the constructor enforces this, and isGlobal and
     * label depend on it.
     */
    private final String tenant;

    /**
     * Null when the endpoint is to be read from issuer or metadataUrl instead; build refuses an
     * instance with both ways set.
     */
    private final String tokenUrl;

    private final String issuer;

    private final String metadataUrl;

    private final Grant grant;

    private final String clientId;

    private final String clientSecret;

    /**
     * True only together with a clientSecret, since checkGrant rejects it otherwise;
     * clientAuthentication reads it to choose between the body and the basic header.
     */
    private final boolean clientSecretInBody;

    /**
     * With JWT_BEARER this key is required by the grant and is not used for client authentication;
     * when set, build has checked that Jws accepts its private key and that any certificate hasn't
     * expired.
     */
    private final ClientKey signingKey;

    private final String signingAlgorithm;

    /**
     * When set, it always carries a certificate chain, whose first entry tokenSettings and the
     * fingerprint treat as the leaf.
     */
    private final ClientKey clientCertificate;

    private final String subject;

    private final String assertionAudience;

    /**
     * Unmodifiable maps built by toMap, like tokenParameters and attributes: keys keep their
     * trimmed case and insertion order, and values are never null.
     */
    private final Map<String, String> assertionClaims;

    private final String refreshToken;

    /**
     * Default scopes, trimmed, without blanks or repeats, in first-seen order and unmodifiable;
     * the list may be empty.
     */
    private final List<String> scopes;

    private final Map<String, String> tokenParameters;

    private final String introspectionUrl;

    private final Map<String, String> attributes;

    /**
     * Lower-cased entries with no trailing dot and no repeats, each of which passed hostProblem;
     * an empty list means allowsHost accepts any well-formed host.
     */
    private final List<String> allowedHosts;

    private final Duration maxTokenRetryDelay;

    /** Computed lazily by {@link #credentialsFingerprint()}. */
    private volatile String credentialsFingerprint;

    /**
     * Scalars come straight from the builder, but the collections come as the unmodifiable copies
     * produced by build, so later calls on the same Builder can't change a built instance.
     */
    private ClientInfo(Builder b, List<String> scopes, Map<String, String> assertionClaims,
            Map<String, String> tokenParameters, Map<String, String> attributes,
            List<String> allowedHosts) {
        this.service = b.service;
        // The builder's global flag decides this, so isGlobal can test tenant alone.
        this.tenant = b.global ? null : b.tenant;
        this.tokenUrl = b.tokenUrl;
        this.issuer = b.issuer;
        this.metadataUrl = b.metadataUrl;
        this.grant = b.grant;
        this.clientId = b.clientId;
        this.clientSecret = b.clientSecret;
        this.clientSecretInBody = b.clientSecretInBody;
        this.signingKey = b.signingKey;
        this.signingAlgorithm = b.signingAlgorithm;
        this.clientCertificate = b.clientCertificate;
        this.subject = b.subject;
        this.assertionAudience = b.assertionAudience;
        this.assertionClaims = assertionClaims;
        this.refreshToken = b.refreshToken;
        this.scopes = scopes;
        this.tokenParameters = tokenParameters;
        this.introspectionUrl = b.introspectionUrl;
        this.attributes = attributes;
        this.allowedHosts = allowedHosts;
        this.maxTokenRetryDelay = b.maxTokenRetryDelay;
    }

    /** Starts a ClientInfo for one tenant of {@code service}. */
    public static Builder forTenant(String service, String tenant) {
        return new Builder(service, tenant, false);
    }

    /** Start a global ClientInfo for all tenants under a service. */
    public static Builder global(String service) {
        // The tenant stays null; build then skips the tenant check, and the label reads "service
        // (global)".
        return new Builder(service, null, true);
    }

    public String getService() {
        return service;
    }

    public String getTenant() {
        return tenant;
    }

    public boolean isGlobal() {
        return tenant == null;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    /** The issuer whose metadata gives the token endpoint; null when not set. */
    public String getIssuer() {
        return issuer;
    }

    /** The metadata URL the token endpoint is read from; null when not set. */
    public String getMetadataUrl() {
        return metadataUrl;
    }

    public Grant getGrant() {
        return grant;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    /** True when the secret is sent in the form body rather than as basic auth. */
    public boolean isClientSecretInBody() {
        return clientSecretInBody;
    }

    public ClientKey getSigningKey() {
        return signingKey;
    }

    /** The JWS {@code alg} for a signingKey assertion, null when not set. */
    public String getSigningAlgorithm() {
        return signingAlgorithm;
    }

    /** The client certificate for mutual TLS. */
    public ClientKey getClientCertificate() {
        return clientCertificate;
    }

    /** The user an assertion or refresh token is for; null for a client_credentials token. */
    public String getSubject() {
        return subject;
    }

    public String getAssertionAudience() {
        return assertionAudience;
    }

    public Map<String, String> getAssertionClaims() {
        return assertionClaims;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public List<String> getScopes() {
        return scopes;
    }

    /** The default scopes, or the requested ones when a call names any. */
    List<String> effectiveScopes(List<String> requested) {
        // With no request the stored defaults are returned, possibly empty; otherwise the request
        // replaces them entirely rather than adding to them.
        if (requested == null || requested.isEmpty()) {
            return scopes;
        }
        // The request goes through the same trimming and de-duplication as build, so [" read ",
        // "read", "write"] becomes [read, write], while a blank entry or one with spaces fails the
        // whole call.
        List<String> problems = new ArrayList<>();
        List<String> given = checkScopes(requested, problems);
        if (!problems.isEmpty()) {
            throw new IllegalArgumentException("Invalid scopes for " + label() + ": " + String.join("; ", problems));
        }
        return given;
    }

    public Map<String, String> getTokenParameters() {
        return tokenParameters;
    }

    String getIntrospectionUrl() {
        return introspectionUrl;
    }

    /** The longest a token request retry may be delayed: 5 minutes by default, 0 to 24 hours. */
    public Duration getMaxTokenRetryDelay() {
        return maxTokenRetryDelay;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Returns null only for a name that wasn't set, since build rejects attributes without a
     * value; the name must match the trimmed name as given, case included.
     */
    public String getAttribute(String name) {
        return attributes.get(name);
    }

    /** Where the credentials may be sent: a host, a {@code *.domain.com} wildcard, or empty for no restriction. */
    public List<String> getAllowedHosts() {
        return allowedHosts;
    }

    /** True when {@code host} may receive this service's credentials. */
    public boolean allowsHost(String host) {
        // A null host is refused before normalizing, because normalizeHost would dereference it.
        if (host == null) {
            return false;
        }
        // Normalized the same way as the stored entries, so "API.Example.COM." is compared as
        // "api.example.com".
        String h = normalizeHost(host);
        if (h.indexOf('*') >= 0 || hostProblem(h) != null) {
            // a wildcard or malformed host is never trusted
            return false;
        }
        // The unrestricted case is reached only after the format check, so a malformed host is
        // refused even when the list is empty.
        if (allowedHosts.isEmpty()) {
            return true;
        }
        for (String allowed : allowedHosts) {
            // Example: with *.example.com the suffix is .example.com, so api.example.com and
            // a.b.example.com match, while example.com fails endsWith and a host equal to the
            // suffix alone fails the length test.
            if (allowed.startsWith("*.")) {
                String suffix = allowed.substring(1); // ".example.com"
                // any subdomain matches, but not the domain itself
                if (h.endsWith(suffix) && h.length() > suffix.length()) {
                    return true;
                }
            } else if (allowed.equals(h)) {
                return true;
            }
        }
        return false;
    }

    /** Why {@code h} can't be an allow-list entry, or null when it's a plain host name or a bracketed IPv6
     * address. */
    static String hostProblem(String h) {
        // Inside brackets only lower-case hex digits, colons and dots are accepted, which works
        // because both callers pass normalized input; "[]" is rejected by the length test.
        if (h.startsWith("[") && h.endsWith("]")) {
            return h.length() > 2 && h.substring(1, h.length() - 1).matches("[0-9a-f:.]+")
                    ? null : "is not a valid IPv6 address";
        }
        // Any colon outside brackets is refused, so an unbracketed IPv6 address and a host:port
        // both fail here.
        if (h.contains("://") || h.contains("/") || h.contains("@") || h.contains(":")) {
            return "must be a host name only: no scheme, path, user info or port";
        }
        String name = h;
        if (h.contains("*")) {
            // the only wildcard allowed is a whole, leading label
            if (!h.startsWith("*.") || h.indexOf('*', 1) >= 0) {
                return "may only use * as its first label, as in *.example.com";
            }
            // From here on, only the domain after "*." is checked label by label.
            name = h.substring(2);
            // Example: *.com leaves "com", which has no dot, so it is refused as too broad;
            // *.example.com leaves "example.com" and continues.
            if (name.indexOf('.') < 0) {
                return "is too broad: a wildcard needs a domain of at least two labels, as in *.example.com";
            }
            // a numeric last label means the wildcard is over an IP address
            if (name.substring(name.lastIndexOf('.') + 1).matches("[0-9]+")) {
                return "can't be a wildcard over an IP address";
            }
        }
        // The -1 limit keeps empty labels, so "a..b", a leading dot or a second trailing dot
        // fails; each label must be 1 to 63 lower-case letters, digits or inner hyphens.
        for (String label : name.split("\\.", -1)) {
            if (!label.matches("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")) {
                return "is not a valid host name";
            }
        }
        return null;
    }

    private static String normalizeHost(String host) {
        // Locale.ROOT keeps lower-casing independent of the default locale; only one trailing dot
        // is removed.
        String h = host.trim().toLowerCase(Locale.ROOT);
        return h.endsWith(".") ? h.substring(0, h.length() - 1) : h;
    }

    /** The settings that decide which token is obtained, in a form {@code equals} compares; the client certificate
     * by its leaf certificate. */
    List<Object> tokenSettings() {
        // Secret material is not listed; credentialsFingerprint covers it separately. Entries are
        // compared by position, so two instances match only when every listed setting is equal,
        // including the leaf certificate rather than the ClientKey object holding it.
        return Collections.unmodifiableList(Arrays.asList(allowedHosts, tokenUrl, issuer, metadataUrl, grant,
                clientId, subject, assertionAudience, assertionClaims, scopes, tokenParameters,
                clientCertificate == null ? null : clientCertificate.getCertificateChain().get(0)));
    }

    /**
     * A SHA-256 fingerprint of the credentials: client secret, refresh token, signing key, signing algorithm and
     * client certificate, computed once.
     *
     * <p>Each field is written with a presence flag and its length first, so a null field and an empty one, or
     * values split differently across fields, can't collide.
     */
    String credentialsFingerprint() {
        // Reads the volatile field once. Two threads may both compute it on first use, but each
        // writes the same value for the same instance, so the race costs only a repeated hash.
        String f = credentialsFingerprint;
        if (f == null) {
            f = fingerprint();
            credentialsFingerprint = f;
        }
        return f;
    }

    private String fingerprint() {
        MessageDigest digest;
        try {
            // SHA-256 is a required algorithm on every Java platform, so the checked exception is
            // wrapped rather than declared.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        // The order of the parts is fixed: reordering them would change every fingerprint even for
        // the same credentials.
        part(digest, clientSecret == null ? null : clientSecret.getBytes(StandardCharsets.UTF_8));
        part(digest, refreshToken == null ? null : refreshToken.getBytes(StandardCharsets.UTF_8));
        keyParts(digest, signingKey);
        part(digest, signingAlgorithm == null ? null : signingAlgorithm.getBytes(StandardCharsets.UTF_8));
        keyParts(digest, clientCertificate);
        // Base64 of the 32-byte digest gives a 44-character string.
        return Base64.getEncoder().encodeToString(digest.digest());
    }

    /**
     * A missing key adds one absent marker, while a present key adds three parts whose first is
     * never absent, so the two can't be confused.
     */
    private static void keyParts(MessageDigest digest, ClientKey key) {
        if (key == null) {
            part(digest, null);
            return;
        }
        // The key's standard encoding is hashed, so two ClientKey objects holding equal key bytes
        // give the same fingerprint.
        PrivateKey privateKey = key.getPrivateKey();
        byte[] encoded = privateKey.getEncoded();
        // a key without an encoding is told apart by its object identity
        part(digest, encoded != null ? encoded
                : ("object:" + System.identityHashCode(privateKey)).getBytes(StandardCharsets.UTF_8));
        // The key id is hashed as its own part, so the same key under another id gives a different
        // fingerprint.
        part(digest, key.getKeyId() == null ? null : key.getKeyId().getBytes(StandardCharsets.UTF_8));
        try {
            // Only the leaf of the chain is hashed, in the DER form returned by getEncoded.
            part(digest, key.hasCertificate() ? key.getCertificateChain().get(0).getEncoded()
                    : null);
        } catch (CertificateEncodingException e) {
            // an unencodable certificate is told apart by the key's object identity
            part(digest, ("unencodable:" + System.identityHashCode(key)).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Example: null gives the single byte 0; an empty array gives 1,0,0,0,0; "ab" gives 1,0,0,0,2
     * followed by the two bytes. The length is written big-endian in four bytes.
     */
    private static void part(MessageDigest digest, byte[] bytes) {
        if (bytes == null) {
            digest.update((byte) 0);
            return;
        }
        digest.update((byte) 1);
        int n = bytes.length;
        digest.update(new byte[] {(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        digest.update(bytes);
    }

    /** The user the cached token belongs to: null for client_credentials. */
    String cacheUser() {
        // For client_credentials no subject is used, and build rejects one anyway; JWT_BEARER may
        // have a null subject, and REFRESH_TOKEN always has one.
        return grant == Grant.CLIENT_CREDENTIALS ? null : subject;
    }

    /** How the client authenticates: private_key_jwt with a signingKey (except for JWT_BEARER), then a clientSecret
     * (basic, or in the body when {@code clientSecretInBody}), then a mutual-TLS clientCertificate, else none. */
    ClientAuthentication clientAuthentication() {
        // With JWT_BEARER the signingKey is skipped here, so a clientSecret or certificate, if
        // any, authenticates the client; build allows a secret together with a key only for that
        // grant.
        if (signingKey != null && grant != Grant.JWT_BEARER) {
            return ClientAuthentication.PRIVATE_KEY_JWT;
        }
        if (clientSecret != null) {
            return clientSecretInBody ? ClientAuthentication.CLIENT_SECRET_POST : ClientAuthentication.CLIENT_SECRET_BASIC;
        }
        // A certificate counts only when there is no secret and no signing key used for client
        // authentication.
        if (clientCertificate != null) {
            return ClientAuthentication.MUTUAL_TLS;
        }
        return ClientAuthentication.NONE;
    }

    /**
     * Masks the secret and the refresh token, and shows only the names of assertion claims, token parameters and
     * attributes.
     */
    @Override
    public String toString() {
        // Sections for unset optional values are left out entirely; user text passes through
        // Strings.safe, and URLs through displayUrl so queries aren't printed. The retry delay
        // appears only when it differs from the default.
        return "ClientInfo{"
                + label(service, tenant, tenant == null)
                + ", grant=" + grant
                + (tokenUrl == null ? "" : ", tokenUrl=" + displayUrl(tokenUrl))
                + (issuer == null ? "" : ", issuer=" + displayUrl(issuer))
                + (metadataUrl == null ? "" : ", metadataUrl=" + displayUrl(metadataUrl))
                + ", clientId=" + Strings.safe(clientId)
                + (clientSecret == null ? "" : ", clientSecret=****" + (clientSecretInBody ? " (in body)" : ""))
                + (signingKey == null ? "" : ", signingKey=" + signingKey)
                + (signingAlgorithm == null ? "" : ", signingAlgorithm=" + signingAlgorithm)
                + (clientCertificate == null ? "" : ", clientCertificate=" + clientCertificate)
                + (subject == null ? "" : ", subject=" + Strings.safe(subject))
                + (assertionAudience == null ? "" : ", assertionAudience=" + Strings.safe(assertionAudience))
                + (assertionClaims.isEmpty() ? "" : ", assertionClaims=" + Strings.safe(assertionClaims.keySet().toString()))
                + (refreshToken == null ? "" : ", refreshToken=****")
                + (scopes.isEmpty() ? "" : ", scopes=" + Strings.safe(scopes.toString()))
                + (tokenParameters.isEmpty() ? "" : ", tokenParameters=" + Strings.safe(tokenParameters.keySet().toString()))
                + (introspectionUrl == null ? "" : ", introspectionUrl=" + displayUrl(introspectionUrl))
                + (attributes.isEmpty() ? "" : ", attributes=" + Strings.safe(attributes.keySet().toString()))
                + (allowedHosts.isEmpty() ? "" : ", allowedHosts=" + Strings.safe(allowedHosts.toString()))
                + (maxTokenRetryDelay.equals(DEFAULT_MAX_TOKEN_RETRY_DELAY) ? ""
                        : ", maxTokenRetryDelay=" + maxTokenRetryDelay)
                + '}';
    }

    /**
     * Used in exception messages; a built instance treats a null tenant as global.
     */
    String label() {
        return label(service, tenant, tenant == null);
    }

    /**
     * Gives "service/tenant" for one tenant and "service (global)" otherwise, with "?" for a
     * missing value, so a builder with no tenant prints as "service/?".
     */
    private static String label(String service, String tenant, boolean global) {
        String s = service == null ? "?" : Strings.safe(service);
        return global ? s + " (global)" : s + "/" + (tenant == null ? "?" : Strings.safe(tenant));
    }

    /**
     * The endpoint as printed: scheme://authority/path. Query and fragment are dropped.
     */
    private static String displayUrl(String url) {
        try {
            URI u = new URI(url);
            return Strings.safe(u.getScheme() + "://" + u.getRawAuthority()
                    + (u.getRawPath() == null ? "" : u.getRawPath()));
        } catch (URISyntaxException e) {
            return "(invalid)";
        }
    }

    /** Trims and de-duplicates a scope list, adding a problem for each blank scope or one with whitespace. */
    static List<String> checkScopes(List<String> scopes, List<String> problems) {
        // A LinkedHashSet drops repeats while keeping first-seen order.
        Set<String> out = new LinkedHashSet<>();
        for (String s : scopes) {
            String t = Strings.trim(s);
            // A null from Strings.trim is reported as a blank scope.
            if (t == null) {
                problems.add("scope must not be blank");
            } else if (t.matches("(?s).*\\s.*")) {
                // (?s) lets .* cross line breaks, so "read\r\nwrite" is refused too.
                problems.add("scope '" + Strings.safe(t) + "' must not contain spaces; pass each scope separately");
            } else {
                out.add(t);
            }
        }
        // Problems are only appended, never thrown, so build can report them with all the others,
        // while effectiveScopes throws for its own call.
        return Collections.unmodifiableList(new ArrayList<>(out));
    }

    /**
     * Why {@code url} isn't acceptable as an endpoint, or null: it must be an absolute https URL with a host, and
     * without a backslash, user info or fragment.
     */
    static String urlProblem(String url) {
        // Checks run in order, and only the first problem found is returned.
        if (url == null) {
            return "is required";
        }
        // A backslash is refused before parsing, whatever URI would make of it.
        if (url.indexOf('\\') >= 0) {
            return "must not contain a backslash";
        }
        URI uri;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
            return "is not a valid URL";
        }
        if (!uri.isAbsolute() || !"https".equalsIgnoreCase(uri.getScheme())) {
            return "must be an https URL";
        }
        // also reject what URI accepts but URL can't take
        try {
            uri.toURL();
        } catch (MalformedURLException | IllegalArgumentException e) {
            return "is not a valid URL";
        }
        if (uri.getRawUserInfo() != null) {
            return "must not contain user info";
        }
        // A URL with no authority, such as https:/token, or one whose authority URI can't read as
        // a server, has no host.
        if (uri.getHost() == null) {
            return "must have a host";
        }
        if (uri.getRawFragment() != null) {
            return "must not have a fragment";
        }
        return null;
    }

    /**
     * Mutable and cumulative: each setter overwrites its value, scope and allowedHost append, and
     * the named-map setters replace an entry of the same trimmed name. Nothing is checked until
     * build, which leaves the builder unchanged, so one Builder can build several times.
     */
    public static final class Builder {

        private final String service;

        private final String tenant;

        private final boolean global;

        private String tokenUrl;

        private String issuer;

        private String metadataUrl;

        /**
         * Defaults to CLIENT_CREDENTIALS, so grant only needs setting for the other grants; a null
         * set here is reported by build.
         */
        private Grant grant = Grant.CLIENT_CREDENTIALS;

        private String clientId;

        private String clientSecret;

        private boolean clientSecretInBody;

        private ClientKey signingKey;

        private String signingAlgorithm;

        private ClientKey clientCertificate;

        private String subject;

        private String assertionAudience;

        private String refreshToken;

        /**
         * May hold nulls and repeats until build, where checkScopes removes them.
         */
        private final List<String> scopes = new ArrayList<>();

        private final Map<String, String> assertionClaims = new LinkedHashMap<>();

        private final Map<String, String> tokenParameters = new LinkedHashMap<>();

        private String introspectionUrl;

        private final Map<String, String> attributes = new LinkedHashMap<>();

        private final List<String> allowedHosts = new ArrayList<>();

        /**
         * Starts at the class default; a null set here is reported by build.
         */
        private Duration maxTokenRetryDelay = DEFAULT_MAX_TOKEN_RETRY_DELAY;

        /**
         * Service and tenant are trimmed here; a null result is what build reports as missing.
         */
        private Builder(String service, String tenant, boolean global) {
            this.service = Strings.trim(service);
            this.tenant = Strings.trim(tenant);
            this.global = global;
        }

        public Builder tokenUrl(String tokenUrl) {
            this.tokenUrl = Strings.trim(tokenUrl);
            return this;
        }

        /** The issuer URL, to read the token endpoint from the server's metadata; not together with tokenUrl. */
        public Builder issuer(String issuer) {
            this.issuer = Strings.trim(issuer);
            return this;
        }

        /** The server metadata URL to read the token endpoint from; not together with tokenUrl. */
        public Builder metadataUrl(String metadataUrl) {
            this.metadataUrl = Strings.trim(metadataUrl);
            return this;
        }

        public Builder grant(Grant grant) {
            this.grant = grant;
            return this;
        }

        public Builder clientId(String clientId) {
            this.clientId = Strings.trim(clientId);
            return this;
        }

        public Builder clientSecret(String clientSecret) {
            // The secret is trimmed too, so surrounding whitespace is never part of it.
            this.clientSecret = Strings.trim(clientSecret);
            return this;
        }

        /** Send the secret in the request body instead of a basic Authorization header; needs a clientSecret. */
        public Builder clientSecretInBody(boolean clientSecretInBody) {
            this.clientSecretInBody = clientSecretInBody;
            return this;
        }

        public Builder signingKey(ClientKey signingKey) {
            this.signingKey = signingKey;
            return this;
        }

        /** Overrides the JWS {@code alg} for a signingKey assertion; it must suit the signing key. */
        public Builder signingAlgorithm(String signingAlgorithm) {
            this.signingAlgorithm = Strings.trim(signingAlgorithm);
            return this;
        }

        public Builder clientCertificate(ClientKey clientCertificate) {
            this.clientCertificate = clientCertificate;
            return this;
        }

        public Builder subject(String subject) {
            this.subject = Strings.trim(subject);
            return this;
        }

        public Builder assertionAudience(String assertionAudience) {
            this.assertionAudience = Strings.trim(assertionAudience);
            return this;
        }

        public Builder assertionClaim(String name, String value) {
            // The name is trimmed but the value is stored as given; a repeated name replaces the
            // earlier value and keeps its original position.
            this.assertionClaims.put(Strings.trim(name), value);
            return this;
        }

        public Builder refreshToken(String refreshToken) {
            this.refreshToken = Strings.trim(refreshToken);
            return this;
        }

        public Builder scope(String... scopes) {
            // A null array is kept as one null entry, so build reports it as a blank scope instead
            // of dropping it.
            if (scopes == null) {
                this.scopes.add(null);
            } else {
                this.scopes.addAll(Arrays.asList(scopes));
            }
            return this;
        }

        public Builder tokenParameter(String name, String value) {
            this.tokenParameters.put(Strings.trim(name), value);
            return this;
        }

        /** The token introspection endpoint. */
        Builder introspectionUrl(String introspectionUrl) {
            this.introspectionUrl = Strings.trim(introspectionUrl);
            return this;
        }

        /**
         * Limits where the credentials may be sent: host names and {@code *.domain.com} wildcards, as matched by
         * {@link ClientInfo#allowsHost}. With no entries, any host is allowed.
         */
        public Builder allowedHost(String... hosts) {
            if (hosts == null) {
                // As with scope, a null array becomes one null entry, which build reports as
                // blank.
                this.allowedHosts.add(null);
            } else {
                this.allowedHosts.addAll(Arrays.asList(hosts));
            }
            return this;
        }

        /** Caps how long a token request retry may be delayed: 5 minutes by default, 0 to 24 hours. */
        public Builder maxTokenRetryDelay(Duration maxTokenRetryDelay) {
            this.maxTokenRetryDelay = maxTokenRetryDelay;
            return this;
        }

        /** A non-secret setting for the integration; only its name appears in {@code toString()}. */
        public Builder attribute(String name, String value) {
            // Attribute names have no reserved set, but build still rejects a blank name or a null
            // value.
            this.attributes.put(Strings.trim(name), value);
            return this;
        }

        /** Validates the request and returns the ClientInfo. Every problem is reported together. */
        public ClientInfo build() {
            // Uses the system UTC clock for the certificate expiry checks; the package-private
            // overload takes a fixed clock.
            return build(Clock.systemUTC());
        }

        ClientInfo build(Clock clock) {
            // Every check appends here rather than throwing, so a single exception lists all
            // problems in the order they were checked.
            List<String> problems = new ArrayList<>();
            if (service == null) {
                problems.add("service is required");
            }
            if (!global && tenant == null) {
                problems.add("tenant is required (use ClientInfo.global(service) for all tenants)");
            }
            checkEndpoint(problems);
            if (clientId == null) {
                problems.add("clientId is required");
            }
            checkGrant(problems);
            checkCertificate("signingKey", signingKey, clock.instant(), problems);
            checkCertificate("clientCertificate", clientCertificate, clock.instant(), problems);
            if (signingKey != null) {
                // Jws decides whether the private key can sign; any reason it gives is added after
                // a prefix.
                String keyProblem = Jws.signingKeyProblem(signingKey.getPrivateKey());
                if (keyProblem != null) {
                    problems.add("signingKey can't sign: " + keyProblem);
                }
            }
            if (signingAlgorithm != null) {
                // misconfiguration fails here, not one token request later
                if (signingKey == null) {
                    problems.add("signingAlgorithm is only used with a signingKey");
                }
                // Called even when signingKey is null, with null passed for the key, so any
                // problem it returns is added alongside the missing-key problem.
                String algorithmProblem = Jws.requestedAlgorithmProblem(signingAlgorithm,
                        signingKey == null ? null : signingKey.getPrivateKey());
                if (algorithmProblem != null) {
                    problems.add("signingAlgorithm " + algorithmProblem);
                }
            }
            // The cleaned list goes to the constructor; the builder's raw list is left unchanged.
            List<String> scopeList = checkScopes(scopes, problems);
            if (introspectionUrl != null) {
                String introspectionProblem = urlProblem(introspectionUrl);
                if (introspectionProblem != null) {
                    problems.add("introspectionUrl " + introspectionProblem);
                }
            }
            // Each map is filtered against its own reserved names; attributes have none.
            Map<String, String> claims = toMap("assertionClaim", assertionClaims, RESERVED_ASSERTION_CLAIMS, problems);
            Map<String, String> params = toMap("tokenParameter", tokenParameters, RESERVED_TOKEN_PARAMETERS, problems);
            Map<String, String> attrs = toMap("attribute", attributes, Collections.emptySet(), problems);
            List<String> hosts = checkAllowedHosts(allowedHosts, problems);

            // Null, negative and over-limit delays fail; Duration.ZERO and exactly 24 hours pass.
            if (maxTokenRetryDelay == null || maxTokenRetryDelay.isNegative()
                    || maxTokenRetryDelay.compareTo(MAX_TOKEN_RETRY_DELAY_LIMIT) > 0) {
                problems.add("maxTokenRetryDelay must be 0 to 24 hours");
            }

            if (!problems.isEmpty()) {
                // The message is the label followed by the problems joined with "; ", as in
                // "Invalid ClientInfo for <label>: clientId is required; grant is required".
                throw new IllegalArgumentException("Invalid ClientInfo for " + ClientInfo.label(service, tenant, global)
                        + ": " + String.join("; ", problems));
            }
            return new ClientInfo(this, scopeList, claims, params, attrs, hosts);
        }

        /**
         * The configured endpoints: a tokenUrl, or an issuer and/or metadataUrl to read it from the server's
         * metadata, but not both.
         */
        private void checkEndpoint(List<String> problems) {
            // Discovery means issuer, metadataUrl or both are set.
            boolean discovery = issuer != null || metadataUrl != null;
            if (tokenUrl != null && discovery) {
                problems.add("set tokenUrl, or issuer and/or metadataUrl to read it from the server's metadata, not both");
            }
            // tokenUrl is validated whenever it is set or no discovery URL is, so with no endpoint
            // at all the message is "tokenUrl is required" plus the hint.
            if (tokenUrl != null || !discovery) {
                String problem = urlProblem(tokenUrl);
                if (problem != null) {
                    problems.add("tokenUrl " + problem
                            + (tokenUrl == null ? " (or issuer or metadataUrl, to read it from the server's metadata)" : ""));
                }
            }
            if (issuer != null) {
                String problem = urlProblem(issuer);
                if (problem == null) {
                    // URI.create can't throw here, because urlProblem has just parsed the same
                    // string without error.
                    if (URI.create(issuer).getRawQuery() != null) {
                        problem = "must not have a query";
                    }
                }
                if (problem != null) {
                    problems.add("issuer " + problem);
                }
            }
            if (metadataUrl != null) {
                String problem = urlProblem(metadataUrl);
                if (problem != null) {
                    problems.add("metadataUrl " + problem);
                }
            }
        }

        /** Normalizes the entries, rejects what {@link ClientInfo#allowsHost} could never match, and drops repeats
         * (first occurrence wins). */
        private static List<String> checkAllowedHosts(List<String> hosts, List<String> problems) {
            // n counts every entry, blanks included, so a position in a message is the entry's
            // 1-based place among all allowedHost arguments.
            Set<String> out = new LinkedHashSet<>();
            int n = 0;
            for (String raw : hosts) {
                n++;
                if (Strings.isBlank(raw)) {
                    problems.add("allowedHost must not be blank");
                    continue;
                }
                // validated in the normalized form that is stored and matched
                String h = normalizeHost(raw);
                String problem = hostProblem(h);
                if (problem != null) {
                    problems.add("allowedHost " + describeEntry(raw.trim(), n) + " " + problem);
                    continue;
                }
                // Repeats after normalization collapse: Api.Example.com. and api.example.com store
                // a single entry.
                out.add(h);
            }
            return Collections.unmodifiableList(new ArrayList<>(out));
        }

        private static String describeEntry(String raw, int position) {
            // only an entry that reads like a host name is echoed; any other is named by its position
            return raw.matches("[A-Za-z0-9.*\\[\\]: -]{1,253}") ? "'" + raw + "'" : "#" + position + " (not shown)";
        }

        /** What each grant needs, and which of the optional fields may be used with it. */
        private void checkGrant(List<String> problems) {
            // A null grant stops here, because a switch on a null enum throws a
            // NullPointerException.
            if (grant == null) {
                problems.add("grant is required");
                return;
            }
            boolean jwtBearer = grant == Grant.JWT_BEARER;
            switch (grant) {
                case CLIENT_CREDENTIALS:
                    if (clientSecret == null && signingKey == null && clientCertificate == null) {
                        problems.add("CLIENT_CREDENTIALS needs a clientSecret, signingKey or clientCertificate");
                    }
                    break;
                // This grant needs both the key and the audience, checked separately so that both
                // can be reported.
                case JWT_BEARER:
                    if (signingKey == null) {
                        problems.add("JWT_BEARER needs a signingKey");
                    }
                    if (assertionAudience == null) {
                        problems.add("JWT_BEARER needs an assertionAudience");
                    }
                    break;
                // Both the token and the user it belongs to are required; cacheUser later returns
                // that subject.
                case REFRESH_TOKEN:
                    if (refreshToken == null) {
                        problems.add("REFRESH_TOKEN needs a refreshToken");
                    }
                    if (subject == null) {
                        problems.add("REFRESH_TOKEN needs a subject: the user the refresh token belongs to");
                    }
                    break;
                default:
                    // a grant without a case here fails instead of passing with no required fields
                    throw new IllegalStateException("unhandled grant " + grant);
            }
            // JWT_BEARER is exempt because its key serves the grant, which leaves a secret to
            // authenticate the client.
            if (!jwtBearer && clientSecret != null && signingKey != null) {
                problems.add("set clientSecret or signingKey, not both: each authenticates the client");
            }
            if (grant == Grant.CLIENT_CREDENTIALS && subject != null) {
                problems.add("subject is only used with JWT_BEARER and REFRESH_TOKEN");
            }
            // For JWT_BEARER the audience was already required above, so this only concerns the
            // other grants.
            if (!jwtBearer && signingKey == null && assertionAudience != null) {
                problems.add("assertionAudience is only used with a signingKey");
            }
            if (signingKey == null && !assertionClaims.isEmpty()) {
                problems.add("assertionClaim is only used with a signingKey");
            }
            if (clientSecretInBody && clientSecret == null) {
                problems.add("clientSecretInBody is only used with a clientSecret");
            }
            if (grant != Grant.REFRESH_TOKEN && refreshToken != null) {
                problems.add("refreshToken is only used with REFRESH_TOKEN");
            }
            // A ClientKey without a chain is refused, since clientAuthentication, tokenSettings
            // and the fingerprint expect a leaf certificate for it.
            if (clientCertificate != null && !clientCertificate.hasCertificate()) {
                problems.add("clientCertificate needs a ClientKey with a certificate");
            }
        }

        /** Reports a key whose leaf certificate has already expired. */
        private static void checkCertificate(String name, ClientKey key, Instant now, List<String> problems) {
            // Keys without a certificate are skipped; only the leaf's notAfter is compared with
            // the clock.
            if (key == null || !key.hasCertificate()) {
                return;
            }
            X509Certificate leaf = key.getCertificateChain().get(0);
            // The comparison is strict: a certificate expiring at exactly the clock's instant
            // still passes.
            if (leaf.getNotAfter().toInstant().isBefore(now)) {
                problems.add(name + " certificate " + Strings.safe(leaf.getSubjectX500Principal().getName())
                        + " expired on " + leaf.getNotAfter().toInstant());
            }
        }

        /**
         * Each entry is checked for a blank name, then a reserved name, then a missing value, and
         * stops at its first problem; kept entries retain their trimmed case and insertion order.
         */
        private static Map<String, String> toMap(String kind, Map<String, String> entries,
                Set<String> reserved, List<String> problems) {
            Map<String, String> out = new LinkedHashMap<>();
            for (Map.Entry<String, String> e : entries.entrySet()) {
                String name = e.getKey();
                // Setters store Strings.trim(name), so blank names arrive as null; several of them
                // share that one key and produce a single problem.
                if (name == null) {
                    problems.add(kind + " name must not be blank");
                    continue;
                }
                // Example: tokenParameter("Scope", "x") lowers to "scope", is refused, and the
                // message suggests scope(...).
                String lower = name.toLowerCase(Locale.ROOT);
                if (reserved.contains(lower)) {
                    // reserved names are set by the library itself, whatever their case
                    problems.add(kind + " '" + Strings.safe(name) + "' is set by the library" + useInstead(lower));
                    continue;
                }
                if (e.getValue() == null) {
                    problems.add(kind + " '" + Strings.safe(name) + "' needs a value");
                    continue;
                }
                out.put(name, e.getValue());
            }
            return Collections.unmodifiableMap(out);
        }

        /**
         * Only three reserved names have a builder setter to suggest; the rest get no hint.
         */
        private static String useInstead(String reservedName) {
            if ("scope".equals(reservedName)) {
                return "; use scope(...)";
            }
            if ("sub".equals(reservedName)) {
                return "; use subject(...)";
            }
            if ("aud".equals(reservedName)) {
                return "; use assertionAudience(...)";
            }
            return "";
        }
    }
}
