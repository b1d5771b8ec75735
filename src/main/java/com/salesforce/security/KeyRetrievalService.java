package com.salesforce.security;

import java.security.PublicKey;
import java.util.Map;

/**
 * Looks up material for a Key: a token, a secret, one public key or a map of public keys. All
 * methods except getToken report failures as SfdcGeneralSecurityException.
 */
public interface KeyRetrievalService {

	/**
	 * Returns the token for the key specified.
	 * 
	 * @param key
	 *            The key for which token is required
	 * @return The string repr of the token
	 */
	public String getToken(Key key);

	/**
	 * Returns the secret for the key specified.
	 *
	 * @param key
	 *            The key for which the secret is required
	 * @return The secret
	 * @throws SfdcGeneralSecurityException
	 */
	public String getSecret(Key key) throws SfdcGeneralSecurityException;

	/**
	 * Returns the public key associated with the key specified.
	 * 
	 * @param key
	 *            The key for which public key is requested
	 * @return The public key
	 * @throws SfdcGeneralSecurityException
	 */
	public PublicKey getPublicKey(Key key) throws SfdcGeneralSecurityException;

	/**
	 * Returns the map of public keys associated with the key specified.
	 * 
	 * @param key
	 *            The key for which public keys are requested
	 * @return The public keys
	 * @throws SfdcGeneralSecurityException
	 */
	public Map<String, PublicKey> getAllPublicKeys(Key key)
			throws SfdcGeneralSecurityException;
}
