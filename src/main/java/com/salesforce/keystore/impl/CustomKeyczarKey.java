/*
 * Abstract Keyczar key base; subclasses supply hash() and getStream().
 */
package com.salesforce.keystore.impl;

import java.nio.ByteBuffer;

import org.keyczar.KeyczarKey;
import org.keyczar.exceptions.KeyczarException;
import org.keyczar.interfaces.Stream;

/**
 * Provides common fields and methods for the key types.
 */
public abstract class CustomKeyczarKey extends KeyczarKey {

  protected CustomKeyczarKey(int s) {
    super(s);
  }

  @Override
  protected abstract byte[] hash();
  @Override
  protected abstract Stream getStream() throws KeyczarException;

  /**
   * Writes a zero version byte, then the hash, so dest needs 1 + hash().length bytes free or
   * ByteBuffer throws.
   */
  protected void copyHeaderToDest(ByteBuffer dest) {
      dest.put((byte) 0);  // Version byte
      dest.put(hash());
    }
}
