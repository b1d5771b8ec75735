package com.salesforce.keystore.impl;

import com.google.common.base.Charsets;

import java.io.File;
import java.nio.charset.Charset;

public class KeystoreUtil {
    
    protected static final String SECRET_KEYSPEC_ALG = "RAW";
    protected static final String KEYCZAR_META_FILENAME = "meta";
    public static final Charset UTF8_CHARSET = Charsets.UTF_8;
    
    protected static final String SYM_KEK_KEYGEN_ALGORITHM = "AES";
    protected static final String SYM_KEK_CIPHER_ALGORITHM = "AES/CBC/PKCS5Padding";
    protected static final int    SYM_KEK_SIZE = 256;
    
    protected static final String ASYM_KEK_KEYGEN_ALGORITHM = "RSA";
    protected static final String ASYM_KEK_CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";
    protected static final int ASYM_KEK_SIZE = 2048;
    
  /** Filename the serialized symmetric key KEK is stored under on disk. */
  protected static final String SYM_KEK_FILENAME  = "1";
  
  /** Filename the asymmetric public key KEK is stored under on disk. */  
  protected static final String ASYM_PUBLIC_KEK_FILENAME  = "1";
  
  /** Filename the asymmetric private key KEK is stored under on disk. */
  protected static final String ASYM_PRIVATE_KEK_FILENAME  = "2";
  
  /**
   * 16 bytes matches the AES block size used by the CBC cipher.
   */
  protected static final int IV_SIZE = 16;
  
    /**
     * Aliases SYM_KEK_ALIAS and ASYM_KEK_ALIAS are reserved; readKey and readSecret refuse to
     * return them.
     */
  public static final String SYM_KEK_ALIAS = "Symmetric_KEK";
  public static final String ASYM_KEK_ALIAS = "Asymmetric_KEK";
  
  public static String formatFilePath (String path) {
      // A separator is appended at most once: "a/b" becomes "a/b/". Null passes through unchanged.
      if ( path != null && !path.endsWith(File.separator) ) {
          path += File.separator;
      }
      return path;
    }
    
}
