package com.galsatix.mahjongvillage.utils;

import android.text.TextUtils;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Purchase signature checks: the store signs each purchase's JSON with the app's RSA key
 * (SHA1withRSA); the app holds the public half as base64 X.509.
 */
public class Security {
    private static final String TAG = "IABUtil/Security";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    private Security() {
    }

    /**
     * True only when signedData, signature and key are all present and the signature verifies;
     * any failure (a bad key, bad base64, a wrong signature) gives false.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // Return early on empty input, so a missing key is not logged as a bad signature.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey)
                || TextUtils.isEmpty(signature)) {
            Log.e(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(generatePublicKey(base64PublicKey));
            // The signature covers these exact bytes, so the JSON must not be reformatted before
            // this call.
            sig.update(signedData.getBytes());
            if (sig.verify(Base64.decode(signature))) {
                return true;
            }
            Log.e(TAG, "Signature verification failed.");
        } catch (Exception e) {
            Log.e(TAG, "Signature verification failed: " + e);
        }
        return false;
    }

    /**
     * The public key of a base64 X.509 encoding; IllegalArgumentException when it is not one.
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) {
        try {
            // Any decode or key-spec failure becomes one IllegalArgumentException, with the cause
            // kept.
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            return KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (Exception e) {
            throw new IllegalArgumentException("Invalid key: " + e, e);
        }
    }
}
