/*
 * One test a job of the public API, against the stand-in authorization server and service from
 * stubs/.
 */
package io.obronia.oauthclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPrivateKey;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.AuthServerStandIn;

/** One test a job, through the public API against the stand-in server from stubs/. */
class JobsTest {

    /**
     * Static because JUnit makes a new instance for each test, so a per-instance counter would
     * repeat tenant names.
     */
    private static final AtomicInteger TENANTS = new AtomicInteger();

    /**
     * A new server and client for each test, created in start and closed in stop.
     */
    private AuthServerStandIn server;
    private OAuthServiceClient client;

    @BeforeEach
    void start() {
        server = AuthServerStandIn.start();
        client = new OAuthServiceClient();
    }

    @AfterEach
    void stop() {
        // Closes in reverse order of creation; some tests have already closed the client, so close
        // must accept a second call.
        client.close();
        server.close();
    }

    /** A builder for a tenant no other test uses, since the token cache is shared. */
    private static ClientInfo.Builder tenant() {
        // For example, the third call in a run gives tenant 'tenant-3' of service 'jobs'.
        return ClientInfo.forTenant("jobs", "tenant-" + TENANTS.incrementAndGet());
    }

    /** Registers client {@code id} with the secret {@code id-secret} and starts its ClientInfo on the token URL. */
    private ClientInfo.Builder secretClient(String id) {
        // Registers first, so the server knows the client before any token request arrives.
        server.registerClient(id, id + "-secret");
        return tenant().tokenUrl(server.issuer() + "/token").clientId(id).clientSecret(id + "-secret");
    }

    private String api(String path) {
        // Service URLs sit under /api/ on the same server as the issuer.
        return server.issuer() + "/api/" + path;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> echo(ServiceResponse response) throws Exception {
        // Checks the status first, with the body as the failure message, then reads the body as
        // the server's JSON echo of the request.
        assertEquals(200, response.getStatus(), response.getBody());
        return new ObjectMapper().readValue(response.getBody(), Map.class);
    }

    @Test
    void clientSecretBasicTokenIsCachedPerScope() {
        // The server accepts only basic auth, so a token is issued only if the secret went in the
        // Authorization header.
        server.setAuthMethods("client_secret_basic");
        client.initialize(secretClient("basic").scope("read").build());
        AccessToken first = client.token();
        assertEquals("read", first.getScope());
        // The second call must return the same token from the cache, with no new request.
        assertEquals(first.getValue(), client.token().getValue());
        assertEquals(1, server.tokenRequests());
        // A different scope is a separate cache entry, so it brings a new token and a second token
        // request.
        AccessToken write = client.token("write");
        assertEquals("write", write.getScope());
        assertNotEquals(first.getValue(), write.getValue());
        assertEquals(2, server.tokenRequests());
    }

    @Test
    void clientSecretInBody() {
        // The server takes credentials only in the form body, and clientSecretInBody(true) sends
        // them there.
        server.setAuthMethods("client_secret_post");
        client.initialize(secretClient("post").clientSecretInBody(true).build());
        assertEquals("Bearer", client.token().getTokenType());
    }

    @Test
    void privateKeyJwtWithRsaAndEcKeys() throws Exception {
        server.setAuthMethods("private_key_jwt");
        // The same flow runs for an RSA key and an EC key. Each id ends with the key's algorithm,
        // so each gets its own registration and, through tenant(), its own cache entry.
        for (KeyPair pair : List.of(TestKeys.rsa(2048), TestKeys.ec("secp256r1"))) {
            String id = "jwt-" + pair.getPrivate().getAlgorithm();
            server.registerClient(id, pair.getPublic());
            client.initialize(tenant().tokenUrl(server.issuer() + "/token").clientId(id)
                    .signingKey(ClientKey.of(pair.getPrivate())).build());
            // The service call triggers a token request signed with the key. The echo shows which
            // client the token was issued to.
            assertEquals(id, echo(client.get(api("who"))).get("client_id"));
        }
    }

    @Test
    void mutualTlsUsesTheMetadataAlias() throws Exception {
        // A key store holding an EC key and certificate; the first certificate of its chain is
        // registered as the client's identity.
        KeyStore store = TestKeys.keytool("mtls-client", "EC");
        ClientKey key = ClientKey.fromKeyStore(store, TestKeys.PASSWORD);
        server.registerClient("mtls", key.getCertificateChain().get(0));
        // Only the issuer is given, so the token endpoint comes from the server's metadata. The
        // client proves itself with its certificate instead of a secret.
        client.initialize(tenant().issuer(server.issuer()).clientId("mtls").clientCertificate(key).build());
        assertEquals("mtls", echo(client.get(api("who"))).get("client_id"));
    }

    @Test
    void jwtBearerGrantGivesATokenForTheUser() throws Exception {
        KeyPair pair = TestKeys.rsa(2048);
        server.registerClient("bearer", pair.getPublic());
        // The grant signs an assertion for subject 'alice', addressed to the issuer, and the token
        // issued carries that subject.
        client.initialize(tenant().tokenUrl(server.issuer() + "/token").grant(Grant.JWT_BEARER)
                .clientId("bearer").signingKey(ClientKey.of(pair.getPrivate()))
                .assertionAudience(server.issuer()).subject("alice").build());
        assertEquals("alice", echo(client.get(api("who"))).get("sub"));
    }

    @Test
    void refreshTokenGrantGivesATokenForTheUser() throws Exception {
        // The server holds a refresh token for client 'refresher' that belongs to 'bob';
        // secretClient then registers the client with its secret.
        server.registerRefreshToken("refresher", "bob", "refresh-token-1");
        client.initialize(secretClient("refresher").grant(Grant.REFRESH_TOKEN)
                .refreshToken("refresh-token-1").subject("bob").build());
        assertEquals("bob", echo(client.get(api("who"))).get("sub"));
    }

    @Test
    void discoveryFromIssuerAndMetadataUrlSwitchesBasicToBody() {
        // The server allows only body secrets, so the client must move from basic to the method
        // the metadata lists.
        server.setAuthMethods("client_secret_post");
        server.registerClient("found", "found-secret");
        // Found once from the issuer and once from a direct metadataUrl, each under a fresh
        // tenant.
        client.initialize(tenant().issuer(server.issuer()).clientId("found").clientSecret("found-secret").build());
        assertEquals("Bearer", client.token().getTokenType());
        client.initialize(tenant().metadataUrl(server.issuer() + "/.well-known/oauth-authorization-server")
                .clientId("found").clientSecret("found-secret").build());
        assertEquals("Bearer", client.token().getTokenType());
    }

    @Test
    void everyMethodAndAServiceRequestCarryTheToken() throws Exception {
        client.initialize(secretClient("caller").build());
        // Each verb helper sends the matching method, and post, put and patch carry the string
        // body.
        assertEquals("GET", echo(client.get(api("a"))).get("method"));
        assertEquals("x", echo(client.post(api("a"), "x")).get("body"));
        assertEquals("PUT", echo(client.put(api("a"), "y")).get("method"));
        Map<String, Object> patched = echo(client.patch(api("a"), "z"));
        assertEquals(List.of("PATCH", "z"), List.of(patched.get("method"), patched.get("body")));
        assertEquals("DELETE", echo(client.delete(api("a"))).get("method"));

        // A request built by hand: a null third argument, a byte body, a scope for its token and
        // one custom header.
        ServiceResponse response = client.request(ServiceRequest.of("POST", api("b"), null)
                .body("bytes".getBytes(StandardCharsets.UTF_8)).scopes("orders:write").header("X-Trace", "t-1"));
        Map<String, Object> sent = echo(response);
        assertEquals("application/json", response.getHeader("content-type"));
        // The echo shows the raw body, the scope of the token used and the request path.
        assertEquals(List.of("bytes", "orders:write", "/api/b"), List.of(sent.get("body"), sent.get("scope"), sent.get("path")));
        // The custom header reaches the server with its single value.
        assertEquals(List.of("t-1"), ((Map<?, ?>) sent.get("headers")).get("X-trace"));
    }

    @Test
    void ownTokenNeedsNoClientInfo() throws Exception {
        // A token is fetched through the configured client, then handed to a client that was never
        // initialized.
        client.initialize(secretClient("owner").build());
        String token = client.token().getValue();
        try (OAuthServiceClient bare = new OAuthServiceClient()) {
            // The get overload that takes a token first sends that token as given and needs no
            // ClientInfo.
            assertEquals("owner", echo(bare.get(token, api("own"))).get("client_id"));
        }
        // Still one token request: the bare client fetched none of its own.
        assertEquals(1, server.tokenRequests());
    }

    @Test
    void revokedTokenIsRenewedOnceAfterA401() throws Exception {
        // Assembled by hand with executor retries set to 0. The second service call seen below can
        // then come only from renewal after a 401, not from a retry.
        OAuthServiceClient renewing = new OAuthServiceClient(new TokenCache(), TokenClient.withDefaults(),
                new HttpExecutor(new UrlConnectionTransport(Duration.ofSeconds(5), Duration.ofSeconds(5), null, null),
                        0, Duration.ofMillis(10), HttpExecutor.THREAD_SLEEPER, Duration.ofSeconds(20)),
                OAuthServiceClient.MAX_RESPONSE_BYTES, Duration.ZERO);
        renewing.initialize(secretClient("renew").build());
        String first = renewing.token().getValue();
        // From now on the server rejects the token the client has cached.
        server.revoke(first);
        // The post gets a 401, fetches a new token and is sent once more; the echo shows it
        // succeeded.
        assertEquals("renew", echo(renewing.post(api("r"), "again")).get("client_id"));
        assertNotEquals(first, renewing.token().getValue());
        // One first token plus one renewal.
        assertEquals(2, server.tokenRequests());
    }

    @Test
    void hostOutsideAllowedHostsIsRefusedBeforeAnyTokenRequest() {
        // The allowed list covers only a wildcard domain, and the server's own host falls outside
        // it.
        client.initialize(tenant().tokenUrl(server.issuer() + "/token").clientId("x").clientSecret("x-secret")
                .allowedHost("*.example.com").build());
        // The host check throws before any token is fetched, as the zero count below shows.
        assertThrows(IllegalArgumentException.class, () -> client.get(api("a")));
        assertEquals(0, server.tokenRequests());
    }

    @Test
    void closedClientRefusesCalls() {
        // After close, both service calls and token calls throw IllegalStateException.
        client.close();
        assertThrows(IllegalStateException.class, () -> client.get(api("a")));
        assertThrows(IllegalStateException.class, () -> client.token());
    }

    @Test
    void wrongSecretIsInvalidClientWithoutTheSecret() {
        server.registerClient("wrong", "right-secret");
        client.initialize(tenant().tokenUrl(server.issuer() + "/token").clientId("wrong")
                .clientSecret("wrong-secret-value").build());
        // The server answers 401 invalid_client. The exception keeps the error code and the
        // status, and its message leaves out the secret.
        OAuthServiceException e = assertThrows(OAuthServiceException.class, () -> client.token());
        assertEquals("invalid_client", e.getError());
        assertEquals(401, e.getHttpStatus());
        assertFalse(e.getMessage().contains("wrong-secret-value"), e.getMessage());
    }

    @Test
    void clientKeysFromPem() throws Exception {
        // A key store holding an RSA key and its certificate under this alias.
        KeyStore store = TestKeys.keytool("pem-client", "RSA");
        PrivateKey key = (PrivateKey) store.getKey("pem-client", TestKeys.PASSWORD);
        X509Certificate leaf = (X509Certificate) store.getCertificate("pem-client");
        X509Certificate other = (X509Certificate) TestKeys.keytool("pem-ca", "EC").getCertificate("pem-ca");
        // One PEM key and two certificates in one string; the chain keeps them in the order given.
        ClientKey withChain = ClientKey.fromPem(TestKeys.pem("PRIVATE KEY", key.getEncoded()),
                TestKeys.pem("CERTIFICATE", leaf.getEncoded()) + TestKeys.pem("CERTIFICATE", other.getEncoded()));
        assertEquals(List.of(leaf, other), withChain.getCertificateChain());

        // PKCS#1 is the PKCS#8 body after its 26-byte header (2048-bit keys use two-byte lengths).
        byte[] pkcs8 = key.getEncoded();
        // Under the 'RSA PRIVATE KEY' label, fromPem reads PKCS#1 and rebuilds a key equal to the
        // original.
        PrivateKey rsa = ClientKey.fromPem(TestKeys.pem("RSA PRIVATE KEY", Arrays.copyOfRange(pkcs8, 26, pkcs8.length)))
                .getPrivateKey();
        assertEquals(key, rsa);

        // SEC 1: SEQUENCE { 1, OCTET STRING d, [0] secp256r1 }.
        ECPrivateKey ec = (ECPrivateKey) TestKeys.ec("secp256r1").getPrivate();
        // getS() can carry a sign byte (33 bytes) or be shorter than 32. The copy takes the low 32
        // bytes and right-aligns them: 33 bytes copy from index 1 into positions 7 to 38, and 31
        // bytes land from position 8.
        byte[] d = ec.getS().toByteArray();
        // 51 bytes in all: 7 header bytes, 32 for d and 12 for the curve part.
        byte[] sec1 = new byte[51];
        byte[] head = {0x30, 0x31, 0x02, 0x01, 0x01, 0x04, 0x20};
        byte[] curve = {(byte) 0xa0, 0x0a, 0x06, 0x08, 0x2a, (byte) 0x86, 0x48, (byte) 0xce, 0x3d, 0x03, 0x01, 0x07};
        System.arraycopy(head, 0, sec1, 0, 7);
        System.arraycopy(d, Math.max(0, d.length - 32), sec1, 7 + 32 - Math.min(32, d.length), Math.min(32, d.length));
        // The curve part starts right after d, at 7 + 32 = 39.
        System.arraycopy(curve, 0, sec1, 39, 12);
        assertEquals(ec.getS(), ((ECPrivateKey) ClientKey.fromPem(TestKeys.pem("EC PRIVATE KEY", sec1)).getPrivateKey()).getS());

        // A fresh RSA key paired with the earlier certificate doesn't match, so fromPem refuses
        // the pair.
        IllegalArgumentException mismatch = assertThrows(IllegalArgumentException.class,
                () -> ClientKey.fromPem(TestKeys.pem("PRIVATE KEY", TestKeys.rsa(2048).getPrivate().getEncoded()),
                        TestKeys.pem("CERTIFICATE", leaf.getEncoded())));
        assertTrue(mismatch.getMessage().startsWith("Cannot use this client key"), mismatch.getMessage());
    }

    @Test
    void builderReportsEveryBadSettingAndCapsResponses() {
        // Three bad settings in one build yield one message that lists them in order.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> OAuthServiceClient.builder()
                .connectTimeout(Duration.ZERO).retries(11).maxResponseBytes(10).build());
        assertEquals("Invalid OAuthServiceClient settings: connectTimeout must be positive; retries must be 0 to 10;"
                + " maxResponseBytes must be 1 KB to 256 MB", e.getMessage());

        // 1024 bytes is the smallest cap allowed. The echo of a 100-byte post fits; the echo of a
        // 2000-byte post goes over and throws.
        try (OAuthServiceClient small = OAuthServiceClient.builder().maxResponseBytes(1024).build()) {
            small.initialize(secretClient("small").build());
            assertEquals(200, small.post(api("s"), "x".repeat(100)).getStatus());
            OAuthServiceException tooLarge = assertThrows(OAuthServiceException.class,
                    () -> small.post(api("s"), "x".repeat(2000)));
            assertTrue(tooLarge.getMessage().contains("exceeds 1024 bytes"), tooLarge.getMessage());
        }
    }

    @Test
    void maxRequestsPerHostHolds() throws Exception {
        // The token is fetched first, so the only request left to block is the service call to the
        // same host.
        client.initialize(secretClient("limited").build());
        client.token();
        String host = UrlConnectionTransport.hostKey(server.issuer());
        // The limit is static and shared by every client, so the finally sets it back to 20.
        OAuthServiceClient.setMaxRequestsPerHost(1);
        try {
            assertEquals(1, OAuthServiceClient.getMaxRequestsPerHost());
            // The first request's slot, held here.
            UrlConnectionTransport.acquire(host, System.nanoTime() + TimeUnit.SECONDS.toNanos(5), 5000);
            // Runs on another thread, because it must block until the slot frees.
            CompletableFuture<ServiceResponse> second = CompletableFuture.supplyAsync(() -> client.get(api("wait")));
            // Still waiting after 300 ms, because the one slot is held.
            assertThrows(TimeoutException.class, () -> second.get(300, TimeUnit.MILLISECONDS));
            UrlConnectionTransport.release(host);
            // Releasing the slot lets the waiting request through.
            assertEquals(200, second.get(10, TimeUnit.SECONDS).getStatus());
        } finally {
            OAuthServiceClient.setMaxRequestsPerHost(20);
        }
    }
}
