/*
 * STAND-IN: this is not part of the library. It stands in for an OAuth 2.0 authorization server
 * and a protected service that accepts its tokens, so the library's jobs can run on this machine,
 * where no such server exists. It listens over HTTPS on localhost and computes every answer from
 * the requests it gets: server metadata, a token endpoint (client secret basic or post,
 * private_key_jwt, mutual TLS or a client without credentials; the client credentials, refresh
 * token and JWT bearer grants) and /api/..., which echoes authorized requests. The token endpoint
 * takes only the authentication methods its metadata lists, and client certificates only on its
 * mtls alias. Its certificate is made with the JDK's keytool, and javax.net.ssl.trustStore is
 * pointed at it.
 */
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A stand-in authorization server and protected service on {@code https://localhost:PORT}.
 */
public final class AuthServerStandIn implements AutoCloseable {

    private static final String JWT_BEARER = "urn:ietf:params:oauth:grant-type:jwt-bearer";
    private static final String CLIENT_ASSERTION_TYPE = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final char[] STORE_PASSWORD = "stand-in".toCharArray();
    /** The keystore with the localhost certificate, made once per JVM. */
    private static File keyStoreFile;

    private final HttpsServer server;
    private final ExecutorService threads;
    private final String issuer;
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    /** Refresh token to {client id, user}. */
    private final Map<String, String[]> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Set<String> seenJti = ConcurrentHashMap.newKeySet();
    private final AtomicInteger tokenRequests = new AtomicInteger();
    private volatile long expiresIn = 3600;
    private volatile List<String> authMethods =
            List.of("client_secret_basic", "client_secret_post", "private_key_jwt", "tls_client_auth");

    /** What a registered client may authenticate with; all null for a client without credentials. */
    private static final class Client {
        volatile String secret;
        volatile PublicKey key;
        volatile X509Certificate certificate;
    }

    private static final class Token {
        final String clientId;
        final String user;
        final String scope;
        final Instant expiresAt;

        Token(String clientId, String user, String scope, Instant expiresAt) {
            this.clientId = clientId;
            this.user = user;
            this.scope = scope;
            this.expiresAt = expiresAt;
        }
    }

    /** A refused request: the status and the OAuth error it answers with. */
    private static final class Refusal extends Exception {
        final int status;
        final String error;

        Refusal(int status, String error, String description) {
            super(description);
            this.status = status;
            this.error = error;
        }
    }

    private AuthServerStandIn() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore())) {
            store.load(in, STORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, STORE_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Any client certificate is accepted at the TLS level; the token endpoint decides.
        tls.init(keys.getKeyManagers(), new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls) {
            @Override
            public void configure(HttpsParameters params) {
                params.setWantClientAuth(true);
            }
        });
        issuer = "https://localhost:" + server.getAddress().getPort();
        threads = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "auth-server-stand-in");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(threads);
        server.createContext("/", this::handle);
    }

    /** Starts a stand-in on a free port of localhost. */
    public static AuthServerStandIn start() {
        try {
            AuthServerStandIn s = new AuthServerStandIn();
            s.server.start();
            return s;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot start the stand-in server", e);
        }
    }

    /** Stops listening. */
    @Override
    public void close() {
        server.stop(0);
        threads.shutdownNow();
    }

    /** The base URL, {@code https://localhost:PORT}, which is also the issuer. */
    public String issuer() {
        return issuer;
    }

    /** Registers a client that authenticates with a secret. */
    public void registerClient(String clientId, String secret) {
        client(clientId).secret = secret;
    }

    /** Registers a client whose JWTs (client assertions, JWT bearer grants) verify with this key. */
    public void registerClient(String clientId, PublicKey key) {
        client(clientId).key = key;
    }

    /** Registers a client that authenticates with this TLS client certificate. */
    public void registerClient(String clientId, X509Certificate certificate) {
        client(clientId).certificate = certificate;
    }

    /** Registers a client without credentials, known by its client_id alone. */
    public void registerClient(String clientId) {
        client(clientId);
    }

    /** Registers a refresh token that gives the client tokens for {@code user}. */
    public void registerRefreshToken(String clientId, String user, String refreshToken) {
        refreshTokens.put(refreshToken, new String[] {clientId, user});
    }

    /** Sets the {@code expires_in} of tokens issued from now on. */
    public void setExpiresIn(long seconds) {
        expiresIn = seconds;
    }

    /** Sets the {@code token_endpoint_auth_methods_supported} the metadata lists and the token endpoint takes. */
    public void setAuthMethods(String... methods) {
        authMethods = List.of(methods);
    }

    /** Revokes an access token: the service refuses it from now on. */
    public void revoke(String accessToken) {
        tokens.remove(accessToken);
    }

    /** How many token requests were answered, refused ones included. */
    public int tokenRequests() {
        return tokenRequests.get();
    }

    private Client client(String clientId) {
        return clients.computeIfAbsent(clientId, id -> new Client());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (path.equals("/.well-known/openid-configuration") || path.equals("/.well-known/oauth-authorization-server")) {
                Map<String, Object> doc = new LinkedHashMap<>();
                doc.put("issuer", issuer);
                doc.put("token_endpoint", issuer + "/token");
                doc.put("mtls_endpoint_aliases", Map.of("token_endpoint", issuer + "/mtls/token"));
                doc.put("token_endpoint_auth_methods_supported", authMethods);
                send(exchange, 200, doc);
            } else if ((path.equals("/token") || path.equals("/mtls/token")) && "POST".equals(exchange.getRequestMethod())) {
                tokenRequests.incrementAndGet();
                try {
                    send(exchange, 200, token(exchange, form(body)));
                } catch (Refusal r) {
                    send(exchange, r.status, Map.of("error", r.error, "error_description", r.getMessage()));
                }
            } else if (path.startsWith("/api/")) {
                service(exchange, path, body);
            } else {
                send(exchange, 404, Map.of("error", "not_found"));
            }
        }
    }

    /** The token endpoint: authenticates the client, runs the grant and issues a token. */
    private Map<String, Object> token(HttpExchange exchange, Map<String, String> form) throws Refusal {
        String endpoint = issuer + exchange.getRequestURI().getPath();
        String grant = form.get("grant_type");
        String clientId = authenticate(exchange, form, endpoint);
        String user;
        if ("client_credentials".equals(grant)) {
            user = null;
        } else if ("refresh_token".equals(grant)) {
            String[] owner = refreshTokens.get(String.valueOf(form.get("refresh_token")));
            if (owner == null || !owner[0].equals(clientId)) {
                throw new Refusal(400, "invalid_grant", "unknown refresh token for this client");
            }
            user = owner[1];
        } else if (JWT_BEARER.equals(grant)) {
            Map<String, Object> claims = verifiedJwt(form.get("assertion"), issuer, null);
            if (clientId == null) {
                // A client without client authentication is the assertion's issuer.
                clientId = (String) claims.get("iss");
            }
            user = (String) claims.get("sub");
        } else {
            throw new Refusal(400, "unsupported_grant_type", "grant_type " + grant + " is not supported");
        }
        if (clientId == null) {
            throw new Refusal(401, "invalid_client", "no client authentication");
        }
        byte[] random = new byte[24];
        RANDOM.nextBytes(random);
        String value = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
        long lifetime = expiresIn;
        tokens.put(value, new Token(clientId, user, form.get("scope"), Instant.now().plusSeconds(lifetime)));
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("access_token", value);
        answer.put("token_type", "Bearer");
        answer.put("expires_in", lifetime);
        if (form.get("scope") != null) {
            answer.put("scope", form.get("scope"));
        }
        return answer;
    }

    /**
     * The client id that exactly one client authentication proves, or null for a JWT bearer grant
     * with none (the assertion then names the client).
     */
    private String authenticate(HttpExchange exchange, Map<String, String> form, String endpoint) throws Refusal {
        String basic = exchange.getRequestHeaders().getFirst("Authorization");
        boolean post = form.containsKey("client_secret");
        boolean assertion = form.containsKey("client_assertion");
        if ((basic != null ? 1 : 0) + (post ? 1 : 0) + (assertion ? 1 : 0) > 1) {
            throw new Refusal(401, "invalid_client", "more than one client authentication");
        }
        if (basic != null) {
            if (!basic.startsWith("Basic ")) {
                throw new Refusal(401, "invalid_client", "not a Basic authorization");
            }
            listed("client_secret_basic");
            String pair = new String(Base64.getDecoder().decode(basic.substring(6)), StandardCharsets.UTF_8);
            int colon = pair.indexOf(':');
            String id = decode(pair.substring(0, Math.max(colon, 0)));
            return checkSecret(id, decode(pair.substring(colon + 1)));
        }
        String id = form.get("client_id");
        if (post) {
            listed("client_secret_post");
            return checkSecret(id, form.get("client_secret"));
        }
        if (assertion) {
            listed("private_key_jwt");
            if (!CLIENT_ASSERTION_TYPE.equals(form.get("client_assertion_type"))) {
                throw new Refusal(401, "invalid_client", "unsupported client_assertion_type");
            }
            Map<String, Object> claims = verifiedJwt(form.get("client_assertion"), endpoint, "invalid_client");
            if (!claims.get("iss").equals(claims.get("sub")) || (id != null && !id.equals(claims.get("iss")))) {
                throw new Refusal(401, "invalid_client", "iss and sub must both be the client_id");
            }
            return (String) claims.get("iss");
        }
        Client client = id == null ? null : clients.get(id);
        X509Certificate presented = peerCertificate(exchange);
        if (client != null && client.certificate != null) {
            listed("tls_client_auth");
            // As with RFC 8705 aliases, only the mtls endpoint takes certificates.
            if (!endpoint.endsWith("/mtls/token") || !client.certificate.equals(presented)) {
                throw new Refusal(401, "invalid_client", "the TLS client certificate is not the one registered");
            }
            return id;
        }
        if (client != null && client.secret == null && client.key == null) {
            return id;
        }
        if (id == null && JWT_BEARER.equals(form.get("grant_type"))) {
            return null;
        }
        throw new Refusal(401, "invalid_client", "client authentication failed");
    }

    /** Refuses a client authentication method the metadata doesn't list. */
    private void listed(String method) throws Refusal {
        if (!authMethods.contains(method)) {
            throw new Refusal(401, "invalid_client", method + " is not supported here");
        }
    }

    private String checkSecret(String clientId, String secret) throws Refusal {
        Client client = clientId == null ? null : clients.get(clientId);
        if (client == null || client.secret == null || !client.secret.equals(secret)) {
            throw new Refusal(401, "invalid_client", "client authentication failed");
        }
        return clientId;
    }

    /**
     * The claims of a JWT signed with its issuer's registered key, for audience {@code aud}, not
     * expired and not seen before; refused with {@code error} (invalid_grant when null).
     */
    private Map<String, Object> verifiedJwt(String jwt, String aud, String error) throws Refusal {
        int status = error == null ? 400 : 401;
        String code = error == null ? "invalid_grant" : error;
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.", -1);
        if (parts.length != 3) {
            throw new Refusal(status, code, "not a JWT");
        }
        try {
            Map<String, Object> header = parseJson(Base64.getUrlDecoder().decode(parts[0]));
            Map<String, Object> claims = parseJson(Base64.getUrlDecoder().decode(parts[1]));
            Client client = clients.get(String.valueOf(claims.get("iss")));
            if (client == null || client.key == null) {
                throw new Refusal(status, code, "no key registered for the JWT's issuer");
            }
            Signature verifier = verifier(String.valueOf(header.get("alg")));
            verifier.initVerify(client.key);
            verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!verifier.verify(Base64.getUrlDecoder().decode(parts[2]))) {
                throw new Refusal(status, code, "bad JWT signature");
            }
            Object audience = claims.get("aud");
            if (!aud.equals(audience) && !(audience instanceof List && ((List<?>) audience).contains(aud))) {
                throw new Refusal(status, code, "the JWT's aud is not " + aud);
            }
            if (!(claims.get("exp") instanceof Number) || ((Number) claims.get("exp")).longValue() <= Instant.now().getEpochSecond()) {
                throw new Refusal(status, code, "the JWT has expired");
            }
            if (claims.get("jti") == null || !seenJti.add(String.valueOf(claims.get("jti")))) {
                throw new Refusal(status, code, "the JWT's jti is missing or was seen before");
            }
            return claims;
        } catch (Refusal r) {
            throw r;
        } catch (Exception e) {
            throw new Refusal(status, code, "unreadable JWT: " + e.getMessage());
        }
    }

    private static Signature verifier(String alg) throws Exception {
        switch (alg) {
            case "RS256":
                return Signature.getInstance("SHA256withRSA");
            case "PS256":
                Signature pss = Signature.getInstance("RSASSA-PSS");
                pss.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
                return pss;
            case "ES256":
            case "ES384":
            case "ES512":
                // JOSE signatures are R||S, the P1363 format.
                return Signature.getInstance("SHA" + alg.substring(2) + "withECDSAinP1363Format");
            default:
                throw new IllegalArgumentException("unsupported alg " + alg);
        }
    }

    /** /api/...: echoes a request that carries a live token of this server, else 401. */
    private void service(HttpExchange exchange, String path, String body) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        Token token = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
        if (token == null || !Instant.now().isBefore(token.expiresAt)) {
            exchange.getResponseHeaders().add("WWW-Authenticate", "Bearer error=\"invalid_token\"");
            send(exchange, 401, Map.of("error", "invalid_token"));
            return;
        }
        Map<String, Object> echo = new LinkedHashMap<>();
        echo.put("method", exchange.getRequestMethod());
        echo.put("path", path);
        echo.put("body", body);
        echo.put("client_id", token.clientId);
        echo.put("sub", token.user);
        echo.put("scope", token.scope);
        // The headers, but not the token itself.
        Map<String, List<String>> headers = new LinkedHashMap<>(exchange.getRequestHeaders());
        headers.remove("Authorization");
        echo.put("headers", headers);
        send(exchange, 200, echo);
    }

    private static X509Certificate peerCertificate(HttpExchange exchange) {
        try {
            Certificate[] chain = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
            return (X509Certificate) chain[0];
        } catch (SSLPeerUnverifiedException e) {
            return null;
        }
    }

    private static void send(HttpExchange exchange, int status, Map<String, ?> json) throws IOException {
        byte[] bytes = JSON.writeValueAsBytes(json);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> parseJson(byte[] json) throws IOException {
        return JSON.readValue(json, Map.class);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> out = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.putIfAbsent(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return out;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /**
     * Makes the localhost keystore with keytool the first time, and points the JVM's trust store
     * at it (this machine's stand-in for trusting the server's certificate authority).
     */
    private static synchronized File keyStore() throws Exception {
        if (keyStoreFile == null) {
            File dir = Files.createTempDirectory("auth-server-stand-in").toFile();
            File file = new File(dir, "localhost.p12");
            String password = new String(STORE_PASSWORD);
            List<String> command = new ArrayList<>(Arrays.asList(
                    new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
                    "-alias", "localhost", "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
                    "-keystore", file.getPath(), "-storepass", password, "-keypass", password));
            Process keytool = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed: " + output);
            }
            System.setProperty("javax.net.ssl.trustStore", file.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", password);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            keyStoreFile = file;
        }
        return keyStoreFile;
    }
}
