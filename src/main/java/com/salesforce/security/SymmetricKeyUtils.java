package com.salesforce.security;

import com.google.api.client.util.Preconditions;
import com.salesforce.keystore.KeystoreService;

import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Helpers for assembling symmetric keys from key fragments and computing HMACs with them.
 */
public class SymmetricKeyUtils {

    // HMAC algorithm
    private static final String HMAC_ALGORITHM = "HmacSHA256";

    /**
     * Return a symmetric key that has been assembled, via xor, from the all of the key fragments returned by the
     * KeystoreService objects in cc.
     * @param cc a CryptoContext object w/ all of its fields but expandedKey set.
     * @return a valid symmetric key assembled from key fragments retrieved from the KeystoreService objects in cc
     */
    public static byte[] getSymmetricKey(CryptoContext cc) {
        // -1 marks that no fragment has been read yet; the first fragment fixes the key length for
        // the rest.
        int keyFragmentLength = -1;
        byte[] assembledKey = null;
        EnumSet<KeyFragmentSource> keyFragmentSources = cc.getKeyFragmentSources();
        KeystoreService.KeyRetrievalParameters krp = cc.getKeyRetrievalParameters();
        cc.logInfo("KRP from cc.getKRP in SKU.getSK: " + krp);
        // Every keystore service used by this key has to supply a key fragment of the same length; the fragments
        // are xor-ed together into the key.
        for (KeystoreService ks : cc.getKeystoreServicesUsedByThisKey()) {
            Preconditions.checkState(keyFragmentSources.contains(ks.getSupportedKeyFragmentSource()),
                "A KeystoreService used by this key supports KeyFragmentSource type "
                + ks.getSupportedKeyFragmentSource() + ", but only KeyFragmentSource types associated with this key are "
                + keyFragmentSources);
            KeyFragment fragment = ks.getSymmetricKeyFragment(krp);
            Preconditions.checkNotNull(fragment, "Key fragment returned as null for source %s.",
                ks.getSupportedKeyFragmentSource());
            byte[] partialKey = fragment.getData();
            Preconditions.checkNotNull(partialKey, "Data for key fragment returned as null for source %s.",
                ks.getSupportedKeyFragmentSource());
            if (keyFragmentLength == -1) {
                // first fragment
                keyFragmentLength = partialKey.length; // set key fragment length for all key fragments to be the length of the first.
                assembledKey = new byte[keyFragmentLength];
            } else {
                // Lengths must match, or the XOR below would stop short of, or run past, this
                // fragment's length.
                Preconditions.checkArgument(partialKey.length == keyFragmentLength,
                    "Cannot add a length-" + partialKey.length + " key fragment because all already-"
                        + "loaded key fragments are length-" + keyFragmentLength + ".");
            }
            // XOR in any order gives the same key; for example, fragments 0x0F and 0xF0 give 0xFF.
            // Because the key starts as all zeros, a single fragment becomes the key unchanged.
            for (int i = 0; i < keyFragmentLength; i++) {
                assembledKey[i] ^= partialKey[i];   // add this key's fragment to the key built so far
            }
            // Only a DB fragment copies krp's xinstanceInfoId into cc, and only when it is
            // non-null.
            if (fragment.getSource() == KeyFragmentSource.DB) {
                cc.logInfo("KRP from end of for loop in SKU.getSK: " + krp);
                if (krp.getXinstanceInfoId() != null) {
                    cc.setXinstanceInfoId(krp.getXinstanceInfoId());
                }
            }
            cc.logInfo("cc from (end of for loop) in SKU.getSK: " + cc);
        }
        // Null when cc has no keystore services, since assembledKey is allocated only on the first
        // fragment.
        return assembledKey;
    }

    /**
     * Computes the HMAC of the raw input data of the given CryptoContext, using the symmetric key assembled from
     * the key fragments of that context.
     * @param cc - The CryptoContext used to derive the key and supply the data
     * @param includeHeader - passed on to CryptoContext.getFormattedOutputData
     * @return - The formatted bytes of the generated signature
     */
    public static byte[] getHmac(CryptoContext cc, boolean includeHeader) throws SfdcGeneralSecurityException {
        Mac macObj = constructMacInstance(cc);
        // The key is assembled on every call, and a new Mac is created per call, so no Mac
        // instance is shared between threads.
        SecretKeySpec secretKey = new SecretKeySpec(SymmetricKeyUtils.getSymmetricKey(cc), "RAW");
        initMac(cc, macObj, secretKey);
        return cc.getFormattedOutputData(doFinalMac(cc, macObj), includeHeader, false);
    }

    public static boolean verifyHmac(byte[] givenRawSignature, byte[] regeneratedRawSignature) {
        // MessageDigest.isEqual does not return early at the first differing byte. The order of
        // the arguments does not matter.
        return MessageDigest.isEqual(givenRawSignature, regeneratedRawSignature);
    }

    private static Mac constructMacInstance(CryptoContext cc) throws SfdcGeneralSecurityException {
        Mac macObj = null;
        try {
            // A null provider falls back to the default JCA provider lookup for HmacSHA256.
            macObj = (cc.getProvider() == null)
                       ? Mac.getInstance(HMAC_ALGORITHM)
                       : Mac.getInstance(HMAC_ALGORITHM, cc.getProvider());
        } catch (NoSuchAlgorithmException x) {
            cc.logWrapAnnotateAndThrow(x);
        }
        return macObj;
    }

    private static void initMac(CryptoContext cc, Mac macObj, java.security.Key key) throws SfdcGeneralSecurityException {
        try {
            macObj.init(key);
        } catch (InvalidKeyException x) {
            cc.logWrapAnnotateAndThrow(x);
        }
    }

    private static byte[] doFinalMac(CryptoContext cc, Mac macObj) {
        return macObj.doFinal(cc.getRawInputData());
    }
}
