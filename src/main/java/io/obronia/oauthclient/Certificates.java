/*
 * X.509 helpers for client keys: the JWS thumbprints of a certificate, the check that a
 * certificate holds the public half of a private key, PEM certificate chains, and the key entries
 * of a keystore.
 */
package io.obronia.oauthclient;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Certificate work for {@link ClientKey} and {@link JwtAssertion}.
 */
final class Certificates {

    private static final String BEGIN = "-----BEGIN CERTIFICATE-----";

    /** One PEM certificate block; the base64 body is group 1. */
    private static final Pattern BLOCK = Pattern.compile(BEGIN + "([^-]*)-----END CERTIFICATE-----");

    private Certificates() {}

    /** The JWS {@code x5t#S256} value: base64url of the SHA-256 digest of the DER certificate. */
    static String thumbprintS256(X509Certificate certificate) {
        return thumbprint("SHA-256", certificate);
    }

    /** The JWS {@code x5t} value: base64url of the SHA-1 digest of the DER certificate. */
    static String thumbprintSha1(X509Certificate certificate) {
        return thumbprint("SHA-1", certificate);
    }

    private static String thumbprint(String digest, X509Certificate certificate) {
        try {
            byte[] hash = MessageDigest.getInstance(digest).digest(certificate.getEncoded());
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (GeneralSecurityException e) {
            // Unchecked: JwtAssertion calls this outside its try.
            throw new IllegalStateException("Cannot compute the certificate's " + digest + " thumbprint", e);
        }
    }

    /**
     * Fails unless {@code certificate} holds the public key that pairs with {@code key}: a test
     * message signed with the private key must verify with the certificate's public key.
     */
    static void checkKeyMatchesCertificate(PrivateKey key, X509Certificate certificate)
            throws GeneralSecurityException {
        PublicKey publicKey = certificate.getPublicKey();
        if (!key.getAlgorithm().equalsIgnoreCase(publicKey.getAlgorithm())) {
            throw new GeneralSecurityException("the certificate holds an " + Strings.safe(publicKey.getAlgorithm())
                    + " key, not an " + Strings.safe(key.getAlgorithm()) + " key");
        }
        // RSA and EC sign with SHA-256; other key types name their own signature algorithm
        // (Ed25519, EdDSA).
        String algorithm = "RSA".equalsIgnoreCase(key.getAlgorithm()) ? "SHA256withRSA"
                : "EC".equalsIgnoreCase(key.getAlgorithm()) ? "SHA256withECDSA" : key.getAlgorithm();
        byte[] message = "client key check".getBytes(StandardCharsets.US_ASCII);
        Signature signer = Signature.getInstance(algorithm);
        signer.initSign(key);
        signer.update(message);
        byte[] signature = signer.sign();
        Signature verifier = Signature.getInstance(algorithm);
        verifier.initVerify(publicKey);
        verifier.update(message);
        if (!verifier.verify(signature)) {
            throw new GeneralSecurityException("the certificate " + Strings.safe(certificate.getSubjectX500Principal().getName())
                    + " is not for this private key");
        }
    }

    /**
     * Every X.509 certificate in the PEM text, in the order given (leaf first).
     *
     * @throws IllegalArgumentException when there is none, or one can't be read
     */
    static List<X509Certificate> parseCertificates(String pem) {
        List<X509Certificate> out = new ArrayList<>();
        Matcher m = BLOCK.matcher(pem);
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            while (m.find()) {
                byte[] der = Base64.getMimeDecoder().decode(m.group(1));
                out.add((X509Certificate) factory.generateCertificate(new ByteArrayInputStream(der)));
            }
        } catch (CertificateException | IllegalArgumentException e) {
            throw new IllegalArgumentException("Cannot read a certificate in the PEM text: " + Strings.safe(e.getMessage()), e);
        }
        // A BEGIN line without its END is a certificate that could not be read.
        int begun = pem.split(BEGIN, -1).length - 1;
        if (out.isEmpty() || out.size() != begun) {
            throw new IllegalArgumentException(out.isEmpty() ? "No CERTIFICATE block found in the PEM text"
                    : "Malformed PEM: a CERTIFICATE block has no END line");
        }
        return out;
    }

    /** The aliases of the keystore's key entries, in the keystore's order. */
    static List<String> keyAliases(KeyStore keyStore) throws KeyStoreException {
        List<String> out = new ArrayList<>();
        for (String alias : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(alias)) {
                out.add(alias);
            }
        }
        return out;
    }
}
