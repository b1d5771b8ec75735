/*
 * Holds an RSA private key as keyczar-encoded strings for the private exponent and CRT parts, next
 * to the SfdcRsaPublicKey that carries the modulus, public exponent and padding. generate makes a
 * fresh key pair and splits its private half into these fields, and getJceKey reads the strings of
 * both objects back into a JCE key on each call. Size and hash both come from the public key, so
 * the two halves of a pair report the same size and hash.
 */
package com.salesforce.keystore.impl;

import com.google.gson.annotations.Expose;
import com.salesforce.security.SalesforceSecurityException;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPrivateCrtKeySpec;

import org.keyczar.DefaultKeyType;
import org.keyczar.enums.RsaPadding;
import org.keyczar.exceptions.KeyczarException;
import org.keyczar.interfaces.KeyType;
import org.keyczar.interfaces.Stream;
import org.keyczar.util.Util;

/**
 * An RSA private key with its public key; the CRT parts are kept in keyczar's encoding.
 */
public class SfdcRsaPrivateKey extends CustomKeyczarKey {
  @Expose
  final SfdcRsaPublicKey publicKey;
  @Expose
  final String privateExponent;
  @Expose
  final String primeP;
  @Expose
  final String primeQ;
  @Expose
  final String primeExponentP;
  @Expose
  final String primeExponentQ;
  @Expose
  final String crtCoefficient;

  SfdcRsaPrivateKey(SfdcRsaPublicKey publicKey, BigInteger privateExponent, BigInteger primeP, BigInteger primeQ,
      BigInteger primeExponentP, BigInteger primeExponentQ, BigInteger crtCoefficient) {
    // The size is the modulus length in bits, for example 2048 for a 2048-bit key, not the length
    // of any stored string.
    super(publicKey.getJceKey().getModulus().bitLength());
    this.publicKey = publicKey;
    this.privateExponent = Util.encodeBigInteger(privateExponent);
    this.primeP = Util.encodeBigInteger(primeP);
    this.primeQ = Util.encodeBigInteger(primeQ);
    this.primeExponentP = Util.encodeBigInteger(primeExponentP);
    this.primeExponentQ = Util.encodeBigInteger(primeExponentQ);
    this.crtCoefficient = Util.encodeBigInteger(crtCoefficient);
  }

  static SfdcRsaPrivateKey generate(int size, RsaPadding padding) throws KeyczarException {
    // Only the private half of the pair is kept: the cast takes the key as a CRT key, and the
    // public key is rebuilt from its modulus and public exponent together with the given padding.
    RSAPrivateCrtKey key = (RSAPrivateCrtKey) Util.generateKeyPair(SfdcRsaPublicKey.RSA_ALGORITHM, size).getPrivate();
    return new SfdcRsaPrivateKey(new SfdcRsaPublicKey(key.getModulus(), key.getPublicExponent(), padding),
        key.getPrivateExponent(), key.getPrimeP(), key.getPrimeQ(), key.getPrimeExponentP(), key.getPrimeExponentQ(),
        key.getCrtCoefficient());
  }

  public SfdcRsaPublicKey getPublic() {
    return publicKey;
  }

  @Override
  public KeyType getType() {
    return DefaultKeyType.RSA_PRIV;
  }

  @Override
  protected RSAPrivateCrtKey getJceKey() {
    try {
      // The modulus and public exponent are read from the public key's package-private fields; a
      // failure to decode the numbers or build the key becomes an unchecked
      // SalesforceSecurityException.
      RSAPrivateCrtKeySpec keySpec = new RSAPrivateCrtKeySpec(Util.decodeBigInteger(publicKey.modulus),
          Util.decodeBigInteger(publicKey.publicExponent), Util.decodeBigInteger(privateExponent),
          Util.decodeBigInteger(primeP), Util.decodeBigInteger(primeQ), Util.decodeBigInteger(primeExponentP),
          Util.decodeBigInteger(primeExponentQ), Util.decodeBigInteger(crtCoefficient));
      return (RSAPrivateCrtKey) KeyFactory.getInstance(SfdcRsaPublicKey.RSA_ALGORITHM).generatePrivate(keySpec);
    } catch (GeneralSecurityException | KeyczarException e) {
      throw new SalesforceSecurityException("Error reading RSA private key.", e);
    }
  }

  /**
   * The hash of a private key is the hash of its public key, as in keyczar.
   */
  @Override
  protected byte[] hash() {
    return publicKey.hash();
  }

  @Override
  protected Stream getStream() {
    throw new UnsupportedOperationException("Keys of the keystore are not used as keyczar streams.");
  }
}
