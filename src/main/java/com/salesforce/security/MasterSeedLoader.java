package com.salesforce.security;

import java.util.Map;

/**
 * Contract for classes that load the seeds from various sources.
 */
public interface MasterSeedLoader {

	/**
	 * Return the seed for a specific version.
	 *
	 * @param seedVersion
	 *            The version of the seed
	 * @return The seed bytes
	 */
	byte[] getSeed(String seedVersion);

	/**
	 * @return Sha-256 digest of the currently available seeds
	 */
	Map<String, String> getSeedInfo();

	/**
	 * Invalidates any cached seeds for a specific version.
	 * 
	 * @param seedVersion
	 */
	void invalidateCache(final String seedVersion);

	/**
	 * Invalidates all cached seeds.
	 */
	void invalidateAll();
}
