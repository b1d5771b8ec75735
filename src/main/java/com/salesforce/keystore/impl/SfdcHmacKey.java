/*
 * Holds an HMAC-SHA1 key as web-safe Base64 text and supplies two static helpers that the other
 * key classes reuse: keyHash, which cuts keyczar's hash down to the key hash, and decode, which
 * turns stored key text back into bytes. Both wrap KeyczarException in the unchecked
 * SalesforceSecurityException, which lets the hash and getJceKey overrides call them without a
 * throws clause.
 */
package com.salesforce.keystore.impl;

import com.google.gson.annotations.Expose;
import com.salesforce.security.SalesforceSecurityException;
import com.salesforce.security.SecureRandomService;

import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.keyczar.DefaultKeyType;
import org.keyczar.exceptions.KeyczarException;
import org.keyczar.interfaces.KeyType;
import org.keyczar.interfaces.Stream;
import org.keyczar.util.Base64Coder;
import org.keyczar.util.Util;

/**
 * The HMAC-SHA1 key paired with an SfdcAesKey.
 */
public class SfdcHmacKey extends CustomKeyczarKey {
  private static final String HMAC_ALGORITHM = "HMACSHA1";
  /** Keyczar's key hashes are the first 4 bytes of a SHA-1 digest. */
  static final int KEY_HASH_SIZE = 4;

  @Expose
  private final String hmacKeyString;

  SfdcHmacKey(byte[] keyBytes) {
    super(keyBytes.length * Byte.SIZE);
    hmacKeyString = Base64Coder.encodeWebSafe(keyBytes);
  }

  static SfdcHmacKey generate() throws KeyczarException {
    // Passing null asks keyczar for its default HMAC_SHA1 parameters, so the key length follows
    // keyczar's default size in bits, turned into bytes below.
    int size = DefaultKeyType.HMAC_SHA1.applyDefaultParameters(null).getKeySize();
    return new SfdcHmacKey(SecureRandomService.get().nextBytes(size / Byte.SIZE));
  }

  @Override
  public KeyType getType() {
    return DefaultKeyType.HMAC_SHA1;
  }

  @Override
  protected SecretKey getJceKey() {
    return new SecretKeySpec(decode(hmacKeyString), HMAC_ALGORITHM);
  }

  @Override
  protected byte[] hash() {
    return keyHash(getJceKey().getEncoded());
  }

  @Override
  protected Stream getStream() {
    throw new UnsupportedOperationException("Keys of the keystore are not used as keyczar streams.");
  }

  /**
   * The keyczar-style key hash of the given components.
   */
  static byte[] keyHash(byte[]... components) {
    try {
      // SfdcAesKey passes the block size and both key encodings here, so the digest covers all the
      // components in the order given, and a change to any of them changes the hash.
      return Arrays.copyOf(Util.hash(components), KEY_HASH_SIZE);
    } catch (KeyczarException e) {
      throw new SalesforceSecurityException("Error hashing key.", e);
    }
  }

  static byte[] decode(String encodedKey) {
    try {
      return Base64Coder.decodeWebSafe(encodedKey);
    } catch (KeyczarException e) {
      throw new SalesforceSecurityException("Error decoding string.", e);
    }
  }
}
