package com.salesforce.security;

/**
 * The encryption service contract.
 * 
 */
public interface EncryptionService {

	/**
	 * Encrypts the given byte array.
	 * 
	 * @param alias
	 *            The alias to use
	 * @param plainText
	 *            The data to encrypt
	 * @return The encrypted data
	 */
	public SafeString encrypt(Key alias, byte[] plainText)
			throws SfdcGeneralSecurityException;

	/**
	 * Encrypts the given SafeString.
	 * 
	 * @param alias
	 *            The alias to use
	 * @param plainText
	 *            The data to encrypt
	 * @return The encrypted data
	 */
	public SafeString encrypt(Key alias, SafeString plainText)
			throws SfdcGeneralSecurityException;

	/**
	 * Encrypts the given byte array.
	 * 
	 * @param alias
	 *            The alias to use
	 * @param plainText
	 *            The data to encrypt
	 * @return The encrypted data
	 */
	public byte[] encryptReturnRaw(Key alias, byte[] plainText)
			throws SfdcGeneralSecurityException;

	/**
	 * Encrypts the given SafeString.
	 * 
	 * @param alias
	 *            The alias to use
	 * @param plainText
	 *            The data to encrypt
	 * @return The encrypted data
	 */
	public byte[] encryptReturnRaw(Key alias, SafeString plainText)
			throws SfdcGeneralSecurityException;

	/**
	 * Decrypts the given byte array.
	 *
	 * @param alias
	 *            The alias to use
	 * @param cipherText
	 *            The encrypted data
	 * @return The decrypted data
	 */
	public SafeString decrypt(Key alias, byte[] cipherText)
			throws SfdcGeneralSecurityException;

	/**
	 * Decrypts the given SafeString.
	 *
	 * @param alias
	 *            The alias to use
	 * @param cipherText
	 *            The encrypted data
	 * @return The decrypted data
	 */
	public SafeString decrypt(Key alias, SafeString cipherText)
			throws SfdcGeneralSecurityException;

	/**
	 * Decrypts the given byte array.
	 *
	 * @param alias
	 *            The alias to use
	 * @param cipherText
	 *            The encrypted data
	 * @return The decrypted data
	 */
	public byte[] decryptReturnRaw(Key alias, byte[] cipherText)
			throws SfdcGeneralSecurityException;

	/**
	 * Decrypts the given SafeString.
	 *
	 * @param alias
	 *            The alias to use
	 * @param cipherText
	 *            The encrypted data
	 * @return The decrypted data
	 */
	public byte[] decryptReturnRaw(Key alias, SafeString cipherText)
			throws SfdcGeneralSecurityException;

}
