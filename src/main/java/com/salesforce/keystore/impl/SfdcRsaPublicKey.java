/*
 * Holds an RSA public key as a keyczar-encoded modulus and public exponent plus the padding it is
 * used with. getJceKey decodes the two numbers and builds a JCE key each time it is called, and
 * hash feeds that key to the padding's full-hash function. SfdcRsaPrivateKey reuses this class's
 * algorithm name, its encoded fields and its hash.
 */
package com.salesforce.keystore.impl;

import com.google.gson.annotations.Expose;
import com.salesforce.security.SalesforceSecurityException;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import org.keyczar.DefaultKeyType;
import org.keyczar.enums.RsaPadding;
import org.keyczar.exceptions.KeyczarException;
import org.keyczar.interfaces.KeyType;
import org.keyczar.interfaces.Stream;
import org.keyczar.util.Util;

/**
 * An RSA public key; the modulus and public exponent are kept in keyczar's encoding.
 */
public class SfdcRsaPublicKey extends CustomKeyczarKey {
  static final String RSA_ALGORITHM = "RSA";

  @Expose
  final String modulus;
  @Expose
  final String publicExponent;
  @Expose
  private final RsaPadding padding;

  SfdcRsaPublicKey(BigInteger modulus, BigInteger publicExponent, RsaPadding padding) {
    super(modulus.bitLength());
    this.modulus = Util.encodeBigInteger(modulus);
    this.publicExponent = Util.encodeBigInteger(publicExponent);
    this.padding = padding;
  }

  @Override
  public KeyType getType() {
    return DefaultKeyType.RSA_PUB;
  }

  @Override
  protected RSAPublicKey getJceKey() {
    try {
      // Errors from decoding the numbers or building the key surface as the unchecked
      // SalesforceSecurityException.
      RSAPublicKeySpec keySpec = new RSAPublicKeySpec(Util.decodeBigInteger(modulus), Util.decodeBigInteger(publicExponent));
      return (RSAPublicKey) KeyFactory.getInstance(RSA_ALGORITHM).generatePublic(keySpec);
    } catch (GeneralSecurityException | KeyczarException e) {
      throw new SalesforceSecurityException("Error reading RSA public key.", e);
    }
  }

  /**
   * Keyczar's hash of the key for its padding; a key without one is hashed as OAEP, keyczar's
   * default.
   */
  @Override
  protected byte[] hash() {
    try {
      // The full hash is computed by the padding, so the result depends on which padding the key
      // carries; it is then cut to the same 4 bytes as the other key types.
      byte[] fullHash = (padding == null ? RsaPadding.OAEP : padding).computeFullHash(getJceKey());
      return Arrays.copyOf(fullHash, SfdcHmacKey.KEY_HASH_SIZE);
    } catch (KeyczarException e) {
      throw new SalesforceSecurityException("Error hashing key.", e);
    }
  }

  @Override
  protected Stream getStream() {
    throw new UnsupportedOperationException("Keys of the keystore are not used as keyczar streams.");
  }
}
