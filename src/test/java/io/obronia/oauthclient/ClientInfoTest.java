/*
 * ClientInfo.build: grant requirements, endpoint combinations, reserved names, allowed hosts, and
 * every problem in one message.
 */
package io.obronia.oauthclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Each test hands a builder to problems(...) and compares the IllegalArgumentException message.
 * The message starts with the service and tenant, or with the service and '(global)', and joins
 * the problems with '; '.
 */
class ClientInfoTest {

    /**
     * Runs build and returns the message of the IllegalArgumentException it must throw. The test
     * fails if build succeeds or throws any other type.
     */
    private static String problems(ClientInfo.Builder b) {
        return assertThrows(IllegalArgumentException.class, b::build).getMessage();
    }

    /**
     * A builder that validates as it stands: tenant 't' of 'svc', an https token URL, a client id
     * and a secret. Tests add one setting to cause one problem, so most checks compare only the
     * end of the message.
     */
    private static ClientInfo.Builder secretClient() {
        return ClientInfo.forTenant("svc", "t").tokenUrl("https://auth.example.com/token").clientId("id").clientSecret("s");
    }

    @Test
    void grantRequirements() throws Exception {
        // JWT_BEARER with neither a key nor an audience reports two problems, key first, then
        // audience. This shows that build collects every problem instead of stopping at the first.
        assertEquals("Invalid ClientInfo for svc/t: JWT_BEARER needs a signingKey; JWT_BEARER needs an assertionAudience",
                problems(secretClient().grant(Grant.JWT_BEARER)));
        // REFRESH_TOKEN likewise needs both the refresh token and the subject it belongs to.
        assertEquals("Invalid ClientInfo for svc/t: REFRESH_TOKEN needs a refreshToken; REFRESH_TOKEN needs a subject:"
                + " the user the refresh token belongs to", problems(secretClient().grant(Grant.REFRESH_TOKEN)));
        // With no grant set, a signing key beside the secret is refused, because both would
        // authenticate the client.
        assertTrue(problems(secretClient().signingKey(ClientKey.of(TestKeys.rsa(2048).getPrivate())))
                .endsWith("set clientSecret or signingKey, not both: each authenticates the client"));
        // JWT_BEARER's key serves the grant, so a secret may authenticate the client beside it.
        ClientInfo bearer = secretClient().grant(Grant.JWT_BEARER).signingKey(ClientKey.of(TestKeys.rsa(2048).getPrivate()))
                .assertionAudience("https://auth.example.com").build();
        // The key serves the grant, so the secret alone sets the client authentication, here
        // basic.
        assertEquals(ClientInfo.ClientAuthentication.CLIENT_SECRET_BASIC, bearer.clientAuthentication());
        // Settings that belong to another grant are refused.
        assertTrue(problems(secretClient().refreshToken("r")).endsWith("refreshToken is only used with REFRESH_TOKEN"));
        assertTrue(problems(secretClient().subject("u")).endsWith("subject is only used with JWT_BEARER and REFRESH_TOKEN"));
    }

    @Test
    void endpointCombinations() {
        // With no endpoint source at all, the message names every way to supply one, and a global
        // client is labelled '(global)' in place of a tenant.
        ClientInfo.Builder none = ClientInfo.global("svc").clientId("id").clientSecret("s");
        assertEquals("Invalid ClientInfo for svc (global): tokenUrl is required (or issuer or metadataUrl, to read it"
                + " from the server's metadata)", problems(none));
        // A fixed tokenUrl together with an issuer is refused as a conflict.
        assertTrue(problems(secretClient().issuer("https://auth.example.com"))
                .endsWith("set tokenUrl, or issuer and/or metadataUrl to read it from the server's metadata, not both"));
        assertTrue(problems(ClientInfo.global("svc").clientId("id").clientSecret("s").issuer("https://a.example.com?x=1"))
                .endsWith("issuer must not have a query"));
        // A plain http token URL is refused.
        assertTrue(problems(secretClient().tokenUrl("http://auth.example.com/token")).endsWith("tokenUrl must be an https URL"));
        // An issuer and a metadataUrl together are accepted, and the explicit metadataUrl is kept
        // as given.
        ClientInfo both = ClientInfo.global("svc").clientId("id").clientSecret("s").issuer("https://a.example.com")
                .metadataUrl("https://a.example.com/meta").build();
        assertEquals("https://a.example.com/meta", both.getMetadataUrl());
    }

    @Test
    void reservedNamesAndEveryProblemInOneMessage() {
        // A blank tenant shows as '?' in the prefix, and all the problems appear in one message in
        // this order. The capitalised 'Scope' still counts as a parameter the library sets.
        assertEquals("Invalid ClientInfo for svc/?: tenant is required (use ClientInfo.global(service) for all tenants);"
                + " clientId is required; CLIENT_CREDENTIALS needs a clientSecret, signingKey or clientCertificate;"
                + " scope 'a b' must not contain spaces; pass each scope separately;"
                + " tokenParameter 'Scope' is set by the library; use scope(...); attribute 'k' needs a value",
                problems(ClientInfo.forTenant("svc", " ").tokenUrl("https://a.example.com/t").scope("a b")
                        .tokenParameter("Scope", "x").attribute("k", null)));
        // A line break inside a scope is whitespace too.
        assertTrue(problems(secretClient().scope("read\r\nwrite")).endsWith("must not contain spaces; pass each scope separately"));
        // A claim with no key to sign it gives two problems: it is unused without a signingKey,
        // and 'exp' is a claim the library fills in itself.
        assertTrue(problems(secretClient().assertionClaim("exp", "1"))
                .endsWith("assertionClaim is only used with a signingKey; assertionClaim 'exp' is set by the library"));
    }

    @Test
    void allowedHosts() {
        // Build normalises plain host names: it lowercases them and drops the trailing dot.
        // Wildcard entries are kept as written.
        ClientInfo info = secretClient().allowedHost("API.Example.com.", "*.svc.example.com").build();
        assertEquals(List.of("api.example.com", "*.svc.example.com"), info.getAllowedHosts());
        assertTrue(info.allowsHost("api.example.com"));
        // A wildcard matches subdomains at any depth, here two labels down, but never the bare
        // domain itself.
        assertTrue(info.allowsHost("a.b.svc.example.com"));
        assertFalse(info.allowsHost("svc.example.com"));
        assertFalse(info.allowsHost("evil.com"));
        // With no allowedHost configured, a name containing an underscore is still refused.
        assertFalse(secretClient().build().allowsHost("bad_host"));
        // A wildcard over a single label is too broad to accept.
        assertTrue(problems(secretClient().allowedHost("*.com")).endsWith("allowedHost '*.com' is too broad: a wildcard"
                + " needs a domain of at least two labels, as in *.example.com"));
        // A URL in place of a host is refused. The message names the entry by its position, #1,
        // and never echoes its value.
        assertTrue(problems(secretClient().allowedHost("https://x.example.com/p"))
                .endsWith("allowedHost #1 (not shown) must be a host name only: no scheme, path, user info or port"));
        assertTrue(problems(secretClient().allowedHost("*.10.0.0.1")).endsWith("can't be a wildcard over an IP address"));
    }
}
