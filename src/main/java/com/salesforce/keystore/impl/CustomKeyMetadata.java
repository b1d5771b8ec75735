package com.salesforce.keystore.impl;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.keyczar.DefaultKeyType;
import org.keyczar.KeyVersion;
import org.keyczar.enums.KeyPurpose;
import org.keyczar.enums.KeyStatus;
import org.keyczar.exceptions.NoPrimaryKeyException;
import org.keyczar.interfaces.KeyType;
import org.keyczar.util.Util;

/**
 * Keyset metadata using the custom key types.
 */
public final class CustomKeyMetadata {
  @Expose
  String name;
  @Expose
  KeyPurpose purpose;
  @Expose
  protected CustomKeyType customKeyType;
  @Expose
  private boolean isEncrypted = false;

  @Expose
  private List<KeyVersion> keyVersions = new ArrayList<KeyVersion>();

  /**
   *  Map of key versions used to quickly identify available versions
   */
  private Map<Integer,KeyVersion> keyVersionMap = new HashMap<Integer, KeyVersion>();

  /**
   * t must be a DefaultKeyType or the cast throws. Types other than AES, RSA_PRIV and RSA_PUB
   * leave customKeyType null.
   */
  protected CustomKeyMetadata(String n, KeyPurpose p, KeyType t) {
    name = n;
    purpose = p;
    customKeyType = getCustomKT((DefaultKeyType) t);
  }

  protected void setIsEncrypted(boolean encrypted) {
    isEncrypted = encrypted;
  }

  public boolean isEncrypted() {
    return isEncrypted;
  }

  @Override
  public String toString() {
    return Util.gson().toJson(this);
  }

  /**
   * Add a version to this CustomKeyMetadata object.
   *
   * @param version The KeyVersion to add
   * @return Flag that indicates if the version was added or not.
   */
  public boolean addVersion(KeyVersion version) {
    // The map and the list must change together. A duplicate version number leaves both unchanged
    // and returns false.
    int versionNumber = version.getVersionNumber();
    if (!keyVersionMap.containsKey(versionNumber)) {
      keyVersionMap.put(versionNumber, version);
      keyVersions.add(version);
      return true;
    }
    return false;
  }

  /**
   * Removes the specified version number from the CustomKeyMetadata's list of versions;
   * Does not delete any data from disk.
   *
   * @param versionNumber The version number to find and remove
   * @return Flag that indicates if the version was removed or not.
   */
  public boolean removeVersion(int versionNumber) {
    if (keyVersionMap.containsKey(versionNumber)) {
      KeyVersion version = keyVersionMap.get(versionNumber);
      // Removes the same object taken from the map, which keeps the list and the map in step.
      keyVersions.remove(version);
      keyVersionMap.remove(versionNumber);
      return true;
    }
    return false;
  }

  /**
   * @param versionNumber The version number to return.
   * @return The KeyVersion with the specified version number or null if none exists
   */
  public KeyVersion getVersion(int versionNumber) {
    return keyVersionMap.get(versionNumber);
  }

  /**
   * @return A List of the KeyVersions
   */
  public List<KeyVersion> getVersions() {
    // Returns the live list, not a copy. Adding to it directly bypasses keyVersionMap.
    return keyVersions;
  }

  /**
   * @return The first encountered KeyVersion that has a status flag of PRIMARY,
   *         otherwise throws NoPrimaryKeyException.
   */
  public KeyVersion getPrimaryVersion() throws NoPrimaryKeyException {
    // Scans in list order, so when several versions are PRIMARY the earliest one in the list wins.
    for (KeyVersion version : keyVersions) {
      if (version.getStatus() == KeyStatus.PRIMARY) {
        return version;
      }
    }

    throw new NoPrimaryKeyException();
  }

  protected CustomKeyType getCustomKT(DefaultKeyType defaultKT) {
    switch (defaultKT) {
      case AES:
        return CustomKeyType.AES;
      case RSA_PRIV:
        return CustomKeyType.RSA_PRIV;
      case RSA_PUB:
        return CustomKeyType.RSA_PUB;
    }
    return null;
  }

  protected static CustomKeyMetadata readMetadata(String jsonString) {
    CustomKeyMetadata kmd = Util.gson().fromJson(jsonString, CustomKeyMetadata.class);
    // Builds the lookup map from the parsed list. If two versions share a number, the later one
    // wins in the map while both stay in the list.
    kmd.keyVersionMap = new HashMap<Integer, KeyVersion>();
    for (KeyVersion version : kmd.getVersions()) {
      kmd.keyVersionMap.put(version.getVersionNumber(), version);
    }
    return kmd;
  }
}
