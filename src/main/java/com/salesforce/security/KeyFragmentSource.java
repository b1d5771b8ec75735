package com.salesforce.security;

import com.google.common.base.Preconditions;

/**
 * The class enumerating the valid key fragment sources.
 *
 */
public enum KeyFragmentSource {

	/** Used as the source in case of a key embedded within the code. */
	CODE("Code"),

	/** Used as the source in case of a key stored in the db. */
	DB("Db"),

	/** Used as the source in case of a key stored on the local file system. */
	FILE("File");

	/** The value used for this enum in API responses. */
	private final String apiValue;

	/**
	 * Constructor for this enum class.
	 *
	 * @param apiValue
	 *            The string values used in the API
	 */
	KeyFragmentSource(final String apiValue) {
		// toString and fromApiValue use apiValue, not the constant name. Renaming a constant keeps
		// API strings, but changing apiValue changes them.
		this.apiValue = apiValue;
	}

	/**
	 * Gets the apiValue.
	 * 
	 * @return the apiValue
	 */
	public String getApiValue() {
		return apiValue;
	}

	/**
	 * Converts the API value into the corresponding enum availabe.
	 *
	 * @param apiName
	 *            The apiValue used in the API interface
	 * @return The corresponding enum
	 */
	public static KeyFragmentSource fromApiValue(final String apiName) {
		// Matching is exact and case-sensitive: "Db" resolves to DB, but "DB" or "db" throws
		// IllegalStateException. The final return null is never reached.
		Preconditions.checkNotNull(apiName, "apiName cannot be null.");
		for (final KeyFragmentSource fragment : KeyFragmentSource.values()) {
			if (fragment.apiValue.equals(apiName)) {
				return fragment;
			}
		}
		Preconditions.checkState(false, "Invalid apiName (" + apiName + ") specified.");
		return null; // Should never get here.
	}

	/**
	 * Gets a string representation of this class. Uses the apiValue.
	 */
	@Override
	public String toString() {
		return getApiValue();
	}

}
