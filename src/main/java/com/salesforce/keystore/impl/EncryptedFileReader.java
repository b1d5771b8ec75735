package com.salesforce.keystore.impl;

import com.salesforce.security.SalesforceSecurityException;
import com.salesforce.security.SfdcGeneralSecurityException;

import java.io.IOException;

import org.keyczar.exceptions.KeyczarException;
import org.keyczar.interfaces.KeyczarReader;

/**
 * EncryptedFileReader takes an existing implementation
 * of the KeyczarReader interface, as well as another file
 * as string in order to decrypt the original file when reading the key.
 *
 */
public class EncryptedFileReader implements KeyczarReader {

  /**
   * Wraps the given KeyczarReader, returning an EncryptedFileReader. The
   * given KeyczarReader is used for all methods. The keys it returns are
   * decrypted with the key at crypterloc.
   *
   * @param r
   *          existing KeyczarReader
   * @param crypterloc
   *          String representation of decrypt key location
   */
  public EncryptedFileReader(KeyczarReader r, String crypterloc) {
    reader = r;
    crypterLocation = crypterloc;
  }

  @Override
  public String getKey() throws KeyczarException {
    try {
      // Decrypts the wrapped reader's key using crypterLocation, which is passed for both location
      // arguments. IO and security failures become SalesforceSecurityException.
      return CustomKeyczarTool.decrypt(reader.getKey(),
          crypterLocation, crypterLocation);
    } catch (IOException ioe) {
      throw new SalesforceSecurityException("Error decrypting key.", ioe);
    } catch (SfdcGeneralSecurityException sgse) {
      throw new SalesforceSecurityException("Error decrypting key.", sgse);
    }
  }

  @Override
  public String getKey(int version) throws KeyczarException {
    try {
      // Same as getKey(), but for the given version.
      return CustomKeyczarTool.decrypt(reader.getKey(version),
          crypterLocation, crypterLocation);
    } catch (IOException ioe) {
      throw new SalesforceSecurityException("Error decrypting key.", ioe);
    } catch (SfdcGeneralSecurityException sgse) {
      throw new SalesforceSecurityException("Error decrypting key.", sgse);
    }
  }

  @Override
  public String getMetadata() throws KeyczarException {
    // Metadata passes through as read, without decryption.
    return reader.getMetadata();
  }
  
  /**
   * Both are set only by the constructor.
   */
  private KeyczarReader reader;
  private String crypterLocation;
}
