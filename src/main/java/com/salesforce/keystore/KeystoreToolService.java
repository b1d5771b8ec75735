package com.salesforce.keystore;

import java.io.File;
import java.util.List;

/**
 * An interface for modifying the versions used to access keys, secrets, and
 * other sensitive data, based on a version and an identifier.
 * <p>
 * Instances of this class modify versions by adding a new version used to
 * access the specified symmetric key, asymmetric key, or secret
 * <p>
 */
public interface KeystoreToolService {

    /**
     * Add a new version of a symmetric key, retrievable by the specified alias.
     * @param version  the version directory, under the keystore location
     * @param alias    the alias
     *
     */
    List<File> addSymmetricKey(String version, String alias);

    /**
     * Add a new version of an asymmetric key pair, retrievable by the specified alias.
     * @param version  the version directory, under the keystore location
     * @param alias    the alias
     *
     */
	List<File> addAsymmetricKeyPair(String version, String alias);

    /**
     * Add a new version of a secret, retrievable by the specified alias.
     * @param version  the version directory, under the keystore location
     * @param alias    the alias
     * @param secret   the secret
     *
     */
    List<File> addSecret(String version, String alias, String secret);

    /**
     * Add a new version of a Key Encrypting Key
     * @param version  the version directory, under the keystore location
     */
	List<File> addKeyEncryptingKey(String version);
}
