/*
 * Keys and certificates for the tests, made with KeyPairGenerator and the JDK's keytool.
 */
package io.obronia.oauthclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;

/** Keys and certificates made by the tests: KeyPairGenerator for bare keys, keytool for certificates. */
final class TestKeys {

    /**
     * Used as both -storepass and -keypass below, so this one password opens the store and its key
     * entry.
     */
    static final char[] PASSWORD = "changeit".toCharArray();

    private TestKeys() {}

    /**
     * Makes a new key pair on every call, with the key size passed straight to the generator.
     */
    static KeyPair rsa(int bits) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(bits);
        return g.generateKeyPair();
    }

    /**
     * The curve is a standard curve name given to ECGenParameterSpec; an unknown name fails in
     * initialize.
     */
    static KeyPair ec(String curve) throws Exception {
        KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
        g.initialize(new ECGenParameterSpec(curve));
        return g.generateKeyPair();
    }

    /** A PKCS12 keystore holding one self-signed key entry, made with the JDK's keytool. */
    static KeyStore keytool(String commonName, String keyAlgorithm) throws Exception {
        // Each call gets its own temporary directory, so keytool always writes a new store and
        // never meets an existing alias.
        File file = new File(Files.createTempDirectory("test-keys").toFile(), "keys.p12");
        // Runs the keytool of the running JDK; the alias and the CN are both commonName, and the
        // certificate is valid for two days.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", commonName, "-keyalg", keyAlgorithm, "-dname", "CN=" + commonName,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", file.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        // Error output is merged and read to the end before waitFor, so keytool can't stall on a
        // full pipe; the text becomes the exception message on failure.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IllegalStateException(out);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            ks.load(in, PASSWORD);
        }
        return ks;
    }

    /**
     * The MIME encoder breaks lines at 76 characters with CRLF but ends without a line break, so
     * one is added before the END line.
     */
    static String pem(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }
}
