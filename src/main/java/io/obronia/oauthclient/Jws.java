/*
 * Chooses and checks the JWS algorithm for a private key and produces JOSE signature bytes with
 * the JCA. algorithmFor first runs signingKeyProblem and then requestedAlgorithmProblem, turning
 * the first problem it finds into an IllegalArgumentException; if there is none, it returns the
 * requested Alg or the one the key implies. sign looks up the Alg's JCA name, applies the PSS
 * parameters for PS256, and converts ECDSA's DER output with derToJose. EC keys are matched to an
 * algorithm by comparing curve parameters in ecAlgorithm, not by name, so every EC path depends on
 * that lookup.
 */
package io.obronia.oauthclient;

import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/**
 * JWS signing for the JWT assertions: the supported signature algorithms, checks of the key and
 * the requested algorithm, and the DER-to-JOSE conversion of ECDSA signatures, all on the JCA
 * {@link Signature}.
 */
final class Jws {

    /** The supported signature algorithms, with their JCA names and, for EC, the JOSE signature part size. */
    enum Alg {
        /**
         * A coordinate size of 0 marks an RSA algorithm, so isEc() is false for RS256 and PS256.
         */
        RS256("SHA256withRSA", 0),
        /** RSASSA-PSS, SHA-256, salt 32, trailer field 1. */
        PS256("RSASSA-PSS", 0),
        /**
         * Bytes per coordinate in the R||S output. P-521 needs 66 because 521 bits round up to 66
         * whole bytes.
         */
        ES256("SHA256withECDSA", 32),
        ES384("SHA384withECDSA", 48),
        ES512("SHA512withECDSA", 66);

        final String jcaName;
        final int ecCoordinateSize;

        Alg(String jcaName, int ecCoordinateSize) {
            this.jcaName = jcaName;
            this.ecCoordinateSize = ecCoordinateSize;
        }

        boolean isEc() {
            return ecCoordinateSize > 0;
        }
    }

    /**
     * Compared with the modulus bit length, so a 2047-bit modulus is rejected and a 2048-bit one
     * passes.
     */
    static final int MIN_RSA_KEY_BITS = 2048;

    /** PS256's parameters; salt length 32 equals SHA-256's length. */
    private static final PSSParameterSpec PS256_PARAMETERS =
            new PSSParameterSpec("SHA-256", "MGF1",
                    MGF1ParameterSpec.SHA256, 32, 1);

    private Jws() {}

    /**
     * Picks the signing algorithm: the requested one if it fits the key, otherwise the one the key
     * implies (RS256 for RSA, by curve for EC).
     */
    static Alg algorithmFor(PrivateKey key, String requested) {
        // The key is checked first, so a bad key's message wins over any message about the
        // requested algorithm.
        String problem = signingKeyProblem(key);
        if (problem == null) {
            problem = requestedAlgorithmProblem(requested, key);
        }
        if (problem != null) {
            throw new IllegalArgumentException(problem);
        }
        if (requested != null) {
            // Reached only after requested matched an Alg name exactly, so valueOf finds it.
            return Alg.valueOf(requested);
        }
        // Never null for an EC key here, because signingKeyProblem already rejected unknown
        // curves. Every other key that passed, including an "RSA" key that does not implement
        // RSAKey, gets RS256.
        return key instanceof ECKey ? ecAlgorithm(((ECKey) key).getParams()) : Alg.RS256;
    }

    /**
     * Why {@code requested} can't be signed with this key, or null if it can (or if nothing is
     * requested). A key that {@link #signingKeyProblem} rejects is not checked against the
     * algorithm.
     */
    static String requestedAlgorithmProblem(String requested, PrivateKey key) {
        if (requested == null) {
            return null;
        }
        Alg alg = null;
        for (Alg a : Alg.values()) {
            // The match is exact and case-sensitive, so "rs256" is reported as unknown.
            if (a.name().equals(requested)) {
                alg = a;
            }
        }
        if (alg == null) {
            // Echo the value only if it looks like an algorithm name: it may be a mistyped secret.
            String shown = requested.matches("[A-Za-z0-9_-]{1,16}") ? "'" + requested + "'"
                    : "(not shown)";
            return shown + " is not one of RS256, PS256, ES256, ES384, ES512";
        }
        // Key problems are left to signingKeyProblem, so a null or unusable key yields no
        // algorithm message here.
        if (key == null || signingKeyProblem(key) != null) {
            return null;
        }
        if (key instanceof ECKey) {
            Alg byCurve = ecAlgorithm(((ECKey) key).getParams());
            // For example, ES384 requested with a P-256 key gives "ES384 doesn't fit this EC key,
            // which signs ES256".
            return alg == byCurve ? null
                    : requested + " doesn't fit this EC key, which signs " + byCurve;
        }
        // A key reaching this point is an RSAKey or reports the algorithm "RSA".
        if (alg.isEc()) {
            return requested + " needs an EC key; an RSA key signs RS256 or PS256";
        }
        if (alg == Alg.PS256) {
            // A missing RSASSA-PSS belongs to the runtime, not to the key.
            try {
                // Only probes that the algorithm is available; the instance is discarded.
                Signature.getInstance(alg.jcaName);
            } catch (NoSuchAlgorithmException e) {
                return "PS256 needs RSASSA-PSS, which this Java runtime doesn't have";
            }
        }
        return null;
    }

    /**
     * Why this key can't sign an assertion (an RSA modulus under {@link #MIN_RSA_KEY_BITS} bits, an
     * EC key off P-256, P-384 and P-521 or with an unknown curve, another key algorithm), or null
     * if it can.
     */
    static String signingKeyProblem(PrivateKey key) {
        if (key instanceof RSAKey) {
            int bits = ((RSAKey) key).getModulus().bitLength();
            return bits < MIN_RSA_KEY_BITS
                    ? "RSA key has " + bits + " bits; at least " + MIN_RSA_KEY_BITS + " are required"
                    : null;
        }
        if (key instanceof ECKey) {
            return ecAlgorithm(((ECKey) key).getParams()) == null
                    ? "EC key is not on P-256, P-384 or P-521" : null;
        }
        // An RSA key that does not expose its modulus is accepted by algorithm name alone, with no
        // size check.
        if ("RSA".equalsIgnoreCase(key.getAlgorithm())) {
            return null;
        }
        if ("EC".equalsIgnoreCase(key.getAlgorithm())) {
            // Without the curve the signing algorithm can't be chosen.
            return "this EC key doesn't reveal its curve, which decides the signing algorithm";
        }
        return "unsupported key algorithm " + Strings.safe(key.getAlgorithm())
                + " (RSA and EC are supported)";
    }

    /**
     * Signs {@code input} (the JWS signing input, ASCII) and returns the JOSE signature bytes:
     * as the JCA returns them for RSA, and the concatenated R||S octet string for ECDSA, where the
     * JCA returns a DER sequence instead.
     */
    static byte[] sign(Alg alg, PrivateKey key, byte[] input) throws GeneralSecurityException {
        Signature sig;
        try {
            // Rethrown under the JOSE name, so the message says which algorithm was asked for.
            sig = Signature.getInstance(alg.jcaName);
        } catch (NoSuchAlgorithmException e) {
            throw new NoSuchAlgorithmException(alg + " is not supported by this Java runtime", e);
        }
        sig.initSign(key);
        // PS256 needs its salt and digest parameters set explicitly; the other algorithms use the
        // defaults implied by their JCA names.
        if (alg == Alg.PS256) {
            sig.setParameter(PS256_PARAMETERS);
        }
        sig.update(input);
        byte[] raw = sig.sign();
        if (!alg.isEc()) {
            // RSA signatures already have JOSE's form.
            return raw;
        }
        try {
            return derToJose(raw, alg.ecCoordinateSize);
        } catch (IllegalArgumentException e) {
            // A non-DER ECDSA signature is the provider's fault.
            throw new SignatureException("The " + alg + " signature from the crypto provider "
                    + "isn't DER: " + e.getMessage(), e);
        }
    }

    /**
     * Maps a key's curve to the JOSE signature algorithm by comparing the curve's order, equation
     * and generator with those of secp256r1, secp384r1 and secp521r1, not by name. Null for any
     * other curve.
     */
    static Alg ecAlgorithm(ECParameterSpec params) {
        // Each call builds the standard parameters for up to three curves. A match needs the
        // order, the curve (field and coefficients) and the generator to be equal.
        String[][] curves = {{"secp256r1", "ES256"}, {"secp384r1", "ES384"}, {"secp521r1", "ES512"}};
        for (String[] c : curves) {
            try {
                AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
                ap.init(new ECGenParameterSpec(c[0]));
                ECParameterSpec std = ap.getParameterSpec(ECParameterSpec.class);
                if (std.getOrder().equals(params.getOrder())
                        && std.getCurve().equals(params.getCurve())
                        && std.getGenerator().equals(params.getGenerator())) {
                    return Alg.valueOf(c[1]);
                }
            } catch (GeneralSecurityException ignored) {
                // Curve not available here: try the next one.
            }
        }
        return null;
    }

    /**
     * Converts a DER ECDSA signature to JOSE's fixed-size R||S octet string, refusing anything but
     * a proper SEQUENCE of two INTEGERs that fit {@code size} bytes each.
     */
    static byte[] derToJose(byte[] der, int size) {
        // SEQUENCE { INTEGER r, INTEGER s }; the sequence length may use the 0x81 long form,
        // the integer lengths only the short form.
        if (der == null || der.length < 8 || der[0] != 0x30) {
            // Eight bytes is the smallest possible sequence: 30 len, 02 01 r, 02 01 s.
            throw new IllegalArgumentException("Invalid ECDSA signature: not a DER sequence");
        }
        int pos = 1;
        int seqLen = der[pos++] & 0xff;
        // The one-byte long form covers content lengths from 128 to 255. ES512 needs it: with r
        // and s of up to 67 bytes each, the content reaches 138 bytes.
        if (seqLen == 0x81) {
            seqLen = der[pos++] & 0xff;
        } else if ((seqLen & 0x80) != 0) {
            throw new IllegalArgumentException("Invalid ECDSA signature: unexpected length form");
        }
        // The declared length must cover exactly the rest of the array, so both truncated and
        // padded input are rejected.
        if (pos + seqLen != der.length) {
            throw new IllegalArgumentException("Invalid ECDSA signature: length mismatch");
        }
        byte[] out = new byte[size * 2];
        for (int part = 0; part < 2; part++) {
            // At least a tag byte and a length byte must remain before each integer.
            if (pos + 2 > der.length || der[pos++] != 0x02) {
                throw new IllegalArgumentException("Invalid ECDSA signature: integer expected");
            }
            int len = der[pos++] & 0xff;
            // Only short-form integer lengths, 1 to 127, are accepted; a length of zero is
            // refused.
            if (len == 0 || (len & 0x80) != 0 || pos + len > der.length) {
                throw new IllegalArgumentException("Invalid ECDSA signature: bad integer length");
            }
            // Strip leading zero bytes beyond the fixed size, then right-align the value.
            int start = pos;
            int n = len;
            // For example, with size 32 and a 33-byte integer whose first byte is 0x00 sign
            // padding, one byte is skipped, leaving 32.
            while (n > size && der[start] == 0) {
                start++;
                n--;
            }
            if (n > size) {
                throw new IllegalArgumentException("Invalid ECDSA signature length");
            }
            // A value shorter than size is right-aligned, and the zeros already in out fill the
            // gap: a 31-byte r lands at offset 1, a 31-byte s at size + 1.
            System.arraycopy(der, start, out, part * size + (size - n), n);
            // Advances by the full encoded length, including any stripped zero bytes.
            pos += len;
        }
        if (pos != der.length) {
            throw new IllegalArgumentException("Invalid ECDSA signature: trailing bytes");
        }
        return out;
    }
}
