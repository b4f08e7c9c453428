/*
 * Builds the TLS contexts the transports connect with: the trust managers given, or the JVM's
 * default trust store, and, for mutual TLS, a key manager that presents one ClientKey's private
 * key and certificate chain whenever the server asks for a client certificate.
 */
package io.obronia.oauthclient;

import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;

/**
 * TLS setup shared by {@link UrlConnectionTransport} and {@link Java11PatchTransport}.
 */
final class Tls {

    private Tls() {}

    /**
     * An initialised TLS context that presents {@code certificate} (when non-null) and trusts
     * {@code trustManagers}, or the JVM's default trust store (so {@code javax.net.ssl.trustStore}
     * is honoured) when they are null.
     */
    static SSLContext context(ClientKey certificate, TrustManager[] trustManagers) {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(certificate == null ? null : new KeyManager[] {new ClientKeyManager(certificate)},
                    trustManagers, null);
            return context;
        } catch (GeneralSecurityException e) {
            // Unchecked: Java11PatchTransport.newClient calls this without a try.
            throw new IllegalStateException("Cannot set up TLS: " + Strings.safe(e.getMessage()), e);
        }
    }

    /**
     * Offers the one client key under one alias, whatever certificate authorities the server
     * names; the TLS layer itself skips it for a key type the server doesn't accept.
     */
    private static final class ClientKeyManager extends X509ExtendedKeyManager {

        private static final String ALIAS = "client";

        private final ClientKey key;

        ClientKeyManager(ClientKey key) {
            this.key = key;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return ALIAS;
        }

        /** java.net.http handshakes through an SSLEngine. */
        @Override
        public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
            return ALIAS;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[] {ALIAS};
        }

        /** This manager serves the client side only. */
        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return key.getCertificateChain().toArray(new X509Certificate[0]);
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return key.getPrivateKey();
        }
    }
}
