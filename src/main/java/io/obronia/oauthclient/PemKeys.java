/*
 * Turns PEM text or bare base64 into a PrivateKey. parsePrivateKey takes the label, header lines
 * and body of the first private-key block and rejects encrypted keys. It then decodes the body.
 * PKCS#1 and SEC 1 bodies are wrapped into PKCS#8 DER by hand before being passed to KeyFactory.
 * readHeader and findCurveOid read DER, tlv and writeTlv write it, and every failure surfaces as
 * IllegalArgumentException.
 */
package io.obronia.oauthclient;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

/**
 * Builds an RSA or EC {@link PrivateKey} from PEM text: PKCS#8 {@code PRIVATE KEY} blocks,
 * PKCS#1 {@code RSA PRIVATE KEY} and SEC 1 {@code EC PRIVATE KEY} blocks, or bare base64
 * PKCS#8. The older formats are wrapped into PKCS#8 here, so nothing beyond
 * {@code java.security} is needed.
 */
final class PemKeys {

    /** AlgorithmIdentifier {rsaEncryption, NULL} for PKCS#1 keys. */
    private static final byte[] RSA_ALGORITHM_ID = {
            0x30, 0x0D, 0x06, 0x09, 0x2A, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xF7, 0x0D,
            0x01, 0x01, 0x01, 0x05, 0x00
    };
    /** id-ecPublicKey. */
    private static final byte[] EC_PUBLIC_KEY_OID = {
            0x06, 0x07, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x02, 0x01
    };

    private PemKeys() {}

    /**
     * Any other label, including plain PRIVATE KEY and bare base64, is treated as PKCS#8 and tried
     * as RSA and then as EC; the first KeyFactory that accepts it wins.
     */
    static PrivateKey parsePrivateKey(String pem) {
        String[] block = privateKeyBlock(pem);
        String type = block[0];
        // Encrypted keys are recognised by the block label or by a header line.
        if (type.contains("ENCRYPTED") || block[1].contains("ENCRYPTED")) {
            throw new IllegalArgumentException(
                    "Encrypted private keys are not supported; supply an unencrypted PKCS#8 key or a PrivateKey object");
        }
        byte[] der = decodeBase64(block[2]);
        try {
            if ("RSA PRIVATE KEY".equals(type)) {
                return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(wrapPkcs1(der)));
            }
            if ("EC PRIVATE KEY".equals(type)) {
                return KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(wrapSec1(der)));
            }
            PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(der);
            for (String algorithm : new String[]{"RSA", "EC"}) {
                try {
                    return KeyFactory.getInstance(algorithm).generatePrivate(spec);
                } catch (Exception ignored) {
                    // not a key of this type; keep trying
                }
            }
            throw new IllegalArgumentException("Unsupported private key: only RSA and EC keys are supported");
        } catch (IllegalArgumentException e) {
            // Rethrown unchanged so the specific messages from the DER helpers, the curve check
            // and the unsupported-key case are not wrapped again by the generic catch below.
            throw e;
        } catch (Exception e) {
            throw new IllegalArgumentException("Cannot parse private key: " + e.getMessage(), e);
        }
    }

    /** Returns {label, header lines, base64 body} of the first private-key block; bodies may wrap. */
    private static String[] privateKeyBlock(String pem) {
        if (pem.indexOf("-----BEGIN ") < 0) {
            // Bare base64 is taken as a PKCS#8 private key with no header lines.
            return new String[]{"PRIVATE KEY", "", pem};
        }
        String type = null;
        StringBuilder headers = new StringBuilder();
        StringBuilder body = new StringBuilder();
        for (String line : pem.split("\\r?\\n")) {
            String l = line.trim();
            if (type == null) {
                // Only labels ending in PRIVATE KEY open a block, so an earlier certificate or
                // public key block is skipped. The length check above 16 (11 plus 5) keeps the
                // label non-empty, and the substring drops both markers: "-----BEGIN EC PRIVATE
                // KEY-----" gives "EC PRIVATE KEY".
                if (l.startsWith("-----BEGIN ") && l.endsWith("-----") && l.length() > 16) {
                    String t = l.substring(11, l.length() - 5).trim();
                    if (t.endsWith("PRIVATE KEY")) {
                        type = t;
                    }
                }
            } else if (l.startsWith("-----END ")) {
                // The first END line after the BEGIN closes the block whatever its label says, and
                // anything after it is ignored.
                return new String[]{type, headers.toString(), body.toString()};
            } else if (l.contains(":")) {
                // A base64 line never holds a colon, so such a line is taken as a header; headers
                // are collected only so parsePrivateKey can search them for ENCRYPTED.
                headers.append(l).append('\n');
            } else {
                body.append(l);
            }
        }
        throw new IllegalArgumentException(type == null
                ? "No PRIVATE KEY block found in the PEM text"
                : "Malformed PEM: no END line for " + type);
    }

    private static byte[] decodeBase64(String b64) {
        try {
            // The MIME decoder skips characters outside the base64 alphabet, which lets bare
            // base64 that still has its line breaks decode.
            return Base64.getMimeDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("Private key is not valid base64", e);
        }
    }

    /** PKCS#8: version 0, AlgorithmIdentifier {rsaEncryption, NULL}, OCTET STRING(PKCS#1 key). */
    private static byte[] wrapPkcs1(byte[] pkcs1) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x02);
        body.write(0x01);
        body.write(0x00);
        body.write(RSA_ALGORITHM_ID, 0, RSA_ALGORITHM_ID.length);
        // The PKCS#1 bytes go unchanged inside the OCTET STRING, after the hand-written version
        // INTEGER 02 01 00, and tag 0x30 wraps it all as one SEQUENCE.
        writeTlv(body, 0x04, pkcs1);
        return tlv(0x30, body.toByteArray());
    }

    /** PKCS#8: version 0, AlgorithmIdentifier {ecPublicKey, namedCurve}, OCTET STRING(SEC1 key). */
    private static byte[] wrapSec1(byte[] sec1) {
        // A SEC 1 key names its curve only in its optional [0] field, and PKCS#8 needs the curve
        // in the AlgorithmIdentifier, so without it no wrapper can be built.
        byte[] curveOid = findCurveOid(sec1);
        if (curveOid == null) {
            throw new IllegalArgumentException(
                    "EC PRIVATE KEY has no curve parameters; convert it to PKCS#8");
        }
        ByteArrayOutputStream alg = new ByteArrayOutputStream();
        alg.write(EC_PUBLIC_KEY_OID, 0, EC_PUBLIC_KEY_OID.length);
        // curveOid is a complete TLV, so it is appended as-is after the ecPublicKey OID.
        alg.write(curveOid, 0, curveOid.length);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x02);
        body.write(0x01);
        body.write(0x00);
        writeTlv(body, 0x30, alg.toByteArray());
        writeTlv(body, 0x04, sec1);
        return tlv(0x30, body.toByteArray());
    }

    /** Walks the SEC 1 ECPrivateKey sequence to the [0] parameters and returns the namedCurve OID TLV. */
    private static byte[] findCurveOid(byte[] sec1) {
        // seq[0] is where the outer SEQUENCE's content starts and seq[1] is its length; each child
        // is stepped over by its own header until that end.
        int[] seq = readHeader(sec1, 0);
        for (int pos = seq[0], end = seq[0] + seq[1]; pos < end; ) {
            int tag = sec1[pos] & 0xFF;
            int[] h = readHeader(sec1, pos);
            // 0xA0 is the constructed context-specific [0] field; its content is read as starting
            // with the namedCurve OID.
            if (tag == 0xA0) {
                int oidStart = h[0];
                int[] oid = readHeader(sec1, oidStart);
                // The copy keeps the OID's tag and length bytes: a 2-byte header with 8 content
                // bytes gives oidLen 10.
                int oidLen = (oid[0] - oidStart) + oid[1];
                byte[] out = new byte[oidLen];
                System.arraycopy(sec1, oidStart, out, 0, oidLen);
                return out;
            }
            pos = h[0] + h[1];
        }
        return null;
    }

    /** Returns {contentOffset, contentLength} for the TLV starting at {@code pos}. */
    private static int[] readHeader(byte[] der, int pos) {
        if (pos < 0 || pos + 2 > der.length) {
            throw new IllegalArgumentException("Cannot parse private key: truncated DER");
        }
        int i = pos + 1;
        int len = der[i++] & 0xFF;
        // Long form: the low seven bits count the length bytes that follow, and only 1 to 3 are
        // accepted. For example, 30 82 01 00 gives n 2, length 256 and content offset pos+4.
        if ((len & 0x80) != 0) {
            int n = len & 0x7F;
            if (n == 0 || n > 3 || i + n > der.length) {
                throw new IllegalArgumentException("Cannot parse private key: unsupported DER length");
            }
            len = 0;
            for (int k = 0; k < n; k++) {
                len = (len << 8) | (der[i++] & 0xFF);
            }
        }
        // Content must fit in the array, so callers can copy it or step past it without further
        // bounds checks.
        if (len > der.length - i) {
            throw new IllegalArgumentException("Cannot parse private key: truncated DER");
        }
        return new int[]{i, len};
    }

    private static byte[] tlv(int tag, byte[] content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTlv(out, tag, content);
        return out.toByteArray();
    }

    private static void writeTlv(ByteArrayOutputStream out, int tag, byte[] content) {
        out.write(tag);
        int len = content.length;
        // This matches readHeader's limits: short form below 128, otherwise 0x81 to 0x83 followed
        // by big-endian length bytes, so length 300 is written as 82 01 2C.
        if (len < 0x80) {
            out.write(len);
        } else if (len <= 0xFF) {
            out.write(0x81);
            out.write(len);
        } else if (len <= 0xFFFF) {
            out.write(0x82);
            out.write(len >> 8);
            out.write(len & 0xFF);
        } else {
            out.write(0x83);
            out.write(len >> 16);
            out.write((len >> 8) & 0xFF);
            out.write(len & 0xFF);
        }
        out.write(content, 0, content.length);
    }
}
