/*
 * Serves asymmetric key pairs, symmetric keys and secrets from a directory tree laid out as
 * root/version/alias, and reads the active version from activeversion.json in the root. Each
 * public getter goes through a Guava LoadingCache. For keys, constructKey checks that the version
 * and alias directories exist and joins them into a "version,alias" string. The cache loader
 * passes that string to getAsymmetricKey or getSymmetricKey, which call readKey to split it apart
 * again and decrypt the keyczar key, with readSecret as the fallback for symmetric lookups. Load
 * failures come back as null from the key getters but as RuntimeException from the version
 * getters.
 */
package com.salesforce.keystore.impl;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.CacheLoader.InvalidCacheLoadException;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.stream.JsonReader;
import com.salesforce.keystore.KeystoreService;
import com.salesforce.security.DummySingletonCacheKey;
import com.salesforce.security.KeyFragment;
import com.salesforce.security.KeyFragmentSource;
import com.salesforce.security.SalesforceSecurityException;
import com.salesforce.security.SfdcGeneralSecurityException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.KeyPair;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.keyczar.KeyVersion;
import org.keyczar.exceptions.KeyczarException;

/**
 * The file keystore service. Encapsulates all implementation details of reading
 * from a local key file and how it encrypts the key fragments.
 */
public class FileKeystoreService implements KeystoreService {  
  /**
   * Named after the KeystoreService interface rather than this class, so it shares that logger.
   */
  private static final Logger LOGGER = Logger.getLogger(KeystoreService.class.getSimpleName());
  /**
   * The text of the next format string up to its opening parenthesis, with the same %s slot for
   * the kind of item.
   */
  public static final String MESSAGE_NOT_FOUND_FOR_VERSION_ALIAS_PAIR_START = "No %s found for (version, alias) = (";
  /**
   * Filled by constructKey with one of the three item kinds below, then the version and the alias.
   */
  public static final String MESSAGE_NOT_FOUND_FOR_VERSION_ALIAS_PAIR = "No %s found for (version, alias) = (%s, %s).";
  public static final String MESSAGE_ASYMMETRIC_KEY_PAIR = "asymmetric key pair";
  public static final String MESSAGE_SYMMETRIC_KEY = "symmetric-key fragment";
  public static final String MESSAGE_SECRET = "secret";
  /**
   * Root of the tree; the constructor requires it to be a directory.
   */
  private final File keystoreDir;
  private final LoadingCache<DummySingletonCacheKey, String> activeVersionCache;
  private final LoadingCache<String, KeyPair> asymmetricKeysMap;      // baked with guava cache
  /**
   * Shared by getSymmetricKeyFragment and getSecret; both build the same "version,alias" string,
   * so a symmetric key and a secret for one pair share an entry.
   */
  private final LoadingCache<String, byte[]> symmetricKeysMap;
  /**
   * Sorted names of the version directories, keyed by the singleton key like activeVersionCache.
   */
  private final LoadingCache<DummySingletonCacheKey, String[]> versions;

  /**
   * Constructor with the builder.
   * 
   * @param builder  contains the configuration parameters
   * @throws SalesforceSecurityException
   */
  FileKeystoreService(FileKeystoreServiceBuilder builder) throws SalesforceSecurityException {
    keystoreDir = builder.getKeystoreLocation();
    Preconditions.checkArgument(keystoreDir.isDirectory(), "Expected directory " + keystoreDir);
    
    // initialize the active key version cache
    activeVersionCache =
        CacheBuilder.newBuilder().maximumSize(1).expireAfterAccess(builder.getGetCacheExpirationTime(), builder.getTimeUnit())
            .build(new CacheLoader<DummySingletonCacheKey, String>() {
              @Override
              public String load(DummySingletonCacheKey key) throws Exception {
                // If reading fails, getVersion throws, so nothing is cached and the next call
                // reads the file again.
                return getVersion();
              }
            });
    // initialize the asymmetric key cache
    asymmetricKeysMap =
        CacheBuilder.newBuilder().maximumSize(1).expireAfterAccess(builder.getGetCacheExpirationTime(), builder.getTimeUnit())
            .build(new CacheLoader<String, KeyPair>() {
              @Override
              public KeyPair load(String key) throws Exception {
                // A null from this loader makes Guava throw an unchecked InvalidCacheLoadException,
                // which getAsymmetricKeyPair turns into its null return.
                return getAsymmetricKey(key);
              }
            });
    // init the symmetric key cache
    symmetricKeysMap =
        CacheBuilder.newBuilder().maximumSize(1).expireAfterAccess(builder.getGetCacheExpirationTime(), builder.getTimeUnit())
            .build(new CacheLoader<String, byte[]>() {
              @Override
              public byte[] load(String key) throws Exception {
                // The same rule applies here: getRawKey turns a null result into null.
                return getSymmetricKey(key);
              }
            });
    
    // All four caches hold at most one entry, which is dropped after the configured time without
    // access. Switching between aliases "a" and "b" therefore reloads and decrypts on every
    // switch, while a repeated lookup of the same pair is served from memory.
    versions = CacheBuilder.newBuilder().maximumSize(1).expireAfterAccess(builder.getGetCacheExpirationTime(), builder.getTimeUnit())
            .build(new CacheLoader<DummySingletonCacheKey, String[]>() {
              @Override
              public String[] load(DummySingletonCacheKey key) throws Exception {
                return loadVersions();
              }
            });
  }

  @Override
  public String getActiveVersion() {
    try {
      // A checked failure such as the IOException from getVersion arrives wrapped in
      // ExecutionException. An unchecked one, like the IllegalArgumentException for a wrong field
      // name, comes out of Guava as UncheckedExecutionException and passes this catch.
      return activeVersionCache.get(DummySingletonCacheKey.INSTANCE);
    } catch (ExecutionException ee) {
      LOGGER.log(Level.WARNING, "Unexpected exception loading activeversion.json", ee);
      throw new RuntimeException("Failed to load activeversion.json", ee);
    }
  }

  @Override
  public String[] getAllSupportedVersions() {
    try {
      // The returned array is the cached instance, so a caller that changes it changes what later
      // callers see until the entry expires.
      return versions.get(DummySingletonCacheKey.INSTANCE);
    } catch (ExecutionException ee) {
      LOGGER.log(Level.WARNING, "Unexpected exception loading activeversion.json", ee);
      throw new RuntimeException("Failed to load activeversion.json", ee);
    }
  }

  @Override
  public KeyPair getAsymmetricKeyPair(KeyRetrievalParameters krp) {
    // Runs outside the try, so a null or missing version or alias reaches the caller as
    // NullPointerException, not as a null result.
    String key = constructKey(krp, MESSAGE_ASYMMETRIC_KEY_PAIR);
    try {
      // Yields null when the alias has no keyczar metadata, is a KEK alias or fails to read,
      // because readKey's null becomes InvalidCacheLoadException.
      return asymmetricKeysMap.get(key);
    } catch (ExecutionException | InvalidCacheLoadException ee) {
      LOGGER.log(Level.WARNING, "Unexpected exception", ee);
      return null;
    }
  }

  @Override
  public KeyFragment getSymmetricKeyFragment(KeyRetrievalParameters krp) {
    // The fragment is built even when getRawKey returns null.
    return new KeyFragment(getSupportedKeyFragmentSource(), getRawKey(krp, MESSAGE_SYMMETRIC_KEY));
  }

  @Override
  public byte[] getSecret(KeyRetrievalParameters krp) {
    return getRawKey(krp, MESSAGE_SECRET);
  }

  /**
   * @return file
   */
  @Override
  public KeyFragmentSource getSupportedKeyFragmentSource() {
    return KeyFragmentSource.FILE;
  }


  private byte[] getRawKey(KeyRetrievalParameters krp, String param) {
    String key = constructKey(krp, param);
    try {
      return symmetricKeysMap.get(key);
    } catch (ExecutionException | InvalidCacheLoadException ee) {
      LOGGER.log(Level.WARNING, "Unexpected exception", ee);
      return null;
    }
  }

  /**
   * Example: version "v2" and alias "db" require root/v2 and root/v2/db to exist and give "v2,db".
   * A missing directory is reported as NullPointerException with the same message as a null field.
   */
  private String constructKey(KeyRetrievalParameters krp, String param) {
    Preconditions.checkNotNull(krp.getVersion(),
        String.format(FileKeystoreService.MESSAGE_NOT_FOUND_FOR_VERSION_ALIAS_PAIR, param, krp.getVersion(), krp.getAlias()));
    Preconditions.checkNotNull(krp.getAlias(),
        String.format(FileKeystoreService.MESSAGE_NOT_FOUND_FOR_VERSION_ALIAS_PAIR, param, krp.getVersion(), krp.getAlias()));
    File f = new File(keystoreDir, krp.getVersion());
    if (!f.exists()) {
      throw new NullPointerException(
          String.format(FileKeystoreService.MESSAGE_NOT_FOUND_FOR_VERSION_ALIAS_PAIR, param, krp.getVersion(), krp.getAlias()));
    }
    f = new File(f, krp.getAlias());
    if (!f.exists()) {
      throw new NullPointerException(
          String.format(FileKeystoreService.MESSAGE_NOT_FOUND_FOR_VERSION_ALIAS_PAIR, param, krp.getVersion(), krp.getAlias()));
    }
    Joiner joiner = Joiner.on(',');
    return joiner.join(krp.getVersion(), krp.getAlias());
  }

  /**
   * Only RSA_PRIV keys are accepted; the public half comes from the private key, so one stored key
   * yields the whole pair.
   */
  private KeyPair getAsymmetricKey(String key) {
    CustomKeyczarKey rawKey = readKey(key, CustomKeyType.RSA_PRIV);
    if (rawKey!= null) 
    {
      SfdcRsaPrivateKey rsaPrivateKey = (SfdcRsaPrivateKey) rawKey;
      SfdcRsaPublicKey rsaPublicKey = rsaPrivateKey.getPublic();
      return new KeyPair(rsaPublicKey.getJceKey(), rsaPrivateKey.getJceKey());
    } 
    return null;
  }

  /**
   * A null from readKey means there was no metadata file, a KEK alias or a read error, and the
   * lookup then tries the plain secret file. A type mismatch in readKey throws
   * IllegalArgumentException, which neither catch here nor getRawKey handles.
   */
  private byte[] getSymmetricKey(String key) {
    try {
      CustomKeyczarKey keyczarKey = readKey(key, CustomKeyType.AES);
      if (keyczarKey == null) {
        // For a KEK alias, readKey returns null and readSecret then rejects the alias, so a
        // symmetric or secret lookup of a KEK alias throws, while an asymmetric one returns null.
        return readSecret(key);
      } else {
        return ((SfdcAesKey)keyczarKey).getJceKey().getEncoded();  
      }
    } catch (IOException ioe) {
      LOGGER.log(Level.WARNING, "Failed to load key", ioe);
    } catch (SfdcGeneralSecurityException sgse) {
      LOGGER.log(Level.WARNING, "Failed to load key", sgse);
    }
    return null;
  }
  
  /**
   * Returns null when the alias directory is missing, the alias names a key-encryption key, there
   * is no metadata file, or reading fails with an I/O or keyczar error.
   */
  private CustomKeyczarKey readKey(String key, CustomKeyType type) {
    try {
      Iterator<String> iterator = Splitter.on(',').split(key).iterator();
      String version = iterator.next();
      String alias = iterator.next();
      File dir = new File(new File(keystoreDir, version), alias);
      if (!dir.exists()) {
        return null;
      }
      if (alias.equals(KeystoreUtil.SYM_KEK_ALIAS) || alias.equals(KeystoreUtil.ASYM_KEK_ALIAS)) {
        return null;
      }

      String formattedSubDirLocation = KeystoreUtil.formatFilePath(dir.getCanonicalPath());
      File metaFile = new File(dir, KeystoreUtil.KEYCZAR_META_FILENAME);
      // For root /ks and version v2 this gives /ks/v2, the version directory handed to
      // EncryptedFileReader next to the reader on the alias directory.
      String crypterLocation =
          KeystoreUtil.formatFilePath(keystoreDir.getCanonicalPath()) + version;
      if (metaFile.exists()) {
        CustomKeyczarFileReader keyczarReader = new CustomKeyczarFileReader(formattedSubDirLocation);
        EncryptedFileReader reader = new EncryptedFileReader(keyczarReader, crypterLocation);
        CustomKeyMetadata metadata = CustomKeyMetadata.readMetadata(reader.getMetadata());
        // Only the AES case gets a message; a mismatch on an RSA_PRIV lookup fails with an empty
        // one.
        String msg = type == CustomKeyType.AES ? "Expected symmetric key but found " + metadata.customKeyType : "";
        Preconditions.checkArgument(metadata.customKeyType == type, msg );
        List<KeyVersion> keyVersions = metadata.getVersions();
        // Exactly one key version must be stored; anything else throws IllegalStateException,
        // which these catches do not handle.
        Preconditions.checkState(keyVersions.size() == 1,
            "Expected only one version of the key but found " + keyVersions.size());
        KeyVersion keyVersion = keyVersions.get(0);
        String keyContents = reader.getKey(keyVersion.getVersionNumber());
        return metadata.customKeyType.getBuilder().read(keyContents);
      }
     
    } catch (IOException ioe) {
      LOGGER.log(Level.WARNING, "Failed to load key", ioe);
    } catch (KeyczarException kce) {
      LOGGER.log(Level.WARNING, "Failed to load key", kce);
    }
    
    return null;
    
  }

  /**
   * Every non-hidden, non-file entry of the root counts as a version. The reverse sort is by
   * string, so "v10", "v2", "v9" become "v9", "v2", "v10". If the root cannot be listed, listFiles
   * returns null and the loop throws.
   */
  private String[] loadVersions() {
    Set<String> versions = Sets.newHashSet();
    for (File dir : keystoreDir.listFiles()) {
      if (!dir.isHidden() && !dir.isFile()) {
        versions.add(dir.getName());
      }
    }
    String[] versionArray = new String[versions.size()];
    versions.toArray(versionArray);
    Arrays.sort(versionArray, Collections.reverseOrder());
    return versionArray;
  }
  
  /**
   * Reads only the first line of root/version/alias/alias, decrypts it with the version and alias
   * directories, and parses the result as a JSON byte array. Returns null when the version
   * directory or the file is missing or the file is empty.
   */
  private byte[] readSecret(String key) throws IOException, SfdcGeneralSecurityException {
    Iterator<String> iterator = Splitter.on(',').split(key).iterator();
    String version = iterator.next();
    String alias = iterator.next();
    Preconditions.checkArgument(!KeystoreUtil.SYM_KEK_ALIAS.equals(alias) &&
            !KeystoreUtil.ASYM_KEK_ALIAS.equals(alias));
    File dir = new File(keystoreDir, version);
    if (dir.exists()) {
      BufferedReader reader = null;
      try {
        Gson gson = new GsonBuilder().create();
        File secretFile = new File(new File(dir, alias), alias);
        if (secretFile.isFile()) {
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(secretFile), KeystoreUtil.UTF8_CHARSET));
            String line = reader.readLine();
            if ( line!= null ) {
                String json = CustomKeyczarTool.decrypt(line, (new File(keystoreDir, version)).getCanonicalPath(),
                    (new File(dir, alias)).getCanonicalPath());
                return gson.fromJson(json, byte[].class);
            } 
        } 
      } finally {
        // Closes the file even when decryption or parsing throws.
        if (reader != null) {
            reader.close();
        }
      }
    }
    return null;
  }

  /**
   * Expects an object whose first field is "version", for example {"version":"v2"}, which gives
   * "v2"; a second field makes endObject fail.
   */
  private final String getVersion() throws IOException {
    String version = "";
    JsonReader in = null;
    try {
      in = new JsonReader(new InputStreamReader(new FileInputStream(new File(keystoreDir, "activeversion.json"))));
      in.beginObject();
      String name = in.nextName();
      Preconditions.checkArgument("version".equals(name), "Expected version but found " + name);
      version= in.nextString();
      in.endObject();
    } catch (IOException ioe) {
      LOGGER.log(Level.WARNING, "Failed while reading activeversion.json", ioe);
      // Rethrown so that the cache stores nothing and the next call reads the file again.
      throw ioe;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ioe) {
          // A failed close is only logged and does not replace the version already read.
          LOGGER.log(Level.WARNING, "Failed to close io stream", ioe);
        }
      }
    }
    return version;
  }
}
