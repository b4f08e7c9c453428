/*
 * Wraps a private key, its optional X.509 chain and an optional kid in one immutable value. Every
 * factory, whether it starts from a key, PEM text or a keystore entry, goes through of. That way
 * the null checks and the leaf-certificate match run for all inputs. withKeyId is the only way to
 * set the kid. toString reports the algorithm, kid and leaf subject but never key bytes.
 */
package io.obronia.oauthclient;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The private key — and optionally the certificate chain — a client holds,
 * with an optional key id ({@code kid}).
 *
 * <p><strong>The private key can sign arbitrary JWTs for this client. Keep it
 * out of files that are not protected to the same level.</strong></p>
 */
public final class ClientKey {

    private final PrivateKey privateKey;
    /**
     * Unmodifiable and never null; empty when no certificate was given.
     */
    private final List<X509Certificate> certificateChain;
    /**
     * Every factory leaves this null; only withKeyId sets it.
     */
    private final String keyId;

    private ClientKey(PrivateKey privateKey, List<X509Certificate> certificateChain, String keyId) {
        this.privateKey = privateKey;
        this.certificateChain = certificateChain;
        this.keyId = keyId;
    }

    /**
     * Creates a client key from a private key and, optionally, a certificate
     * chain (leaf first).
     *
     * <p>When a chain is given, the leaf must certify this public key, so a key
     * and certificate that do not belong together are rejected here.</p>
     */
    public static ClientKey of(PrivateKey privateKey, X509Certificate... certificateChain) {
        if (privateKey == null) {
            throw new IllegalArgumentException("private key is required");
        }
        // The varargs array is copied into a new list, so later changes to the caller's array do
        // not reach this key. A null array is read as no chain.
        List<X509Certificate> certs = new ArrayList<>();
        if (certificateChain != null) {
            for (X509Certificate c : certificateChain) {
                if (c == null) {
                    throw new IllegalArgumentException("certificate chain must not contain null");
                }
                certs.add(c);
            }
        }
        // Only the leaf at index 0 is matched against the key; the rest of the chain is kept in
        // the given order.
        if (!certs.isEmpty()) {
            try {
                Certificates.checkKeyMatchesCertificate(privateKey, certs.get(0));
            } catch (GeneralSecurityException e) {
                // The checked exception is rethrown unchecked so that all the factories need no
                // throws clause, and the original stays as the cause.
                throw new IllegalArgumentException(
                        "Cannot use this client key: " + Strings.safe(e.getMessage()), e);
            }
        }
        return new ClientKey(privateKey, Collections.unmodifiableList(certs), null);
    }

    /**
     * Parses a PEM private key without a certificate chain.
     */
    public static ClientKey fromPem(String keyPem) {
        return fromPem(keyPem, null);
    }

    /**
     * Parses a PEM private key with an optional PEM certificate chain.
     */
    public static ClientKey fromPem(String keyPem, String certificateChainPem) {
        if (Strings.isBlank(keyPem)) {
            throw new IllegalArgumentException("private key PEM is required");
        }
        PrivateKey key = PemKeys.parsePrivateKey(keyPem);
        // A blank chain PEM, like null, means a key without a certificate, and blankness is
        // checked before any parsing.
        if (Strings.isBlank(certificateChainPem)) {
            return of(key);
        }
        List<X509Certificate> chain = Certificates.parseCertificates(certificateChainPem);
        return of(key, chain.toArray(new X509Certificate[0]));
    }

    /**
     * Loads a client key from a {@link KeyStore}, using the keystore's single
     * private-key entry and failing when there is none or several.
     * {@code password} unlocks the key entry; {@code null} is read as an empty
     * password. The entry's certificate chain, if any, becomes the certificate
     * chain of the key.
     */
    public static ClientKey fromKeyStore(KeyStore keyStore, char[] password) {
        return fromKeyStore(keyStore, password, null);
    }

    /**
     * As {@link #fromKeyStore(KeyStore, char[])}, but with an explicit {@code alias}
     * (required when the keystore holds more than one private-key entry).
     */
    public static ClientKey fromKeyStore(KeyStore keyStore, char[] password, String alias) {
        if (keyStore == null) {
            throw new IllegalArgumentException("keystore is required");
        }
        String keyAlias = Strings.trim(alias);
        try {
            // Without an alias the keystore must hold exactly one key entry, and the count is
            // checked before any password is tried.
            if (keyAlias == null) {
                List<String> keyAliases = Certificates.keyAliases(keyStore);
                if (keyAliases.isEmpty()) {
                    throw new IllegalArgumentException("keystore has no private key entry");
                }
                if (keyAliases.size() > 1) {
                    throw new IllegalArgumentException("keystore has " + keyAliases.size()
                            + " private key entries; pass the alias of the one to use");
                }
                keyAlias = keyAliases.get(0);
            } else if (!keyStore.isKeyEntry(keyAlias)) {
                throw new IllegalArgumentException("keystore has no private key entry '" + Strings.safe(keyAlias) + "'");
            }
            // A null password is passed as an empty array. A wrong password shows up as
            // UnrecoverableKeyException, which is caught below.
            Key key = keyStore.getKey(keyAlias, password == null ? new char[0] : password);
            // getKey may also return a secret key or null, and this check rejects both.
            if (!(key instanceof PrivateKey)) {
                throw new IllegalArgumentException("keystore entry '" + Strings.safe(keyAlias) + "' is not a private key");
            }
            Certificate[] certs = keyStore.getCertificateChain(keyAlias);
            List<X509Certificate> chain = new ArrayList<>();
            if (certs != null) {
                for (Certificate c : certs) {
                    // The whole chain must be X.509, because only X509Certificate is kept; a
                    // single certificate of another type rejects the entry.
                    if (!(c instanceof X509Certificate)) {
                        throw new IllegalArgumentException("keystore entry '" + Strings.safe(keyAlias)
                                + "' has a non-X.509 certificate");
                    }
                    chain.add((X509Certificate) c);
                }
            }
            // Going through of checks the keystore leaf against its key exactly as for PEM input.
            return of((PrivateKey) key, chain.toArray(new X509Certificate[0]));
        } catch (UnrecoverableKeyException e) {
            throw new IllegalArgumentException("Cannot read keystore entry '" + Strings.safe(keyAlias)
                    + "': wrong password", e);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Cannot read keystore: " + Strings.safe(e.getMessage()), e);
        }
    }

    /** Returns a copy carrying the given key id ({@code kid}). */
    public ClientKey withKeyId(String keyId) {
        // The copy shares the key object and the unmodifiable chain with this instance; only the
        // kid differs, passed through Strings.trim.
        return new ClientKey(privateKey, certificateChain, Strings.trim(keyId));
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /** The certificate chain, leaf first; empty when none was given. */
    public List<X509Certificate> getCertificateChain() {
        return certificateChain;
    }

    public boolean hasCertificate() {
        return !certificateChain.isEmpty();
    }

    /** The key id ({@code kid}), or {@code null} if not configured. */
    public String getKeyId() {
        return keyId;
    }

    @Override
    public String toString() {
        // never the key material
        return "ClientKey{" + privateKey.getAlgorithm() + " key"
                + (keyId == null ? "" : ", kid=" + Strings.safe(keyId))
                + (certificateChain.isEmpty() ? ""
                : ", certificate=" + Strings.safe(certificateChain.get(0).getSubjectX500Principal().getName()))
                + '}';
    }
}
