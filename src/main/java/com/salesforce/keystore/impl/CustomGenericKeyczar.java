package com.salesforce.keystore.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.keyczar.KeyVersion;
import org.keyczar.enums.KeyStatus;
import org.keyczar.exceptions.KeyczarException;
import org.keyczar.interfaces.KeyczarReader;
import org.keyczar.keyparams.KeyParameters;

/**
 * A keyset of the custom key types: its metadata and the key of each version, to which new
 * versions can be added.
 */
public class CustomGenericKeyczar {
  private final CustomKeyMetadata kmd;
  private final Map<Integer, CustomKeyczarKey> versionMap = new HashMap<Integer, CustomKeyczarKey>();

  /**
   * Reads the metadata and the key of every version it lists.
   */
  public CustomGenericKeyczar(KeyczarReader reader) throws KeyczarException {
    kmd = CustomKeyMetadata.readMetadata(reader.getMetadata());
    for (KeyVersion version : kmd.getVersions()) {
      int versionNumber = version.getVersionNumber();
      versionMap.put(versionNumber, kmd.customKeyType.getBuilder().read(reader.getKey(versionNumber)));
    }
  }

  public CustomKeyMetadata getMetadata() {
    return kmd;
  }

  public List<KeyVersion> getVersions() {
    return kmd.getVersions();
  }

  public CustomKeyczarKey getKey(KeyVersion version) {
    return versionMap.get(version.getVersionNumber());
  }

  /**
   * Generates a key of the metadata's type under the next version number. A new PRIMARY version
   * demotes the current primary one to ACTIVE.
   */
  public void addVersion(KeyStatus status, KeyParameters keyParams) throws KeyczarException {
    int lastVersionNumber = 0;
    for (KeyVersion version : kmd.getVersions()) {
      lastVersionNumber = Math.max(lastVersionNumber, version.getVersionNumber());
      if (status == KeyStatus.PRIMARY && version.getStatus() == KeyStatus.PRIMARY) {
        version.setStatus(KeyStatus.ACTIVE);
      }
    }
    KeyVersion version = new KeyVersion(lastVersionNumber + 1, status, false);
    versionMap.put(version.getVersionNumber(), kmd.customKeyType.getBuilder().generate(keyParams));
    kmd.addVersion(version);
  }
}
