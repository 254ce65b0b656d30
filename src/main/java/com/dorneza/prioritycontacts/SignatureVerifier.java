/*
 * Checks that a purchase payload was signed by the RSA key returned by ContactLimits.getPublicKey.
 * isValidPurchase rejects an empty payload, key or signature, decodes the Base64 X.509 key with
 * decodePublicKey, and hands the key to verifySignature, which runs SHA1withRSA over the payload's
 * bytes. A missing algorithm is rethrown unchecked, and a key that fails to parse as a key spec
 * comes out as an IOException. In verifySignature, bad signature Base64 or a key or signature
 * error yields false.
 */
package com.dorneza.prioritycontacts;

import android.text.TextUtils;
import android.util.Base64;

import com.dorneza.prioritycontacts.utils.ContactLimits;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

class SignatureVerifier {
        /**
         * Decodes the Base64 text, parses it as an X.509 SubjectPublicKeyInfo RSA key, and wraps a
         * spec failure in a checked IOException for the caller to handle.
         */
        static PublicKey decodePublicKey(String base64PublicKey) throws IOException {
                try {
                        byte[] decodedKey = Base64.decode(base64PublicKey, Base64.DEFAULT);
                        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
                        return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
                } catch (NoSuchAlgorithmException e) {
                        throw new RuntimeException(e);
                } catch (InvalidKeySpecException e) {
                        String msg = "Invalid key specification: " + e;
                        throw new IOException(msg);
                }
        }

        /**
         * Returns true only when the signature matches the data under the given key; undecodable
         * signature Base64 returns false before any crypto work.
         */
        static boolean verifySignature(PublicKey publicKey, String signedData, String signature) {

                byte[] signatureBytes;
                try {
                        signatureBytes = Base64.decode(signature, Base64.DEFAULT);
                } catch (IllegalArgumentException e) {
                        return false;
                }
                try {
                        Signature signatureAlgorithm = Signature.getInstance("SHA1withRSA");
                        signatureAlgorithm.initVerify(publicKey);
                        // getBytes() uses the platform default charset, so the data must encode to
                        // the same bytes that were signed.
                        signatureAlgorithm.update(signedData.getBytes());
                        if (!signatureAlgorithm.verify(signatureBytes)) {
                                return false;
                        }
                        return true;
                } catch (NoSuchAlgorithmException e) {
                        throw new RuntimeException(e);
                } catch (InvalidKeyException e) {
                } catch (SignatureException e) {
                }
                // Reached only after an InvalidKeyException or SignatureException, which count as
                // not verified.
                return false;
        }

        static boolean isValidPurchase(String signedData,
                                       String signature) throws IOException {
                if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(ContactLimits.getPublicKey()) ||
                        TextUtils.isEmpty(signature)) {
                        return false;
                }
                // The key is decoded again on every call; an unparseable key spec propagates as
                // IOException.
                PublicKey key = decodePublicKey(ContactLimits.getPublicKey());
                return verifySignature(key, signedData, signature);
        }

}
