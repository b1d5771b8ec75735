package com.salesforce.keystore.impl;

import org.keyczar.exceptions.KeyczarException;
import org.keyczar.keyparams.KeyParameters;

/**
 * Key parameters for AES keys that supply an SfdcHmacKey.
 */
public interface CustomAesKeyParameters extends KeyParameters {
    /**
     * Supplies the HMAC key paired with the AES key. Failures surface as KeyczarException.
     */
    SfdcHmacKey getHmacKey() throws KeyczarException;
}
