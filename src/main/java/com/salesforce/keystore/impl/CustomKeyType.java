package com.salesforce.keystore.impl;

import org.keyczar.DefaultKeyType;
import org.keyczar.exceptions.KeyczarException;
import org.keyczar.exceptions.UnsupportedTypeException;
import org.keyczar.keyparams.KeyParameters;
import org.keyczar.keyparams.RsaKeyParameters;
import org.keyczar.util.Util;

/**
 * The key types of the keystore, each paired with the keyczar type whose default sizes it takes.
 */
public enum CustomKeyType {
  AES(DefaultKeyType.AES, SfdcAesKey.class),
  RSA_PRIV(DefaultKeyType.RSA_PRIV, SfdcRsaPrivateKey.class),
  RSA_PUB(DefaultKeyType.RSA_PUB, SfdcRsaPublicKey.class);

  private final DefaultKeyType defaultKeyType;
  private final Class<? extends CustomKeyczarKey> keyClass;

  private CustomKeyType(DefaultKeyType defaultKeyType, Class<? extends CustomKeyczarKey> keyClass) {
    this.defaultKeyType = defaultKeyType;
    this.keyClass = keyClass;
  }

  public Builder getBuilder() {
    return new Builder();
  }

  /**
   * Reads keys of this type from their JSON form and generates new ones.
   */
  public final class Builder {

    private Builder() {
    }

    public CustomKeyczarKey read(String json) {
      return Util.gson().fromJson(json, keyClass);
    }

    /**
     * A key size of -1 takes keyczar's default size for the type.
     */
    public CustomKeyczarKey generate(KeyParameters params) throws KeyczarException {
      KeyParameters defaulted = defaultKeyType.applyDefaultParameters(params);
      switch (CustomKeyType.this) {
        case AES:
          return SfdcAesKey.generate(defaulted.getKeySize());
        case RSA_PRIV:
          return SfdcRsaPrivateKey.generate(defaulted.getKeySize(), ((RsaKeyParameters) defaulted).getRsaPadding());
        default:
          throw new UnsupportedTypeException(defaultKeyType);
      }
    }
  }
}
