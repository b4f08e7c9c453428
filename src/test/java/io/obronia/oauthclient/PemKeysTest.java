/*
 * PemKeys: encrypted and malformed keys are refused; bare base64 is read as PKCS#8.
 */
package io.obronia.oauthclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.PrivateKey;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class PemKeysTest {

    private static String refused(String pem) {
        return assertThrows(IllegalArgumentException.class, () -> PemKeys.parsePrivateKey(pem)).getMessage();
    }

    @Test
    void encryptedAndMalformedKeysAreRefused() {
        String encrypted = "Encrypted private keys are not supported; supply an unencrypted PKCS#8 key or a PrivateKey object";
        assertEquals(encrypted, refused("-----BEGIN ENCRYPTED PRIVATE KEY-----\nAAAA\n-----END ENCRYPTED PRIVATE KEY-----"));
        assertEquals(encrypted, refused("-----BEGIN RSA PRIVATE KEY-----\nProc-Type: 4,ENCRYPTED\nAAAA\n-----END RSA PRIVATE KEY-----"));
        assertEquals("Malformed PEM: no END line for PRIVATE KEY", refused("-----BEGIN PRIVATE KEY-----\nAAAA\n"));
        assertEquals("No PRIVATE KEY block found in the PEM text", refused("-----BEGIN CERTIFICATE-----\nAAAA\n-----END CERTIFICATE-----"));
        refused("-----BEGIN PRIVATE KEY-----\nAAAA\n-----END PRIVATE KEY-----");
        // SEC 1 without its curve parameters.
        assertEquals("EC PRIVATE KEY has no curve parameters; convert it to PKCS#8",
                refused(TestKeys.pem("EC PRIVATE KEY", new byte[] {0x30, 0x06, 0x02, 0x01, 0x01, 0x04, 0x01, 0x01})));
    }

    @Test
    void bareBase64IsPkcs8() throws Exception {
        PrivateKey key = TestKeys.ec("secp384r1").getPrivate();
        assertEquals(key, PemKeys.parsePrivateKey(Base64.getEncoder().encodeToString(key.getEncoded())));
    }
}
