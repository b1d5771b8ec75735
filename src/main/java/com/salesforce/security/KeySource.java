package com.salesforce.security;

import com.google.common.base.Preconditions;

/**
 * An enum to contain the key source constants.
 *
 */
public enum KeySource {
	/** A local key source, meaning we compute the key ourselves. */
	LOCAL("Local"),
	/** To use the VaultCzar service to get Tenant Key. */
	VAULTCZAR("VaultCzar"),
	/** The key source backed by an HSM service. */
	HSM("Hsm");

	/** The name for the key source used by the API. */
	private final String apiName;

	private KeySource(String apiName) {
		this.apiName = apiName;
	}

	/**
	 * Returns the name for the key source used in the API.
	 *
	 * @return the name used in the API.
	 */
	public String getApiName() {
		return apiName;
	}

	/**
	 * Obtains the key source enum from the apiName source.
	 *
	 * @param apiName
	 *            The API name
	 * @return The KeySource enum
	 */
	public static KeySource fromApiName(String apiName) {
		Preconditions.checkNotNull(apiName, "apiName cannot be null");
		// Matching is exact and case-sensitive. "Hsm" resolves to HSM, while "HSM" throws
		// IllegalStateException. Null throws NullPointerException before the loop.
		for (KeySource source : KeySource.values()) {
			if (source.getApiName().equals(apiName)) {
				return source;
			}
		}
		Preconditions.checkState(false, "Invalid apiName " + apiName + " specified");
		return null; // Should never get here.
	}

}
