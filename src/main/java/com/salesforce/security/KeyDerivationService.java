package com.salesforce.security;

import com.salesforce.kdf.AlgorithmVersion;
import com.salesforce.kdf.KeyGenerationAlgorithm;
import com.salesforce.kdf.TenantMasterKey;

/**
 * Derives tenant master keys from a seed version, tenant id and alias. SIGNING_KEY and ENCRYPT_KEY
 * are fixed key ids.
 */
public interface KeyDerivationService {

	/** The key with id used for signing tamper proof data. */
	public static final Key SIGNING_KEY = new KDFKey("sfdc.k2kTamperProof");

	/** The key with id used for encrypting the key. */
	public static final Key ENCRYPT_KEY = new KDFKey("sfdc.k2kKeyProtection");

	/**
	 * Generates a KDF key based on the parameters.
	 * 
	 * @param seedVersion
	 *            The seed version
	 * @param tenantId
	 *            The tenantId
	 * @param keyAlias
	 *            The keyAlias
	 * @param generationAlgorithm
	 *            The algorithm used to generate the new key
	 * @param algorithmVersion
	 *            The version of the algorithm that is used
	 * @return The generated KDF key
	 */
	public TenantMasterKey generate(String seedVersion, String tenantId,
			String keyAlias,
			KeyGenerationAlgorithm generationAlgorithm,
			AlgorithmVersion algorithmVersion);

	/**
	 * Implementation of the KDF key.
	 */
	static final class KDFKey implements Key {
		/** The id of the key. */
		private final String id;

		/**
		 * Constructor of key.
		 * 
		 * @param id
		 *            The id of the key
		 */
		private KDFKey(String id) {
			// The constructor is private, so KDFKey instances exist only as the constants declared
			// in this interface.
			this.id = id;
		}

		public String getId() {
			return id;
		}

	}

}
