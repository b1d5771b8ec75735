/*
 * Looks keys up through a KeystoreService by the key's id, used as the alias. The supported
 * versions are read once in the constructor; secrets and single public keys come from the newest
 * version, and getAllPublicKeys asks every version.
 */
package com.salesforce.keystore.impl;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.salesforce.keystore.KeystoreService;
import com.salesforce.security.CryptoContext;
import com.salesforce.security.Key;
import com.salesforce.security.KeyRetrievalService;
import com.salesforce.security.SfdcGeneralSecurityException;

import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * 
 *         The implementation class that fetches all the different kinds of keys
 *         and is completely agnostic of how it gets it.
 */
public final class KeyRetrievalServiceImpl implements KeyRetrievalService {

  private final KeystoreService keystoreService;
  private final String latestVersion;
  private final Set<String> versionSet;

  /**
   * Constructor.
   * 
   * @param keystoreService
   *          the configured keystore service.
   */
  public KeyRetrievalServiceImpl(KeystoreService keystoreService) {
    this.keystoreService = keystoreService;
    TreeSet<String> versionsSet = Sets.newTreeSet();
    for (String version : keystoreService.getAllSupportedVersions()) {
      versionsSet.add(version);
    }
    Preconditions.checkState(!versionsSet.isEmpty(), "Misconfigured keystore. There must be at least be one version.");
    // The greatest version in string order, so {"v10", "v2", "v9"} gives "v9".
    latestVersion = versionsSet.descendingIterator().next();
    // Fixed at construction; versions added to the keystore later are not seen.
    versionSet = ImmutableSet.copyOf(versionsSet);
  }

  @Override
  public String getToken(Key key) {
    // Always returns null.
    return null;
  }

  @Override
  public String getSecret(Key key) throws SfdcGeneralSecurityException {
    KeystoreService.KeyRetrievalParameters krp = KeystoreService.KeyRetrievalParameters
        .builder(latestVersion, key.getId(), CryptoContext.OperatingMode.SECRETS).build();
    byte[] secretAsByteArray = keystoreService.getSecret(krp);
    // The bytes are decoded as UTF-8, and a missing secret gives null.
    return secretAsByteArray == null ? null : new String(secretAsByteArray, Charsets.UTF_8);
  }

  @Override
  public PublicKey getPublicKey(Key key) throws SfdcGeneralSecurityException {
    KeystoreService.KeyRetrievalParameters krp = KeystoreService.KeyRetrievalParameters
        .builder(latestVersion, key.getId(), CryptoContext.OperatingMode.ENCRYPTING).build();
    // A missing pair makes getAsymmetricKeyPair return null, and this call then throws
    // NullPointerException.
    return keystoreService.getAsymmetricKeyPair(krp).getPublic();
  }

  @Override
  public Map<String, PublicKey> getAllPublicKeys(Key key) throws SfdcGeneralSecurityException {
    // One entry per version, each looked up with the same key id.
    Map<String, PublicKey> map = new HashMap<>(versionSet.size());
    for (String version : versionSet) {
      KeystoreService.KeyRetrievalParameters krp = KeystoreService.KeyRetrievalParameters
          .builder(version, key.getId(), CryptoContext.OperatingMode.ENCRYPTING).build();
      map.put(version, keystoreService.getAsymmetricKeyPair(krp).getPublic());
    }
    return map;
  }

}
