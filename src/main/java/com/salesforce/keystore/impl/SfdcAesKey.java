/*
 * Holds an AES key as web-safe Base64 text together with the HMAC key paired with it, and rebuilds
 * the JCE key from that text on each call. Its keyczar-style hash covers the block size and the
 * bytes of both keys, so changing either key changes the hash.
 */
package com.salesforce.keystore.impl;

import com.google.gson.annotations.Expose;
import com.salesforce.security.SecureRandomService;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.keyczar.DefaultKeyType;
import org.keyczar.exceptions.KeyczarException;
import org.keyczar.interfaces.KeyType;
import org.keyczar.interfaces.Stream;
import org.keyczar.util.Base64Coder;
import org.keyczar.util.Util;

/**
 * An AES key with the SfdcHmacKey paired with it.
 */
public class SfdcAesKey extends CustomKeyczarKey {
  private static final String AES_ALGORITHM = "AES";
  private static final int BLOCK_SIZE = 16;

  @Expose
  private final String aesKeyString;
  @Expose
  private final SfdcHmacKey hmacKey;

  SfdcAesKey(byte[] keyBytes, SfdcHmacKey hmacKey) {
    // The size is in bits: a 16-byte key gives 128.
    super(keyBytes.length * Byte.SIZE);
    this.aesKeyString = Base64Coder.encodeWebSafe(keyBytes);
    this.hmacKey = hmacKey;
  }

  static SfdcAesKey generate(int size) throws KeyczarException {
    // size is in bits, and size / Byte.SIZE drops any remainder, so 128 gives 16 random bytes and
    // 130 gives 16 as well.
    return new SfdcAesKey(SecureRandomService.get().nextBytes(size / Byte.SIZE), SfdcHmacKey.generate());
  }

  @Override
  public KeyType getType() {
    return DefaultKeyType.AES;
  }

  @Override
  protected SecretKey getJceKey() {
    return new SecretKeySpec(SfdcHmacKey.decode(aesKeyString), AES_ALGORITHM);
  }

  @Override
  protected byte[] hash() {
    return SfdcHmacKey.keyHash(Util.fromInt(BLOCK_SIZE), getJceKey().getEncoded(), hmacKey.getJceKey().getEncoded());
  }

  @Override
  protected Stream getStream() {
    throw new UnsupportedOperationException("Keys of the keystore are not used as keyczar streams.");
  }
}
