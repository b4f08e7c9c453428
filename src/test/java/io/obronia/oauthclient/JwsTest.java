/*
 * Jws: which algorithm a key signs with, the refusals, and the DER-to-JOSE conversion of ECDSA
 * signatures.
 */
package io.obronia.oauthclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.PrivateKey;

import org.junit.jupiter.api.Test;

class JwsTest {

    @Test
    void algorithmChoiceAndRefusals() throws Exception {
        PrivateKey rsa = TestKeys.rsa(2048).getPrivate();
        // With no algorithm requested, an RSA key signs RS256; a request for PS256 is honoured.
        assertEquals(Jws.Alg.RS256, Jws.algorithmFor(rsa, null));
        assertEquals(Jws.Alg.PS256, Jws.algorithmFor(rsa, "PS256"));
        // An EC key's curve picks the size: P-384 gives ES384, and P-521 gives ES512 when asked.
        assertEquals(Jws.Alg.ES384, Jws.algorithmFor(TestKeys.ec("secp384r1").getPrivate(), null));
        assertEquals(Jws.Alg.ES512, Jws.algorithmFor(TestKeys.ec("secp521r1").getPrivate(), "ES512"));
        // requestedAlgorithmProblem returns a message instead of throwing, and returns null when
        // nothing is requested.
        assertEquals("ES256 needs an EC key; an RSA key signs RS256 or PS256",
                Jws.requestedAlgorithmProblem("ES256", rsa));
        assertEquals("ES384 doesn't fit this EC key, which signs ES256",
                Jws.requestedAlgorithmProblem("ES384", TestKeys.ec("secp256r1").getPrivate()));
        // Names match by case, so 'rs256' fails and is quoted. An arbitrary phrase is shown only
        // as '(not shown)', so a misplaced value is never echoed.
        assertEquals("'rs256' is not one of RS256, PS256, ES256, ES384, ES512", Jws.requestedAlgorithmProblem("rs256", rsa));
        assertEquals("(not shown) is not one of RS256, PS256, ES256, ES384, ES512",
                Jws.requestedAlgorithmProblem("my secret value!", rsa));
        // Key size is checked on its own: a 1024-bit RSA key is refused, and algorithmFor throws
        // for it even when RS256 is requested.
        assertEquals("RSA key has 1024 bits; at least 2048 are required",
                Jws.signingKeyProblem(TestKeys.rsa(1024).getPrivate()));
        assertThrows(IllegalArgumentException.class, () -> Jws.algorithmFor(TestKeys.rsa(1024).getPrivate(), "RS256"));
        assertNull(Jws.requestedAlgorithmProblem(null, rsa));
    }

    @Test
    void derToJose() {
        // r = 0x00 0x80 loses its sign padding at size 1 and keeps it at size 2; s = 0x01 is right-aligned.
        byte[] der = {0x30, 0x07, 0x02, 0x02, 0x00, (byte) 0x80, 0x02, 0x01, 0x01};
        // The second argument is the byte width of r and of s in the output. At width 1 the
        // leading zero is dropped, at width 2 it is kept, and s is padded on the left.
        assertArrayEquals(new byte[] {(byte) 0x80, 1}, Jws.derToJose(der, 1));
        assertArrayEquals(new byte[] {0, (byte) 0x80, 0, 1}, Jws.derToJose(der, 2));
        // A sequence whose length byte 136 follows a 0x81 prefix. It holds two integers of 68
        // bytes each: tag, length 66, then 66 bytes whose first is part + 1 and the rest zero.
        byte[] longForm = new byte[3 + 2 * 68];
        longForm[0] = 0x30;
        longForm[1] = (byte) 0x81;
        longForm[2] = (byte) 136;
        for (int part = 0; part < 2; part++) {
            longForm[3 + part * 68] = 0x02;
            longForm[4 + part * 68] = 66;
            longForm[5 + part * 68] = (byte) (part + 1);
        }
        byte[] jose = Jws.derToJose(longForm, 66);
        assertEquals(1, jose[0]);
        // At width 66 the output is r then s, 66 bytes each, so s begins at index 66.
        assertEquals(2, jose[66]);
        for (byte[] bad : new byte[][] {
                {0x31, 0x06, 0x02, 0x01, 0x01, 0x02, 0x01, 0x01},
                {0x30, 0x07, 0x02, 0x01, 0x01, 0x02, 0x01, 0x01},
                {0x30, 0x06, 0x02, 0x00, 0x02, 0x01, 0x01, 0x00},
                {0x30, 0x08, 0x02, 0x03, 0x01, 0x01, 0x01, 0x02, 0x01, 0x01}}) {
            // Each malformed encoding must be refused with IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> Jws.derToJose(bad, 2));
        }
    }
}
